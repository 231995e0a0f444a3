/*
 * Tests the Notice plugin's two progress displays. One is a download notification that is created,
 * updated, completed and cancelled through the notification manager. The other is a progress
 * dialog that is shown, updated and hidden. Both tests find views by resource name, and the ids
 * that create returns go up by one.
 */
package com.milera.plugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milera.plugins.PluginHost;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticePluginTest {

	private final PluginHost host = new PluginHost();

	private int id(String name) {
		// Resolves a resource id of type id by name through NoticePlugin.getId, so views are found
		// without the R class.
		return NoticePlugin.getId(host.activity, "id", name);
	}

	private void assertNotice(NotificationManager nm, int id, String text, int progress) {
		// Inflates the notification's RemoteViews into a real view so its text and progress can be
		// read.
		View view = shadowOf(nm).getNotification(id).contentView.apply(host.activity, null);
		assertEquals(text, ((TextView) view.findViewById(id("notice_down_tv"))).getText().toString());
		assertEquals(progress, ((ProgressBar) view.findViewById(id("notice_down_pb"))).getProgress());
	}

	@Test
	public void downloadNotificationShowsProgressAndCancels() throws Exception {
		CordovaPlugin plugin = host.plugin("Notice");
		PluginHost.Callback created = host.exec(plugin, "create", "Title A");
		assertEquals(PluginResult.Status.OK.ordinal(), created.last().getStatus());
		// create answers an object whose id is used to address the notification in progress and
		// cancel.
		int id = new JSONObject(created.last().getMessage()).getInt("id");

		NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(id);
		// The notification must carry an icon.
		assertTrue(notification.icon != 0);
		assertNotice(nm, id, "Title A", 0);

		host.exec(plugin, "progress", 50, id);
		assertNotice(nm, id, "Title A", 50);

		host.exec(plugin, "progress", 100, id);
		// At 100 the title gives way to the completion text and the bar is full.
		assertNotice(nm, id, "下载完成", 100);

		host.exec(plugin, "cancel", id);
		// After cancel the manager no longer holds the notification.
		assertNull(shadowOf(nm).getNotification(id));

		PluginHost.Callback second = host.exec(plugin, "create", "Title B");
		// Ids continue from the last one, even after a cancel.
		assertEquals(id + 1, new JSONObject(second.last().getMessage()).getInt("id"));
	}

	@Test
	public void progressDialogShowsUpdatesAndHides() throws Exception {
		CordovaPlugin plugin = host.plugin("Notice");
		// Arguments are progress, title, percentage text, size text and a cancelable flag, here
		// false.
		host.exec(plugin, "showProgressDialog", 30, "T", "30%", "3M/10M", false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertDialog(dialog, 30, "T", "30%", "3M/10M");

		host.exec(plugin, "updateProgressDialog", 60, "T2", "60%", "6M/10M");
		assertDialog(dialog, 60, "T2", "60%", "6M/10M");

		host.exec(plugin, "hideProgressDialog");
		assertFalse(dialog.isShowing());
		// An update after hiding must leave the dialog's views as they were at 60.
		host.exec(plugin, "updateProgressDialog", 90, "T3", "90%", "9M/10M");
		assertDialog(dialog, 60, "T2", "60%", "6M/10M");
	}

	private void assertDialog(Dialog dialog, int rate, String title, String percentage, String size) {
		assertEquals(rate, ((ProgressBar) dialog.findViewById(id("pb_rate"))).getProgress());
		assertEquals(title, ((TextView) dialog.findViewById(id("pg_title_tv"))).getText().toString());
		assertEquals(percentage, ((TextView) dialog.findViewById(id("pg_bl_tv"))).getText().toString());
		assertEquals(size, ((TextView) dialog.findViewById(id("pg_br_tv"))).getText().toString());
	}
}
