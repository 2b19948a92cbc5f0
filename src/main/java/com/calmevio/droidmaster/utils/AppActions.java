/*
 * Acts on other installed apps and on this app's cache. It uses AppKiller to list and stop
 * processes and MemoryUtils for RAM figures. killProcesses and getRamResult return AppScanResult
 * and turn package names into ApplicationInfo for display. killProcesses and endRunningApps both
 * stop apps through stopRunningApps, which always leaves this app running.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.storage.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide actions on other apps: stop running apps, list installed ones, clear the cache.
 */
public class AppActions {

	/** The whitelist (list 0, the one every caller asks for). */
	public static ArrayList<String> getWhitelist(Context context, int list) {
		return SettingsStore.readWhitelist(context);
	}

	/**
	 * The one-click run. killMode is SettingsStore.getKillMode(): with KILL_END_APPS the running
	 * apps are stopped (sparing the whitelist under KILL_USE_WHITELIST), with KILL_CLEAN_CACHE the
	 * cache is cleared. The result holds the stopped apps and the RAM freed in bytes.
	 */
	public static AppScanResult killProcesses(Context context, int source, int killMode, ArrayList<String> whitelist) {
		AppScanResult result = new AppScanResult();
		// Freed RAM is the rise in free memory across the run, clamped at 0 because other
		// processes may take memory in between. For example, 800 MB free before and 950 MB after
		// gives 150 MB.
		long freeBefore = MemoryUtils.getFreeMemory(context);
		if ((killMode & SettingsStore.KILL_END_APPS) != 0) {
			// result.apps is assigned only on this branch. Without KILL_USE_WHITELIST, spared is
			// null and nothing but this app is spared.
			ArrayList<String> spared = (killMode & SettingsStore.KILL_USE_WHITELIST) != 0 ? whitelist : null;
			result.apps = toApplicationInfos(context, stopRunningApps(context, spared));
		}
		if ((killMode & SettingsStore.KILL_CLEAN_CACHE) != 0)
			clearCache(context);
		result.amount = Math.max(0, MemoryUtils.getFreeMemory(context) - freeBefore);
		return result;
	}

	/** The running apps (without this one) and the free RAM in bytes. */
	public static AppScanResult getRamResult(Context context) {
		AppScanResult result = new AppScanResult();
		result.apps = toApplicationInfos(context, otherRunningApps(context));
		result.amount = MemoryUtils.getFreeMemory(context);
		result.summary = MemoryUtils.formatSize(result.amount);
		return result;
	}

	/** Stops each package; returns those the system let stop. */
	public static ArrayList<String> killApps(ArrayList<String> packages, Context context) {
		ArrayList<String> stopped = new ArrayList<String>();
		for (String packageName : packages) {
			// A package counts as stopped when the system did not refuse the request, whether or
			// not its processes really ended.
			if (AppKiller.kill(context, packageName))
				stopped.add(packageName);
		}
		return stopped;
	}

	/**
	 * Mass deletion: asks the system to uninstall each package and records them in the
	 * deleted-apps list.
	 */
	public static ArrayList<String> uninstallApps(ArrayList<String> packages, Context context, List<AppInfo> apps) {
		// ACTION_DELETE only opens the system's uninstall confirmation, one screen per package.
		// NEW_TASK is required when context is not an activity.
		for (String packageName : packages) {
			Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
			uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstall);
		}
		// The packages are recorded as soon as the screens are started, before the user has
		// answered any of them; the list given is then returned as is.
		SettingsStore.applyListToApps(packages, context, apps);
		return packages;
	}

	public static List<PackageInfo> getInstalledPackages(Context context) {
		return context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
	}

	public static boolean isInstalledOnStorage(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/** Stops the running apps, sparing the whitelist when useWhitelist, and the packages in spared. */
	public static ArrayList<String> endRunningApps(Context context, boolean useWhitelist, ArrayList<String> spared) {
		ArrayList<String> keep = new ArrayList<String>();
		if (useWhitelist)
			keep.addAll(getWhitelist(context, 0));
		if (spared != null)
			keep.addAll(spared);
		return stopRunningApps(context, keep);
	}

	/**
	 * Empties this app's cache folders (other apps' caches are out of an app's reach) and returns
	 * the size freed as text.
	 */
	public static String clearCache(Context context) {
		// getExternalCacheDir can return null when shared storage is unavailable; deleteContents
		// then adds 0.
		long freed = deleteContents(context.getCacheDir());
		freed += deleteContents(context.getExternalCacheDir());
		return MemoryUtils.formatSize(freed);
	}

	private static long deleteContents(File dir) {
		long freed = 0;
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null)
			return 0;
		for (File file : files) {
			// isDirectory is read before deleting, because a deleted directory no longer reports
			// as one. Children go first because delete fails on a non-empty directory. Only plain
			// files add their length.
			boolean directory = file.isDirectory();
			if (directory)
				freed += deleteContents(file);
			long size = file.length();
			if (file.delete() && !directory)
				freed += size;
		}
		return freed;
	}

	/** Stops every running package except this app and the packages in keep (may be null). */
	private static ArrayList<String> stopRunningApps(Context context, ArrayList<String> keep) {
		ArrayList<String> running = otherRunningApps(context);
		// Entries of keep that are not running have no effect.
		if (keep != null)
			running.removeAll(keep);
		return killApps(running, context);
	}

	/** The running packages without this app. */
	private static ArrayList<String> otherRunningApps(Context context) {
		ArrayList<String> running = new ArrayList<String>(AppKiller.getRunningPackages(context));
		running.remove(context.getPackageName());
		return running;
	}

	private static ArrayList<ApplicationInfo> toApplicationInfos(Context context, List<String> packages) {
		ArrayList<ApplicationInfo> infos = new ArrayList<ApplicationInfo>();
		for (String packageName : packages) {
			try {
				infos.add(context.getPackageManager().getApplicationInfo(packageName, 0));
			} catch (PackageManager.NameNotFoundException e) {
				// A package the manager does not know still gets an entry that carries only its
				// name, so each input package yields exactly one item.
				ApplicationInfo info = new ApplicationInfo();
				info.packageName = packageName;
				infos.add(info);
			}
		}
		return infos;
	}
}
