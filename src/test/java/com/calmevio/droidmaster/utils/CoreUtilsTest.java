/*
 * Robolectric tests of the app-management helpers: ending background processes with or without the
 * whitelist, filtering and sorting AppInfo lists, totalling junk sizes, the StringCodec round trip
 * and the memory readings. Running processes are faked through ShadowActivityManager, so which
 * packages count as running, and whether a kill reached the system, are read from the shadow. Each
 * test writes its own whitelist, and the kill calls read it back through AppActions.getWhitelist.
 */
package com.calmevio.droidmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.actions.junkfinder.JunkGroup;
import com.calmevio.droidmaster.actions.junkfinder.JunkItem;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.storage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds an AppInfo with only the fields the filter and sort tests use: label, package,
	 * installed and updated stamps, size, and the whitelisted, on-storage and system flags.
	 */
	private static AppInfo app(String label, String pkg, long installed, long updated, long size,
			boolean whitelisted, boolean onStorage, boolean system) {
		return new AppInfo(null, null, 0, null, label, pkg, installed, updated, "1", null, null, size, 0,
				whitelisted, onStorage, system, false);
	}

	private static List<String> labels(List<AppInfo> apps) {
		List<String> labels = new ArrayList<String>();
		for (AppInfo app : apps)
			labels.add(app.getLabel());
		return labels;
	}

	/**
	 * Replaces the shadow's process list with one process per package, named package:remote; a
	 * package starting with multi also lists package.shared, so one process carries two packages.
	 */
	private ShadowActivityManager runningProcesses(String... packages) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String pkg : packages) {
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg + ":remote", 100, null);
			if (pkg.startsWith("multi"))
				info.pkgList = new String[] { pkg, pkg + ".shared" };
			processes.add(info);
		}
		ShadowActivityManager shadow = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		shadow.setProcesses(processes);
		return shadow;
	}

	@Test
	public void oneClickRunLeavesWhitelistedPackagesRunning() {
		// This app's own package is running too, and the test expects it to be left alone even
		// though the whitelist does not name it.
		ShadowActivityManager shadow = runningProcesses("com.keep.me", "com.stop.me", context.getPackageName());
		SettingsStore.writeWhitelist(new ArrayList<String>(Arrays.asList("com.keep.me")), context);
		SettingsStore settings = new SettingsStore();
		settings.loadSettings(context);

		AppScanResult result = AppActions.killProcesses(context, 2, settings.getKillMode(), AppActions.getWhitelist(context, 0));
		assertEquals(1, result.apps.size());
		assertEquals("com.stop.me", result.apps.get(0).packageName);
		// The shadow reports the last package passed to killBackgroundProcesses, which shows the
		// kill reached the system.
		assertEquals("com.stop.me", shadow.getBackgroundPackage());

		settings.setUseWhitelistChecked(false);
		result = AppActions.killProcesses(context, 2, settings.getKillMode(), AppActions.getWhitelist(context, 0));
		// Without whitelist use com.keep.me ends as well, giving 2, while the app's own package is
		// still spared.
		assertEquals(2, result.apps.size());

		settings.setOneClickEndAppsChecked(false);
		// With end apps unchecked nothing ends, even when the whitelist is null.
		assertTrue(AppActions.killProcesses(context, 2, settings.getKillMode(), null).apps.isEmpty());
	}

	@Test
	public void scheduledAndAutoRunsSpareTheWhitelistOnlyWhenAsked() {
		runningProcesses("com.keep.me", "multi.app");
		SettingsStore.writeWhitelist(new ArrayList<String>(Arrays.asList("com.keep.me")), context);
		// When the whitelist is spared, both packages of the multi process come back and
		// com.keep.me does not; their order is not fixed, hence the sort.
		assertEquals(Arrays.asList("multi.app", "multi.app.shared"), sorted(AppActions.endRunningApps(context, true, null)));
		assertEquals(3, AppActions.endRunningApps(context, false, null).size());
		// The second package of a shared process counts as running, so the check looks past the
		// process's first package.
		assertTrue(AppKiller.isStillRunning(context, "multi.app.shared", 0));
		assertFalse(AppKiller.isStillRunning(context, "com.gone", 0));
		AppScanResult ram = AppActions.getRamResult(context);
		// The RAM result lists the same three running packages.
		assertEquals(3, ram.apps.size());
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}

	@Test
	public void appListFiltersAndSorts() {
		List<AppInfo> apps = Arrays.asList(
				app("beta", "b.pkg", 300, 100, 50, true, false, false),
				app("Alpha", "a.pkg", 100, 300, 10, false, true, false),
				app("gamma", "g.pkg", 200, 200, 90, false, false, true));
		// Mode 0 keeps all, 1 the non-system apps, 2 the system ones, 4 the whitelisted and 5
		// those on storage, each in input order.
		assertEquals(Arrays.asList("beta", "Alpha", "gamma"), labels(AppListFilter.filterByMode(context, apps, 0)));
		assertEquals(Arrays.asList("beta", "Alpha"), labels(AppListFilter.filterByMode(context, apps, 1)));
		assertEquals(Arrays.asList("gamma"), labels(AppListFilter.filterByMode(context, apps, 2)));
		assertEquals(Arrays.asList("beta"), labels(AppListFilter.filterByMode(context, apps, 4)));
		assertEquals(Arrays.asList("Alpha"), labels(AppListFilter.filterByMode(context, apps, 5)));
		// Mode 3 keeps running apps, so the shadow must list g.pkg first.
		runningProcesses("g.pkg");
		assertEquals(Arrays.asList("gamma"), labels(AppListFilter.filterByMode(context, apps, 3)));

		// Sort 0 orders by label; sorts 1, 2 and 3 order by size, installed and updated, each
		// descending: sizes 90, 50, 10 give gamma, beta, Alpha.
		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), labels(AppListFilter.sortApps(apps, 0, context)));
		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), labels(AppListFilter.sortApps(apps, 1, context)));
		assertEquals(Arrays.asList("beta", "gamma", "Alpha"), labels(AppListFilter.sortApps(apps, 2, context)));
		assertEquals(Arrays.asList("Alpha", "gamma", "beta"), labels(AppListFilter.sortApps(apps, 3, context)));
		// The sorts return a new order and leave the input list as it was.
		assertEquals(Arrays.asList("beta", "Alpha", "gamma"), labels(apps));

		ApplicationInfo info = new ApplicationInfo();
		assertFalse(AppListFilter.isSystemApp(info));
		info.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		// FLAG_UPDATED_SYSTEM_APP alone is enough to count as a system app; a default
		// ApplicationInfo has no flags.
		assertTrue(AppListFilter.isSystemApp(info));
	}

	@Test
	public void junkSizesAddUpFilesThatAreNotDeletedAcrossSubGroups() {
		ArrayList<JunkItem> files = new ArrayList<JunkItem>();
		for (long size : new long[] { 1024, 2048, 4096 }) {
			JunkItem item = new JunkItem();
			item.setSize(size);
			files.add(item);
		}
		files.get(2).setDeleted(true);
		// The deleted 4096-byte item is skipped: 1024 + 2048 = 3072 bytes, shown as 3.0 KB.
		assertEquals("3.0 KB", AppListFilter.summarizeFiles(files));
		ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();
		groups.add(new JunkGroup("a", files, null));
		groups.add(new JunkGroup("b", files, null));
		// Both groups share one list, so its 3 KB is counted twice, giving 6.0 KB.
		assertEquals("6.0 KB", AppListFilter.summarizeGroups(groups));
		// formatMegabytes takes megabytes, so 1536 / 1024 = 1.5 GB; formatSize takes bytes and
		// keeps small values in B.
		assertEquals("1.5 GB", MemoryUtils.formatMegabytes(1536));
		assertEquals("512 B", MemoryUtils.formatSize(512));
	}

	@Test
	public void codecKeepsEntriesOnOneLineWithSemicolonsAndReversesExactly() {
		// The samples cover newlines, a query-style entry, literal backslash escapes with a
		// carriage return, non-ASCII letters with semicolons, and the empty string.
		for (String plain : new String[] { "0\n5\n\n12\n", "?key=com.a9&count=3;", "a\\nb\r\\\n", "é ü ;;", "" }) {
			String encoded = StringCodec.encode(plain);
			assertFalse(encoded.contains("\n") || encoded.contains("\r"));
			// Each encoding must hold no line breaks, keep the count of ';' characters and decode
			// back exactly.
			assertEquals(plain.replaceAll("[^;]", "").length(), encoded.replaceAll("[^;]", "").length());
			assertEquals(plain, StringCodec.decode(encoded));
		}
		// A real entry must come out changed by encoding.
		assertNotEquals("?key=com.a&count=3;", StringCodec.encode("?key=com.a&count=3;"));
		assertEquals("", StringCodec.decode(""));
	}

	@Test
	public void memoryFiguresComeFromTheSystem() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 512L * 1024 * 1024;
		info.totalMem = 2048L * 1024 * 1024;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// 512 MB of availMem comes back as 524288, so getFreeRam reports kilobytes; 512 of 2048
		// gives 25 percent.
		assertEquals(512L * 1024, MemoryUtils.getFreeRam(context));
		assertEquals(25, MemoryUtils.getFreeMemoryPercent(context));
		// Total RAM and storage take no context, so they ignore the faked MemoryInfo and only
		// their sign and order are checked.
		assertTrue(MemoryUtils.getTotalRam() > 0);
		assertTrue(MemoryUtils.getTotalStorage() >= MemoryUtils.getFreeStorage());
	}
}
