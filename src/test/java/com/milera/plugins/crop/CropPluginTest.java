package com.milera.plugins.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.milera.plugins.PluginHost;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CropPluginTest {

	private final PluginHost host = new PluginHost();

	private void writeJpeg(File file) throws Exception {
		// A 400 x 300 yellow image with a red rectangle at 100..300 by 100..200, saved as JPEG at
		// quality 95.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.YELLOW);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		new Canvas(bitmap).drawRect(100, 100, 300, 200, paint);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	private File jpeg() throws Exception {
		// The same cache file on every call, overwritten each time.
		File file = new File(host.activity.getCacheDir(), "source.jpg");
		writeJpeg(file);
		return file;
	}

	private ShadowActivity.IntentForResult started(int requestCode) {
		// Takes the next activity started for a result and fails if its request code differs.
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** Runs android-crop's activity from the intent the plugin started, presses Done, hands its result back; returns the cropped bitmap. */
	private Bitmap cropAndAnswer(PluginHost.Callback callback) throws Exception {
		Intent intent = started(Crop.REQUEST_CROP).intent;
		assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
		// The crop activity is built from the plugin's own intent, so it gets whatever the plugin
		// put into it.
		CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		int done = com.soundcloud.android.crop.R.id.btn_done;
		long end = System.currentTimeMillis() + 20000;
		// Done is clicked again on each pass, with the main looper idled in between, until the
		// activity finishes or 20 seconds pass.
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			activity.findViewById(done).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(activity.isFinishing());
		// The crop activity's result code and intent go back under REQUEST_CROP, which Cordova
		// routes to the plugin that started the activity.
		host.cordova.onActivityResult(Crop.REQUEST_CROP, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

		PluginResult answer = callback.last();
		assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
		String uri = answer.getStrMessage();
		assertTrue(uri, uri.matches("file://.*/cropped\\.jpg\\?\\d+"));
		return BitmapFactory.decodeFile(Uri.parse(uri.substring(0, uri.indexOf('?'))).getPath());
	}

	@Test
	public void cropsSquareAndWithinMaxSize() throws Exception {
		CordovaPlugin plugin = host.plugin("Crop");
		String path = jpeg().getAbsolutePath();

		// A 300 x 300 bound must give a square crop more than 100 pixels wide.
		Bitmap square = cropAndAnswer(host.exec(plugin, "crop", path, 300, 300));
		assertTrue(square.getWidth() > 100);
		assertEquals(square.getWidth(), square.getHeight());

		Bitmap capped = cropAndAnswer(host.exec(plugin, "crop", "file://" + path, 200, 100));
		assertTrue(capped.getWidth() <= 200 && capped.getHeight() <= 100);
		assertTrue(capped.getWidth() == 200 || capped.getHeight() == 100);
	}

	@Test
	public void picksFromGalleryThenCrops() throws Exception {
		CordovaPlugin plugin = host.plugin("Crop");
		// Source 0 picks from the gallery: the plugin must start a chooser around an image
		// GET_CONTENT intent with REQUEST_PICK.
		PluginHost.Callback callback = host.exec(plugin, "getPicture", 0, 0, 0);
		Intent chooser = started(Crop.REQUEST_PICK).intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// The picked file's URI comes back as the result data, after which the plugin must start
		// the crop.
		host.cordova.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
		Bitmap cropped = cropAndAnswer(callback);
		// With getPicture's other arguments at 0, the crop must still be square.
		assertEquals(cropped.getWidth(), cropped.getHeight());
	}

	/** The device's media provider, as far as a capture intent with a file:// output asks it (its scan answers with the file itself). */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores method and extras and takes arg as a file path.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void takesPhotoWithCameraThenCrops() throws Exception {
		// Registers the provider under the media store authority, so calls from the capture flow
		// reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Gives the shadow package manager an app for ACTION_IMAGE_CAPTURE, so the capture intent
		// resolves.
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		CordovaPlugin plugin = host.plugin("Crop");
		// Source 1 takes a photo: the plugin must start a capture intent with request code 101 and
		// an EXTRA_OUTPUT file URI.
		PluginHost.Callback callback = host.exec(plugin, "getPicture", 1, 0, 0);
		Intent capture = started(101).intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo at that output path, as a camera app would.
		writeJpeg(new File(output.getPath()));

		// The result has no data intent, so the plugin has to take the photo from the output it
		// chose.
		host.cordova.onActivityResult(101, Activity.RESULT_OK, null);
		Bitmap cropped = cropAndAnswer(callback);
		assertEquals(cropped.getWidth(), cropped.getHeight());
	}

	@Test
	public void cancelledPickOrCropAnswersError() throws Exception {
		CordovaPlugin plugin = host.plugin("Crop");
		PluginHost.Callback callback = host.exec(plugin, "getPicture", 0, 0, 0);
		// A cancelled pick must answer the error "Selection cancelled." at once.
		host.cordova.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_CANCELED, null);
		assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
		assertEquals("Selection cancelled.", callback.last().getStrMessage());

		PluginHost.Callback crop = host.exec(plugin, "crop", jpeg().getAbsolutePath(), 0, 0);
		CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, started(Crop.REQUEST_CROP).intent).setup().get();
		// Cancel in the crop activity produces a result that the plugin must turn into the same
		// message.
		activity.findViewById(com.soundcloud.android.crop.R.id.btn_cancel).performClick();
		host.cordova.onActivityResult(Crop.REQUEST_CROP, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals(PluginResult.Status.ERROR.ordinal(), crop.last().getStatus());
		assertEquals("Selection cancelled.", crop.last().getStrMessage());
	}
}
