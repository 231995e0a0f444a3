/*
 * Full-screen image viewer started by PhotoViewPlugin with path, title and showDelete extras.
 * onCreate builds the views, and loadImage decodes the image off the main thread, either from an
 * http(s) URL or from a local path. Large images are downsampled, and the result is shown with
 * pinch zoom through PhotoViewAttacher. Back closes with RESULT_CANCELED and the optional delete
 * button closes with RESULT_DELETE, which the plugin turns into a status.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片查看
 * 
 */
public class PhotoViewActivity extends Activity {
	/**
	 * The back button and back key return RESULT_CANCELED (0), and delete returns 1.
	 * PhotoViewPlugin maps these codes to its status values.
	 */
	public static final int RESULT_DELETE = 1;

	/**
	 * Adds zoom and pan to mImageView; update() is called after the bitmap changes so it
	 * recomputes its matrix.
	 */
	PhotoViewAttacher mAttacher;

	ImageView mImageView;

	/**
	 * Loading indicator, hidden once decoding ends, whether or not it succeeded.
	 */
	View mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(getId(this, "layout", "activity_photo_view"));
		mImageView = (ImageView) this.findViewById(getId(this, "id", "iv_photo"));
		mAttacher = new PhotoViewAttacher(mImageView);
		
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		String title = intent.getStringExtra("title");
		
		if (title == null || title.length() == 0) {
			title = "预览";
		}
		
		// An empty path goes to getLocalBitmap, where decoding yields null and the failure hint is
		// shown.
		if (path == null) {
			path = "";
		}
		
		boolean showDelete = intent.getBooleanExtra("showDelete", false);
		if (showDelete) {
			this.findViewById(getId(this, "id", "photo_delete")).setVisibility(View.VISIBLE);
		}
		
		// mLoading is assigned below, which works because onPostExecute runs on the main thread
		// only after onCreate has returned.
		loadImage(path);
		
		TextView titleTv = (TextView) this.findViewById(getId(this, "id", "photo_title"));
		titleTv.setText(title);
		
		mLoading = this.findViewById(getId(this, "id", "photo_loading"));
		
		this.findViewById(getId(this, "id", "photo_back")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoViewActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		this.findViewById(getId(this, "id", "photo_delete")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoViewActivity.this.setResult(RESULT_DELETE);
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	setResult(RESULT_CANCELED);
	        finish();
	        return true;
	    default:
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	private void loadImage(String path) {
		new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				if (params[0].startsWith("http:") || params[0].startsWith("https:")) {
					return getHttpBitmap(params[0]);
				} else {
					return getLocalBitmap(params[0]); // 从本地取图片
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				mLoading.setVisibility(View.INVISIBLE);
				
				// On null the hint is shown, and setImageBitmap(null) still runs and leaves the
				// view empty.
				if (result == null) {
					TextView hintView = (TextView) PhotoViewActivity.this.findViewById(getId(PhotoViewActivity.this, "id", "photo_hint"));
					hintView.setText("加载失败");
					hintView.setVisibility(View.VISIBLE);
				}
				
				mImageView.setImageBitmap(result);
				mAttacher.update();
			}
		}.execute(path);
	}
	
	public static Bitmap getLocalBitmap(String filename) {
		if (filename.indexOf("://") > 0) {
			filename = filename.substring(filename.indexOf("://") + 3);
		}
        	
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 只解码出outWidth,outHeight
		BitmapFactory.decodeFile(filename, options);

		options.inJustDecodeBounds = false;

		// inSampleSize is the smaller of width/1536 and height/1536, rounded down. E.g. 4000x3000
		// gives min(2,1)=1 (full size), while 4000x3200 gives min(2,2)=2, which halves each side.
		// Images under 1536 on either side give 0, which BitmapFactory treats as 1.
		int scale = options.outWidth / 1536;
		int scaleH = options.outHeight / 1536;
		// 按宽高与1536的比值取较小者作为取样率
		options.inSampleSize = Math.min(scale, scaleH);
		return BitmapFactory.decodeFile(filename, options);
    }
	
	/**
	 * 获取网落图片资源
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);// 设置超时
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存
			InputStream is = conn.getInputStream();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // 只解码出outWidth,outHeight

			// The whole body is held in memory so it can be decoded twice, first for bounds and
			// then for pixels, which a single-pass stream would not allow.
			byte[] result = readStream(is);
			BitmapFactory.decodeByteArray(result, 0, result.length, options);

			options.inJustDecodeBounds = false;

			int scale = options.outWidth / 1536;
			int scaleH = options.outHeight / 1536;
			// 按宽高与1536的比值取较小者作为取样率
			options.inSampleSize = Math.min(scale, scaleH);

			bitmap = BitmapFactory.decodeByteArray(result, 0, result.length,
					options);

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 读取输入流的全部字节
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Copies in 1024-byte chunks until read returns -1 at end of stream; it also closes the
		// input stream.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	public static int getId(Context context, String group, String key) {
    	return context.getResources().getIdentifier(key, group, context.getPackageName());
    }
}
