/*
 * Runs card recognition for Cordova. For the recognize action it loads OpenCV, builds a
 * CardRecognizer on the activity and connects its callback to the Cordova callback, then starts
 * recognition on Cordova's thread pool. execute returns true at once, and the single answer
 * arrives later: either a success carrying the result object or an error carrying a code and
 * message.
 */
package com.milera.iasnative;

import com.milera.iasnative.entity.RecognizerCallback;
import com.milera.iasnative.imgprocess.CardRecognizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * 答题卡识别插件：recognize [imagePath, ssk, host, from]
 */
public class CardRecognizerPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		// Any other action returns false, which Cordova reports as an unknown action; PluginHost
		// in the tests throws on it.
		if (!action.equals("recognize")) {
			return false;
		}
		OpenCVLoader.initDebug();
		final CardRecognizer recognizer = new CardRecognizer(cordova.getActivity());
		recognizer.setRecognizerCallback(new RecognizerCallback() {
			@Override
			public void onSuccess(JSONObject map) {
				callbackContext.success(map);
			}

			@Override
			public void OnError(int errCode, String errMsg) {
				// Errors reach JavaScript as an object {code, message}; the plugin test reads code
				// from it.
				JSONObject error = new JSONObject();
				try {
					error.put("code", errCode);
					error.put("message", errMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callbackContext.error(error);
			}
		});
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				recognizer.recognize(args);
			}
		});
		return true;
	}
}
