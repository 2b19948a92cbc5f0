/*
 * Robolectric tests of the classes that persist counters, app lists, settings and the whitelist as
 * files in the app's data directory. Each test gets a fresh application, so the files start absent
 * and a first load shows defaults. Several tests read the raw files back through read() to check
 * the on-disk form: StringCodec-encoded, one entry per line, with ';' still visible. Others plant
 * older or damaged files, in the data directory or the external app directory, and check what
 * loading makes of them.
 */
package com.calmevio.droidmaster.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.utils.StringCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads a whole file from SettingsStore's data directory as UTF-8 text; Files.readAllBytes
	 * throws if the file is absent.
	 */
	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(SettingsStore.getDataDir(context), name).toPath()), "UTF-8");
	}

	@Test
	public void statsSurviveARestartOnAFreshDataDir() {
		StatsStore stats = new StatsStore(context);
		assertEquals(0, stats.getStoppedApps());
		stats.setStoppedApps(12);
		stats.setAutoCleanUps(4);
		stats.setJunkDeletedMb(30);
		stats.setLastRankIndex(2);
		stats.setScore(99);
		stats.setFreedMemory(4096);
		// A second StatsStore on the same context plays the app starting again, so every value
		// must come back from the saved file.
		stats.save(true);

		StatsStore reloaded = new StatsStore(context);
		assertEquals(12, reloaded.getStoppedApps());
		assertEquals(4, reloaded.getAutoCleanUps());
		assertEquals(30, reloaded.getJunkDeletedMb());
		assertEquals(2, reloaded.getLastRankIndex());
		assertEquals(99, reloaded.getScore());
		assertEquals(4096, reloaded.getFreedMemory());
		assertTrue(reloaded.getLastUpdate() > 100);
	}

	@Test
	public void statsFileIsOneEncodedLineAndAnUnreadableFileGivesDefaultsThatPersist() throws Exception {
		StatsStore stats = new StatsStore(context);
		stats.setStoppedApps(5);
		stats.save(false);
		String data = read("stats.s");
		assertFalse(data.contains("\n"));
		// After decoding, the file holds one value per line; the first two lines are 0 and 5, so
		// the stopped-app count is the second line.
		assertEquals("0\n5\n", StringCodec.decode(data).substring(0, 4));

		// Opening a FileWriter and closing it truncates stats.s to zero bytes, which is the
		// unreadable case.
		new FileWriter(new File(SettingsStore.getDataDir(context), "stats.s")).close();
		StatsStore reset = new StatsStore(context);
		assertEquals(0, reset.getStoppedApps());
		reset.setStoppedApps(8);
		reset.setScore(7);
		// Nothing calls save here, yet fresh instances read 8 and 7, so the test expects values
		// set after an unreadable file to reach the disk.
		reset.setUpdated(false);
		assertEquals(8, new StatsStore(context).getStoppedApps());
		assertEquals(7, new StatsStore(context).getScore());
	}

	@Test
	public void newAchievementTierIsFlaggedOnceInTheStatsOwnUnit() {
		StatsStore stats = new StatsStore(context);
		stats.setStoppedApps(49);
		assertEquals(0, stats.getNewAchievement());
		stats.setStoppedApps(50);
		// The flag value follows the stat that crossed its threshold: 50 stopped apps set 3,
		// scheduler hours set 1 and junk megabytes set 2.
		assertEquals(3, stats.getNewAchievement());
		assertEquals(2, stats.getStatus());

		// Reset to 0 so the next assertions see only what the scheduler time sets.
		stats.setNewAchievement(0);
		// Scheduler time is in milliseconds; 9 hours stays below the threshold, and exactly 10
		// hours reaches it and is shown as 10h.
		stats.setSchedulerTime(9L * 60 * 60 * 1000);
		assertEquals(0, stats.getNewAchievement());
		stats.setSchedulerTime(10L * 60 * 60 * 1000);
		assertEquals(1, stats.getNewAchievement());
		assertEquals("10h", stats.formatStat(1));

		stats.setJunkDeletedMb(100);
		assertEquals(2, stats.getNewAchievement());
	}

	@Test
	public void oldStatsWithABadLineGiveDefaultsThatReachATier() throws Exception {
		// The file goes only to the external app directory; the test expects StatsStore to read it
		// there when the data directory holds none.
		File old = new File(SettingsStore.getExternalAppDir(context), "stats.s");
		old.getParentFile().mkdirs();
		// The encoded text has an unparsable second line, x; loading is expected to give defaults
		// (install time 0) rather than fail, and a tier can still be reached afterwards.
		Files.write(old.toPath(), StringCodec.encode("5\nx\n").getBytes("UTF-8"));
		StatsStore stats = new StatsStore(context);
		assertEquals(0, stats.getInstallTime());
		stats.setJunkDeletedMb(100);
		assertEquals(2, stats.getNewAchievement());
	}

	@Test
	public void stoppedAppCountsRoundTripEncoded() throws Exception {
		assertTrue(AppLists.loadStoppedApps(context).isEmpty());
		HashMap<String, Integer> counts = AppLists.loadStoppedApps(context);
		// countAll adds one per occurrence, so com.a.b counts 2 and org.x2 counts 1.
		AppLists.countAll(counts, new ArrayList<String>(Arrays.asList("com.a.b", "org.x2", "com.a.b")));
		AppLists.saveStoppedApps(counts, context);

		String file = read("stpdapps.s");
		// No package name appears in clear, there is one line per package, and the codec leaves
		// ';' in place.
		assertFalse(file.contains("com.a.b"));
		assertEquals(2, file.split("\n").length);
		assertTrue(file.contains(";"));

		HashMap<String, Integer> reloaded = AppLists.loadStoppedApps(context);
		assertEquals(2, AppLists.getCount(reloaded, "com.a.b"));
		assertEquals(1, AppLists.getCount(reloaded, "org.x2"));
		// A package with no entry counts 0.
		assertEquals(0, AppLists.getCount(reloaded, "none"));
	}

	@Test
	public void deletedAppsKeepTheirDaysAndASplitEntryIsReadOnce() throws Exception {
		// Installed two days and one second ago: 172801000 ms divided by 86400000 and truncated
		// gives 2 days.
		AppInfo app = new AppInfo(context, null, 0, null, "X", "com.x", System.currentTimeMillis() - 2 * 86400000L - 1000,
				0, "1", null, null, 0, 0, false, false, false, false);
		AppLists.saveDeletedApps(new ArrayList<String>(Arrays.asList("com.x")), context, Arrays.asList(app));
		// A deleted app found in the AppInfo list is stored as an encoded query-like entry with
		// key and days, ending in ';'.
		assertEquals("?key=com.x&days=2;", StringCodec.decode(AppLists.loadDeletedApps(context).get(0)));
		// With a null app list the entry is only the encoded package name, and the save replaces
		// the earlier list.
		AppLists.saveDeletedApps(new ArrayList<String>(Arrays.asList("old.y")), context, null);
		assertEquals(Arrays.asList(StringCodec.encode("old.y")), AppLists.loadDeletedApps(context));

		// Written raw, not encoded: a line without a trailing ';' is joined to the next one, so b
		// and c read as the single entry bc;.
		Files.write(new File(SettingsStore.getDataDir(context), "delapps.s").toPath(), "a;\nb\nc;\nd;\n".getBytes("UTF-8"));
		assertEquals(Arrays.asList("a;", "bc;", "d;"), AppLists.loadDeletedApps(context));
	}

	@Test
	public void restoringTheExternalCopyFillsInMissingFilesAndKeepsThePrivateOnes() throws Exception {
		// Both files are placed in the external directory, but settings.txt also exists privately
		// with different content.
		File ext = new File(SettingsStore.getExternalAppDir(context));
		ext.mkdirs();
		for (String name : new String[] { "settings.txt", "whitelist.txt" })
			Files.write(new File(ext, name).toPath(), "old".getBytes("UTF-8"));
		Files.write(new File(SettingsStore.getDataDir(context), "settings.txt").toPath(), "new".getBytes("UTF-8"));
		assertTrue(SettingsStore.restoreIfMissing(context));
		// The private settings.txt is kept, and only whitelist.txt, absent privately, is copied
		// in.
		assertEquals("new", read("settings.txt"));
		assertEquals("old", read("whitelist.txt"));
	}

	@Test
	public void settingsRoundTripAndKillModeFollowsTheOneClickBoxes() {
		SettingsStore fresh = new SettingsStore();
		// A first load with no file still returns true, and the default kill mode has end apps,
		// clean cache and whitelist use all set.
		assertTrue(fresh.loadSettings(context));
		assertEquals(SettingsStore.KILL_END_APPS | SettingsStore.KILL_CLEAN_CACHE | SettingsStore.KILL_USE_WHITELIST,
				fresh.getKillMode());

		fresh.setOneClickCleanCacheChecked(false);
		fresh.setUseWhitelistChecked(false);
		fresh.setAutoCleanUpActivated(true);
		fresh.setValueSpinHours(3);
		fresh.setFirstTimeAutoClean(123456789L);
		fresh.saveSettings(context);

		SettingsStore reloaded = new SettingsStore();
		reloaded.loadSettings(context);
		// Kill mode is built from the one-click boxes, so clearing clean cache and whitelist use
		// leaves only KILL_END_APPS after the reload.
		assertEquals(SettingsStore.KILL_END_APPS, reloaded.getKillMode());
		assertTrue(reloaded.isAutoCleanUpActivatedValue());
		assertEquals(3, reloaded.getValueSpinHours());
		assertEquals(123456789L, reloaded.getFirstTimeAutoClean());
		assertFalse(reloaded.isUseWhitelistChecked());
	}

	@Test
	public void whitelistStartsWithTheAppAndRoundTrips() throws Exception {
		// Before any write, the whitelist holds only this app's own package name.
		assertEquals(Arrays.asList(context.getPackageName()), SettingsStore.readWhitelist(context));
		SettingsStore.writeWhitelist(new ArrayList<String>(Arrays.asList("com.keep.me", "org.other")), context);
		assertEquals(Arrays.asList("com.keep.me", "org.other"), SettingsStore.readWhitelist(context));
		// The not-suspicious list has no default entries.
		assertTrue(SettingsStore.readNotSuspiciousList(context).isEmpty());
	}
}
