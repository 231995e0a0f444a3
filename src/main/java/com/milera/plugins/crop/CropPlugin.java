/*
 * Lets JavaScript pick an image from the gallery, take one with the camera, or pass a file path,
 * then runs it through the Crop library's crop screen and returns the cropped file's URI. execute
 * stores the callback and target size, then starts a pick or capture activity, or calls beginCrop
 * directly for a path. onActivityResult sends pick and capture results into beginCrop and the crop
 * result into handleCrop. callbackContext, imageUri and the target size are fields shared across
 * these calls, so a new execute before the result arrives replaces them.
 */
package com.milera.plugins.crop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CropPlugin extends CordovaPlugin {

	// 控制标识
	private static final int PHOTOLIBRARY = 0; // 相册

	private static final int CAMERA = 1; // 照相机

	/**
	 * Request code for camera capture; picking and cropping use the Crop library's own request
	 * codes, so onActivityResult can tell all three apart.
	 */
	private static final int REQUEST_TAKE = 101;

	/**
	 * Set by the getPicture action; any value other than PHOTOLIBRARY (0) opens the camera.
	 */
	private int srcType = CAMERA;

	public CallbackContext callbackContext;

	/**
	 * Where the camera writes its photo; onActivityResult crops this stored URI, because the
	 * capture result is not read from the returned intent.
	 */
	private Uri imageUri;

	/**
	 * Target size from the JavaScript args; both positive and equal fixes the aspect, both
	 * positive but different caps the size, and otherwise the crop is square.
	 */
	private int targetWidth;

	private int targetHeight;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;

		if (action.equals("crop")) {
			try {
				String filename = args.getString(0);
				if (filename.indexOf("://") > 0) {
					filename = filename.substring(filename.indexOf("://") + 3);
				}
				targetWidth = args.getInt(1);
				targetHeight = args.getInt(2);
				File file = new File(filename);

				beginCrop(Uri.fromFile(file));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals("getPicture")) {
			try {
				this.srcType = args.getInt(0);
				targetWidth = args.getInt(1);
				targetHeight = args.getInt(2);
				if (srcType == PHOTOLIBRARY) {
					getPicture();
				} else {
					takePicture();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * 摄像头
	 */
	private void takePicture() {

		// Fixed file name, so each capture overwrites the previous one.
		File photo = new File(getTempDirectoryPath(), ".pic.jpg");

		imageUri = Uri.fromFile(photo);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

		PackageManager mPm = cordova.getActivity().getPackageManager();

		// Starts the capture only when some installed app can handle the intent.
		if (intent.resolveActivity(mPm) != null) {
			cordova.startActivityForResult(this, intent, REQUEST_TAKE);
		}
	}

	/**
	 * 相册
	 */
	private void getPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Uses Crop.REQUEST_PICK so onActivityResult passes the chosen URI to beginCrop.
		cordova.startActivityForResult(this, Intent.createChooser(intent,
                "\u9009\u62e9\u56fe\u7247"), Crop.REQUEST_PICK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Order matters: a successful pick or capture goes to cropping, and every crop result goes
		// to handleCrop. Only after those does a cancelled pick or capture report an error, while
		// a cancelled crop is handled inside handleCrop.
		if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
			beginCrop(data.getData());
		} else if (requestCode == REQUEST_TAKE && resultCode == Activity.RESULT_OK) {

			beginCrop(imageUri);

		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callbackContext.error("Selection cancelled.");
		}
	}

	/**
	 * 开始裁剪图片
	 */
	private void beginCrop(Uri source) {
		// The output is always the same cache file, so each crop overwrites the last.
		Uri destination = Uri.fromFile(new File(cordova.getActivity().getCacheDir(), "cropped.jpg"));
		Intent intent;
		if (targetWidth > 0 && targetHeight > 0) {
			// E.g. 300x300 gives a fixed 1:1 aspect, while 400x300 instead limits the output to at
			// most 400 by 300 with a free aspect.
			if (targetWidth == targetHeight) {
				intent = Crop.of(source, destination).withAspect(targetWidth, targetHeight).getIntent(
						cordova.getActivity());
			} else {
				intent = Crop.of(source, destination).withMaxSize(targetWidth, targetHeight).getIntent(
						cordova.getActivity());
			}
		} else {
			// 裁剪为正方向形图片
			intent = Crop.of(source, destination).asSquare().getIntent(cordova.getActivity());
		}
		cordova.startActivityForResult(this, intent, Crop.REQUEST_CROP);
	}

	private void handleCrop(int resultCode, Intent result) {
		System.out.println("handleCrop--");
		if (resultCode == Activity.RESULT_OK) {
			System.out.println(Crop.getOutput(result));
			// A millisecond timestamp query is appended, as in ".../cropped.jpg?<millis>", so each
			// returned string differs even though the file path stays the same.
			callbackContext.success(Crop.getOutput(result).toString() + "?" + System.currentTimeMillis());
		} else if (resultCode == Crop.RESULT_ERROR) {
			System.out.println(Crop.getError(result).getMessage());
			callbackContext.error(Crop.getError(result).getMessage());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callbackContext.error("Selection cancelled.");
		}
	}

	/**
	 * Create a path where we will place our private file on external storage.
	 */
	private String getTempDirectoryPath() {
		File cache = null;

		// Use external storage if mounted, otherwise the internal cache
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
					+ cordova.getActivity().getPackageName() + "/cache/");
		} else {
			cache = cordova.getActivity().getCacheDir();
		}
		// Create the cache directory if it doesn't exist
		cache.mkdirs();
		return cache.getAbsolutePath();
	}

}
