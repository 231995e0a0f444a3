/*
 * Opens PhotoViewActivity with an image path, title and delete flag from JavaScript. When the
 * viewer closes, it reports a status object to the stored callback: "0" for back and "1" for
 * delete.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewPlugin extends CordovaPlugin {
	/**
	 * Request code that marks this viewer's result in onActivityResult.
	 */
	public final static int REQUEST_CODE = 195543262;
	
	public CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		if (action.equals("show")) {
			String path = null;
			String title = null;
			boolean showDelete = false;
			// Each argument is read in its own try, so a missing title or flag still opens the
			// viewer; missing values stay null or false.
			try {
				path = args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				title = args.getString(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				showDelete = args.getBoolean(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			show(path, title, showDelete);
		} else {
			return false;
		}
		
		return true;
	}

	public void show(String path, String title, boolean showDelete) {
		Intent intent = new Intent(cordova.getActivity(), PhotoViewActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("title", title);
		intent.putExtra("showDelete", showDelete);
		
		cordova.startActivityForResult(this, intent, REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			// Result codes other than these two send no callback.
			if (resultCode == Activity.RESULT_CANCELED) { //返回
				JSONObject obj = new JSONObject();
				try {
					obj.put("status", "0");
				} catch (JSONException e) {
				}
				callbackContext.success(obj);
			} else if (resultCode == PhotoViewActivity.RESULT_DELETE) { //删除
				JSONObject obj = new JSONObject();
				try {
					obj.put("status", "1");
				} catch (JSONException e) {
				}
				callbackContext.success(obj);
			}
		}
	}
}
