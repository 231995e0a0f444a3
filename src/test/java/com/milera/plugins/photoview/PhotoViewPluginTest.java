package com.milera.plugins.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.plugins.PluginHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewPluginTest {

	private final PluginHost host = new PluginHost();

	private byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String pngFile() throws Exception {
		File file = new File(host.activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png());
		}
		return file.getAbsolutePath();
	}

	private View view(PhotoViewActivity activity, String name) {
		return activity.findViewById(PhotoViewActivity.getId(activity, "id", name));
	}

	/** Calls show and runs the viewer from the intent the plugin started, until its image has loaded. */
	private PhotoViewActivity show(CordovaPlugin plugin, PluginHost.Callback[] callback, Object... args) throws Exception {
		callback[0] = host.exec(plugin, "show", args);
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(PhotoViewPlugin.REQUEST_CODE, started.requestCode);
		PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, started.intent).setup().get();
		long end = System.currentTimeMillis() + 10000;
		while (view(activity, "photo_loading").getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.INVISIBLE, view(activity, "photo_loading").getVisibility());
		return activity;
	}

	private String answer(PhotoViewActivity activity, PluginHost.Callback callback) throws Exception {
		assertTrue(activity.isFinishing());
		host.cordova.onActivityResult(PhotoViewPlugin.REQUEST_CODE, shadowOf(activity).getResultCode(), null);
		return new JSONObject(callback.last().getMessage()).getString("status");
	}

	private void assertLoaded(PhotoViewActivity activity) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(activity, "iv_photo")).getDrawable();
		assertEquals(40, drawable.getBitmap().getWidth());
		assertEquals(Color.BLUE, drawable.getBitmap().getPixel(5, 5));
	}

	@Test
	public void showsFileAndAnswersBackAndDelete() throws Exception {
		CordovaPlugin plugin = host.plugin("PhotoView");
		PluginHost.Callback[] callback = new PluginHost.Callback[1];
		String path = pngFile();

		PhotoViewActivity activity = show(plugin, callback, path, "Title", true);
		assertLoaded(activity);
		assertEquals("Title", ((TextView) view(activity, "photo_title")).getText().toString());
		assertEquals(View.VISIBLE, view(activity, "photo_delete").getVisibility());
		assertEquals(View.GONE, view(activity, "photo_hint").getVisibility());
		view(activity, "photo_back").performClick();
		assertEquals("0", answer(activity, callback[0]));

		activity = show(plugin, callback, path, "Title", true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("0", answer(activity, callback[0]));

		activity = show(plugin, callback, "file://" + path, "Title", true);
		view(activity, "photo_delete").performClick();
		assertEquals("1", answer(activity, callback[0]));
	}

	@Test
	public void loadsFromHttp() throws Exception {
		byte[] body = png();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photo.png", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
			PhotoViewActivity activity = show(host.plugin("PhotoView"), new PluginHost.Callback[1], url, "Web", false);
			assertLoaded(activity);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedLoadShowsHintAndDefaultTitle() throws Exception {
		PhotoViewActivity activity = show(host.plugin("PhotoView"), new PluginHost.Callback[1], "/no/such/photo.png", "", false);
		TextView hint = (TextView) view(activity, "photo_hint");
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("加载失败", hint.getText().toString());
		assertEquals("预览", ((TextView) view(activity, "photo_title")).getText().toString());
		assertEquals(View.GONE, view(activity, "photo_delete").getVisibility());
	}
}
