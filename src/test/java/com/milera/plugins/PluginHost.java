/*
 * Plays Cordova's side in Robolectric tests. It holds one set-up activity with its
 * CordovaInterfaceImpl, creates each plugin from the class that config.xml names for a feature,
 * and provides exec, which runs an action and returns a Callback that records every result.
 */
package com.milera.plugins;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Cordova's side for plugin tests: an activity, the CordovaInterface, plugins looked up in config.xml. */
public class PluginHost {

	/**
	 * setup drives the activity through to resumed and visible, so plugins can start activities
	 * and show dialogs from it.
	 */
	public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);

	/** Keeps what the plugin answers. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<PluginResult>();

		public Callback() {
			// No web view is given; sendPluginResult is overridden, so results never need one.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		public PluginResult last() {
			// Null before any result arrives, otherwise the latest one, for plugins that send
			// several results.
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}
	}

	public CordovaPlugin plugin(String service) throws Exception {
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		for (PluginEntry entry : parser.getPluginEntries()) {
			if (entry.service.equals(service)) {
				// Needs a public no-argument constructor; privateInitialize gets the host's
				// interface, with no web view or preferences.
				CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
				plugin.privateInitialize(service, cordova, null, null);
				return plugin;
			}
		}
		// Thrown when config.xml has no feature by that name.
		throw new IllegalArgumentException("no feature " + service + " in config.xml");
	}

	public Callback exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
		Callback callback = new Callback();
		// The varargs become the JSON argument array; false from execute, meaning an unknown
		// action, becomes an exception.
		if (!plugin.execute(action, new JSONArray(args), callback)) {
			throw new IllegalArgumentException("unknown action " + action);
		}
		return callback;
	}
}
