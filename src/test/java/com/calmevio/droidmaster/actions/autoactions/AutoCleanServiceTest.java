/*
 * Runs one auto clean through AutoCleanService in two ways: a plain start like the alarm's, and
 * the start that creating a home-screen widget fires through WidgetUpdateService. The @Before
 * method fakes three running apps, a fixed memory reading and a 2048-byte cache file, and
 * whitelists one app. Each test can then check which apps end, that the cache empties, and what
 * reaches notifications, stats and the widget. Results are read back from AppLists and StatsStore
 * right after startCommand returns, with no looper idling, so the clean is expected to finish
 * inside that call.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanService;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.widget.WidgetUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** One auto clean, started as the alarm does it or by the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class AutoCleanServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void runningAppsAndMemory() throws Exception {
		// Each fake process lists only its own package, so ending it gives exactly one stopped-app
		// entry; com.example.kept is the one the whitelist below protects.
		ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String name : new String[] {"com.example.mail", "com.example.game", "com.example.kept"}) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			process.processName = name;
			process.pkgList = new String[] {name};
			processes.add(process);
		}
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setProcesses(processes);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 500 MB free of 2000 MB; the shadow returns this same reading throughout, and the test
		// expects 0 freed memory to be recorded.
		memory.availMem = 500L * 1024 * 1024;
		memory.totalMem = 2000L * 1024 * 1024;
		shadowOf(activityManager).setMemoryInfo(memory);
		SettingsStore.writeWhitelist(new ArrayList<String>(Arrays.asList("com.example.kept")), app);
		// A 2048-byte file in the app cache dir gives the clean something to delete; the test
		// checks that it is gone afterwards.
		FileOutputStream cached = new FileOutputStream(new File(app.getCacheDir(), "old.tmp"));
		cached.write(new byte[2048]);
		cached.close();
	}

	@Test
	public void cleanEndsAppsButTheWhitelistClearsCacheNotifiesAndSavesStats() {
		// A start with no action takes the alarm's path, and the whole clean runs before
		// startCommand returns.
		ServiceController<AutoCleanService> service = Robolectric.buildService(AutoCleanService.class,
				new Intent(app, AutoCleanService.class)).create().startCommand(0, 1);

		HashMap<String, Integer> stopped = AppLists.loadStoppedApps(app);
		// Each ended app is counted once; the whitelisted app must be absent from the map, not
		// present with a count of zero.
		assertEquals(Integer.valueOf(1), stopped.get("com.example.mail"));
		assertEquals(Integer.valueOf(1), stopped.get("com.example.game"));
		assertFalse(stopped.containsKey("com.example.kept"));
		assertFalse(new File(app.getCacheDir(), "old.tmp").exists());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The clean posts its summary under notification id 69, and the text starts with the
		// number of apps closed: here 2 of the 3 running apps.
		String text = shadowOf(notifications).getNotification(69).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("2 " + app.getString(R.string.apps_closed)));
		assertTrue(text, text.contains(app.getString(R.string.cleared_cache) + ": "));
		StatsStore stats = new StatsStore(app);
		assertEquals(1, stats.getAutoCleanUps());
		assertEquals(0, stats.getFreedMemory());
		// Unlike the widget path, this start must not call stopSelf.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void widgetUpdateCleansOnceAndResetsTheWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(WidgetUpdateService.class, R.layout.spinner_dropdown_item_white);
		assertTrue(widgets.getViewFor(widgetId) instanceof TextView);
		// Creating the widget alone starts AutoCleanService with the widget update action, and
		// that intent is reused below.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AutoCleanService.class.getName(), started.getComponent().getClassName());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, started.getAction());

		// An intent that crossed processes carries its own copy of the action text.
		Intent delivered = new Intent(started).setAction(new String(started.getAction()));
		// The action string is a new object, so the service takes the widget path only if it
		// matches the action by its content.
		ServiceController<AutoCleanService> service = Robolectric.buildService(AutoCleanService.class,
				delivered).create().startCommand(0, 1);
		assertEquals(Integer.valueOf(1), AppLists.loadStoppedApps(app).get("com.example.mail"));
		// The widget path still ends apps, but it leaves the auto clean count at 0, swaps the
		// widget view from a TextView to a FrameLayout, and stops itself.
		assertEquals(0, new StatsStore(app).getAutoCleanUps());
		assertTrue(widgets.getViewFor(widgetId) instanceof FrameLayout);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
