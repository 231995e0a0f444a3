/*
 * Shows download-progress notifications and an in-app progress dialog for JavaScript callers.
 * create posts a notification built from app resources looked up by name, keeps it in maps under a
 * new id and returns that id. progress and cancel take that id, defaulting to the most recent one,
 * to update or remove the notification. The dialog is built lazily once and then reused by show,
 * update and hide, and onDestroy cancels every tracked notification.
 */
package com.milera.plugins.notification;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticePlugin extends CordovaPlugin {

	/**
	 * Notifications by id, so updateProgress can change the same RemoteViews and post them again;
	 * cancel removes entries.
	 */
	private SparseArray<Notification> maps = new SparseArray<Notification>();
	
	/**
	 * Null until the first create, so cancel does nothing before then.
	 */
	private NotificationManager nm;
	/**
	 * Id of the most recent notification: the first value is random in 1024..101023, and each
	 * later create adds one.
	 */
	private int lastId;
	
	private Dialog progressDialog;
	
	private TextView pgTitleView;
	private TextView pg_bl_view;
	private TextView pg_br_view;
	private ProgressBar pb_view;

	public CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		if (action.equals("create")) {
			String title = "下载中";
			
			try {
				title = args.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			create(title);
		} else if (action.equals("progress")) {
			int rate = 0;
			// Falls back to the latest id; if the rate is missing, getInt(0) throws first, so rate
			// stays 0 and id stays lastId.
			int id = lastId;
			try {
				rate = args.getInt(0);
				id = args.getInt(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			updateProgress(id, rate);
		} else if (action.equals("cancel")) {
			int id = lastId;
			try {
				id = args.getInt(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			cancel(id);
		} else if (action.equals("showProgressDialog")) {
			showProgressDialog(args);
		} else if (action.equals("updateProgressDialog")) {
			updateProgressDialog(args);
		} else if (action.equals("hideProgressDialog")) {
			hideProgressDialog();
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Synchronized so two concurrent creates cannot read and bump lastId at the same time.
	 */
	public synchronized void create(String title) {
		Context context = cordova.getActivity();
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			lastId = new Random().nextInt(100000) + 1024;
		} else {
			lastId++;
		}
		
		Notification notification = createNotification(title);
		nm.notify(lastId, notification);
		
		maps.put(lastId, notification);
		
		JSONObject result = new JSONObject();
		try {
			result.put("id", lastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(result);
	}
	
	public Notification createNotification(String title) {
		Context context = cordova.getActivity();
		Notification notification = new Notification();
    	// Resources are found by name at runtime through getId, so the drawable, layout and view
    	// ids must exist in the app package; a missing name yields id 0.
    	notification.icon = getId(context, "drawable", "icon");
    	notification.tickerText = "下载中";
    	
    	notification.contentView = new RemoteViews(context.getPackageName(), getId(context, "layout", "notice_down"));
    	// Max is 100, so rate is treated as a percentage.
    	notification.contentView.setProgressBar(getId(context, "id", "notice_down_pb"), 100, 0, false);
    	notification.contentView.setTextViewText(getId(context, "id", "notice_down_tv"), title);
    	
    	Intent notificationIntent = new Intent(context, context.getClass());
		// Tapping the notification starts the host activity's class.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		return notification;
	}
	
	public void updateProgress(int id, int rate) {
		Notification notification = maps.get(id);
		if (notification != null) {
			int viewId = getId(cordova.getActivity(), "id", "notice_down_pb");
			notification.contentView.setProgressBar(viewId, 100, rate, false);
			
			// Only exactly 100 swaps the label text; other values change just the bar.
			if (rate == 100) {
				notification.contentView.setTextViewText(getId(cordova.getActivity(), "id", "notice_down_tv"), "下载完成");
			}
			
			nm.notify(id, notification);
		}
	}
	
	public void cancel(int id) {
		if (nm != null) {
			nm.cancel(id);
			// This sits inside the null check, so before the first create nothing is tracked and
			// nothing is removed.
			maps.remove(id);
		}
	}
	
	/**
	 * Looks up the style, layout and view ids by name; must run before any of the dialog view
	 * fields are used.
	 */
	public void createProgressDialog() {
		Context context = cordova.getActivity();
		int styleID = getId(context, "style", "progress_dialog_style");
		int layoutID = getId(context, "layout", "progress_dialog");
		progressDialog = new Dialog(context, styleID);
		View view = cordova.getActivity().getLayoutInflater().inflate(layoutID, null);
		pb_view = (ProgressBar) view.findViewById(getId(context, "id", "pb_rate"));
		pg_bl_view = (TextView) view.findViewById(getId(context, "id", "pg_bl_tv"));
		pg_br_view = (TextView) view.findViewById(getId(context, "id", "pg_br_tv"));
		pgTitleView = (TextView) view.findViewById(getId(context, "id", "pg_title_tv"));
		
		pb_view.setMax(100);
		
		progressDialog.setContentView(view);
	}
	
	private void showProgressDialog(JSONArray args) {
		if (progressDialog == null) {
			createProgressDialog();
		}
		
		try {
			// Args in order: rate, title, percentage text, size text, cancelable. Every value is
			// read before any view is set, so if one is missing the dialog is left unchanged and
			// not shown.
			int rate = args.getInt(0);
			String title = args.getString(1);
			String percentage = args.getString(2);
			String size = args.getString(3);
			boolean cancelable = args.getBoolean(4);
			pb_view.setProgress(rate);
			pgTitleView.setText(title);
			pg_bl_view.setText(percentage);
			pg_br_view.setText(size);
			
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	private void updateProgressDialog(JSONArray args) {
		// Ignored unless the dialog is on screen; takes the same args as showProgressDialog
		// without the cancelable flag.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				int rate = args.getInt(0);
				String title = args.getString(1);
				String percentage = args.getString(2);
				String size = args.getString(3);
				pb_view.setProgress(rate);
				pgTitleView.setText(title);
				pg_bl_view.setText(percentage);
				pg_br_view.setText(size);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancel() removes entries, so walk from the end
		int length = maps.size();
		for (int i = length - 1; i >= 0; i--) {
			int id = maps.keyAt(i);
			cancel( id);
		}
	}
    
    /**
     * Resolves a resource id by type and name in the app's own package, returning 0 if no such
     * resource exists.
     */
    public static int getId(Context context, String group, String key) {
    	return context.getResources().getIdentifier(key, group, context.getPackageName());
    }
}
