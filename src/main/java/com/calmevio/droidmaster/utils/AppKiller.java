/*
 * Wraps the ActivityManager. kill asks for a package's background processes to end, and
 * getRunningPackages collects the packages of all listed processes into a set. isStillRunning
 * joins the two, so a caller can check after a kill, and an optional wait, whether the package is
 * back.
 */
package com.calmevio.droidmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stops background apps and checks which ones still run, through the ActivityManager.
 */
public class AppKiller {

	/** Kills the package's background processes; false when the system refuses. */
	public static boolean kill(Context context, String packageName) {
		try {
			// The call needs the KILL_BACKGROUND_PROCESSES permission; it reports nothing about
			// what it ended, so true means only that it was not refused.
			activityManager(context).killBackgroundProcesses(packageName);
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Waits waitMs (0 = no wait), then tells whether a process of the package still runs. */
	public static boolean isStillRunning(Context context, String packageName, int waitMs) {
		// SystemClock.sleep blocks the calling thread for the whole wait, so a non-zero wait
		// belongs off the UI thread.
		if (waitMs > 0)
			SystemClock.sleep(waitMs);
		return getRunningPackages(context).contains(packageName);
	}

	/** The packages of all running processes that the system lists. */
	public static Set<String> getRunningPackages(Context context) {
		Set<String> packages = new HashSet<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager(context).getRunningAppProcesses();
		if (processes == null)
			return packages;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.pkgList != null && process.pkgList.length > 0) {
				for (String packageName : process.pkgList)
					packages.add(packageName);
			} else if (process.processName != null) {
				// A process name is its package, with ":name" for extra processes.
				packages.add(process.processName.split(":")[0]);
			}
		}
		return packages;
	}

	private static ActivityManager activityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
