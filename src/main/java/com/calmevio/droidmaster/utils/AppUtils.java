/*
 * Turns the uninstall of one app into a call to SettingsStore.applyListToApp with a one-entry
 * list, the form that SettingsStore takes for whole lists.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.storage.SettingsStore;

import java.util.ArrayList;

/**
 * Bookkeeping for an uninstall started from the app details.
 */
public class AppUtils {

	/**
	 * Records the package in the deleted-apps list (delapps.s), as the mass deletion does.
	 */
	public static void handleUninstall(String packageName, Context c, AppInfo info) {
		ArrayList<String> deleted = new ArrayList<String>();
		deleted.add(packageName);
		SettingsStore.applyListToApp(deleted, c, info);
	}
}
