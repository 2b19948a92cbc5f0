/*
 * Tests the one-click clean-up settings screen: its two boxes and the whitelist, which are saved
 * when the activity pauses, and the two buttons that open the app picker. setUp installs three
 * packages and writes a whitelist of four names, one of them not installed, so the list's length
 * and the saved file show which entries the screen keeps.
 */
package com.calmevio.droidmaster.actions.oneclicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.storage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneClickCleanUpSettingsActivityTest {

	private Application app;
	private ActivityController<OneClickCleanUpSettingsActivity> controller;
	private OneClickCleanUpSettingsActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String pkg : new String[] {"com.example.alpha", "com.example.beta", "com.example.gamma"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			// substring(12) drops the 12 characters of "com.example.", so the labels are alpha,
			// beta and gamma.
			info.applicationInfo.nonLocalizedLabel = pkg.substring(12);
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// com.example.removed is not installed, yet the list still shows four rows and the saved
		// file keeps it.
		SettingsStore.writeWhitelist(new ArrayList<String>(Arrays.asList(
				"com.example.alpha", "com.example.beta", "com.example.gamma", "com.example.removed")), app);
	}

	private void start() {
		Intent intent = new Intent(app, OneClickCleanUpSettingsActivity.class);
		intent.putExtra("com.example.droid.optimizer.color", 0xFFE92064);
		// setup() runs create, start and resume, so the views are ready when start returns.
		controller = Robolectric.buildActivity(OneClickCleanUpSettingsActivity.class, intent).setup();
		activity = controller.get();
	}

	@Test
	public void boxesAreSavedAndTheWhitelistKeepsWhatWasNotDropped() throws Exception {
		start();
		ListView whitelist = activity.findViewById(R.id.lvWhitelist);
		assertEquals(4, whitelist.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyList).getVisibility());
		View first = whitelist.getAdapter().getView(0, null, whitelist);
		assertEquals("alpha", ((TextView) first.findViewById(R.id.tvAppName)).getText().toString());

		// The box's state is read first so the saved value can be checked as its opposite whatever
		// the default is.
		boolean endApps = ((CheckBox) activity.findViewById(R.id.cbEndApps)).isChecked();
		activity.findViewById(R.id.cbEndApps).performClick();
		activity.findViewById(R.id.cbUseWhitelist).performClick();
		// Drop alpha and draw only the second row; the rest never comes into view.
		first.findViewById(R.id.ivAddToWhitelist).performClick();
		// Only row 1 is drawn after the drop, yet gamma and removed are still written, so saving
		// does not depend on which rows were drawn.
		whitelist.getAdapter().getView(1, null, whitelist);
		// Pausing triggers the save; the asserts read it back through a fresh SettingsStore and
		// whitelist.txt in the data directory, one package per line.
		controller.pause();

		SettingsStore stored = new SettingsStore();
		stored.loadSettings(app);
		assertEquals(!endApps, stored.isOneClickEndAppsChecked());
		assertEquals(((CheckBox) activity.findViewById(R.id.cbUseWhitelist)).isChecked(), stored.isUseWhitelistChecked());
		assertEquals(Arrays.asList("com.example.beta", "com.example.gamma", "com.example.removed"),
				Files.readAllLines(new File(app.getApplicationInfo().dataDir, "whitelist.txt").toPath()));

		// After resuming, the list is read again and alpha is gone, so beta is the first row.
		controller.resume();
		first = ((ListView) activity.findViewById(R.id.lvWhitelist)).getAdapter().getView(0, null, whitelist);
		assertEquals("beta", ((TextView) first.findViewById(R.id.tvAppName)).getText().toString());
	}

	@Test
	public void fabAndAddMoreAppsOpenTheWhitelistPicker() {
		start();
		// Both buttons must open AppManagerActivity with a whitelist extra, no privacy extra and
		// the screen's colour.
		for (int id : new int[] {R.id.fabb, R.id.btnAddMoreApps}) {
			activity.findViewById(id).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(AppManagerActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.hasExtra("whitelist"));
			assertFalse(next.hasExtra("privacy"));
			assertEquals(0xFFE92064, next.getIntExtra("com.example.droid.optimizer.color", 0));
		}
	}
}
