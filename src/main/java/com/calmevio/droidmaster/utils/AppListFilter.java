/*
 * Builds new filtered or sorted copies of the app manager's AppInfo list and leaves the input list
 * unchanged. It also sums the sizes of junk files. filterByMode asks for the running packages only
 * for the running filter. sortApps orders by one key and breaks ties by label without regard to
 * case. The junk sums skip files marked deleted and walk into nested groups.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.actions.junkfinder.JunkGroup;
import com.calmevio.droidmaster.actions.junkfinder.JunkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Filters and sorts of the app manager's list, and size sums of the junk lists.
 */
public class AppListFilter {
	public static final int FILTER_USER = 1;
	public static final int FILTER_SYSTEM = 2;
	public static final int FILTER_RUNNING = 3;
	public static final int FILTER_WHITELIST = 4;
	public static final int FILTER_ON_STORAGE = 5;
	public static final int FILTER_CRITICAL = 6;

	public static final int SORT_SIZE = 1;
	public static final int SORT_INSTALLED = 2;
	public static final int SORT_UPDATED = 3;
	public static final int SORT_PERMISSIONS = 4;

	/** Preinstalled apps and their updates. */
	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}

	/**
	 * A new list of the apps that the mode keeps: 0 all, 1 user apps, 2 system apps, 3 running,
	 * 4 on the whitelist, 5 installed on external storage, 6 with critical permissions. The app
	 * manager builds AppInfo with the system flag in "ignored" and the external-storage flag in
	 * "system", so those are the flags read here.
	 */
	public static List<AppInfo> filterByMode(Context context, List<AppInfo> apps, int mode) {
		List<AppInfo> result = new ArrayList<AppInfo>();
		// Fetched once, before the loop, rather than once per app. Only the running mode reads it,
		// so the null it holds in other modes is never dereferenced.
		Set<String> running = mode == FILTER_RUNNING ? AppKiller.getRunningPackages(context) : null;
		for (AppInfo app : apps) {
			boolean keep;
			switch (mode) {
			case FILTER_USER: keep = !app.isSystem(); break;
			case FILTER_SYSTEM: keep = app.isSystem(); break;
			case FILTER_RUNNING: keep = running.contains(app.getPackageName()); break;
			case FILTER_WHITELIST: keep = app.isOnWhitelist(); break;
			case FILTER_ON_STORAGE: keep = app.isOnStorage(); break;
			case FILTER_CRITICAL: keep = !app.getCriticalIndices().isEmpty(); break;
			// Any other mode, 0 included, keeps every app.
			default: keep = true;
			}
			if (keep)
				result.add(app);
		}
		return result;
	}

	/**
	 * A new list in the order of sortBy: 0 name, 1 size (largest first), 2 install time and
	 * 3 update time (newest first), 4 number of critical permissions (most first). Ties go by name.
	 */
	public static List<AppInfo> sortApps(List<AppInfo> apps, final int sortBy, Context context) {
		List<AppInfo> result = new ArrayList<AppInfo>(apps);
		Collections.sort(result, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo a, AppInfo b) {
				int order;
				switch (sortBy) {
				// The arguments are swapped so larger values come first. If b totals 10 MB and a
				// totals 2 MB, the result is 1 and b sorts before a.
				case SORT_SIZE: order = compareLong(b.getCodeSize() + b.getDataSize(), a.getCodeSize() + a.getDataSize()); break;
				case SORT_INSTALLED: order = compareLong(b.getInstallTime(), a.getInstallTime()); break;
				case SORT_UPDATED: order = compareLong(b.getUpdateTime(), a.getUpdateTime()); break;
				// Both are list sizes, so this int subtraction cannot overflow.
				case SORT_PERMISSIONS: order = b.getCriticalIndices().size() - a.getCriticalIndices().size(); break;
				default: order = 0;
				}
				// String.valueOf turns a null label into the text "null", so an app without a
				// label sorts as that word instead of throwing.
				return order != 0 ? order : String.valueOf(a.getLabel()).compareToIgnoreCase(String.valueOf(b.getLabel()));
			}
		});
		return result;
	}

	private static int compareLong(long a, long b) {
		// Compares instead of subtracting, since the difference of two longs cast to int could
		// flip sign.
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/** The total size of the files that are not deleted, as text. */
	public static String summarizeFiles(ArrayList<JunkItem> files) {
		return MemoryUtils.formatSize(sumFiles(files));
	}

	/** The total size of the groups' files (and of their sub-groups' files), as text. */
	public static String summarizeGroups(ArrayList<JunkGroup> groups) {
		return MemoryUtils.formatSize(sumGroups(groups));
	}

	private static long sumFiles(ArrayList<JunkItem> files) {
		long total = 0;
		for (JunkItem file : files) {
			if (!file.isDeleted())
				total += file.getSize();
		}
		return total;
	}

	private static long sumGroups(ArrayList<JunkGroup> groups) {
		long total = 0;
		for (JunkGroup group : groups) {
			// A group that has a file list is summed by its files alone; its sub-groups are read
			// only when files is null.
			if (group.getFiles() != null)
				total += sumFiles(group.getFiles());
			else if (group.getSubGroups() != null)
				total += sumGroups(group.getSubGroups());
		}
		return total;
	}
}
