/*
 * Checks the auto actions hub and the auto clean-up settings screen. The hub must pass its color
 * extra on to both screens it opens. The activate box must set or cancel a repeating
 * AutoCleanService alarm built from the hour and minute spinners, and restart must clean at once
 * and reschedule. Settings are read back through a fresh SettingsStore, so the tests check what
 * was saved, not only what is shown, and alarms are checked on the ShadowAlarmManager held for the
 * whole test.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanService;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanUpActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanersActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerManagerActivity;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.storage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The auto actions hub and the auto clean-up settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoCleanUpActivityTest {
	/**
	 * Intent extra key for an ARGB color that each screen passes on and uses as its status bar
	 * color.
	 */
	private static final String COLOR = "com.example.droid.optimizer.color";
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private ActivityController<AutoCleanUpActivity> open() {
		// setup runs create, start and resume, and visible attaches the window; idling the main
		// looper then runs any work the screen posted while starting.
		ActivityController<AutoCleanUpActivity> controller = Robolectric.buildActivity(AutoCleanUpActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private SettingsStore stored() {
		// A new SettingsStore loaded from storage, so each call sees what the screen last saved.
		SettingsStore settings = new SettingsStore();
		settings.loadSettings(app);
		return settings;
	}

	@Test
	public void hubOpensAutoCleanUpAndSchedulerWithTheColor() {
		AutoCleanersActivity hub = Robolectric.buildActivity(AutoCleanersActivity.class,
				new Intent(app, AutoCleanersActivity.class).putExtra(COLOR, 0xFF123456)).setup().get();
		hub.findViewById(R.id.btnStartAutoCleanUpActivity).performClick();
		Intent cleanUp = shadowOf(hub).getNextStartedActivity();
		assertEquals(AutoCleanUpActivity.class.getName(), cleanUp.getComponent().getClassName());
		assertEquals(0xFF123456, cleanUp.getIntExtra(COLOR, 0));
		hub.findViewById(R.id.btnStartSchedulersActivity).performClick();
		Intent scheduler = shadowOf(hub).getNextStartedActivity();
		assertEquals(SchedulerManagerActivity.class.getName(), scheduler.getComponent().getClassName());
		assertEquals(0xFF123456, scheduler.getIntExtra(COLOR, 0));

		assertEquals(0xFF123456, Robolectric.buildActivity(AutoCleanUpActivity.class, cleanUp).setup().get().getWindow().getStatusBarColor());
		SchedulerManagerActivity list = Robolectric.buildActivity(SchedulerManagerActivity.class, scheduler).setup().get();
		// Takes the scheduler list out of EventListener.ActionLogger so that it is not left
		// registered after the test.
		EventListener.ActionLogger.unregister(list);
		assertEquals(0xFF123456, list.getWindow().getStatusBarColor());
	}

	@Test
	public void activateSetsOrCancelsTheAlarmAndTheChoicesAreSaved() {
		ActivityController<AutoCleanUpActivity> controller = open();
		AutoCleanUpActivity screen = controller.get();
		((Spinner) screen.findViewById(R.id.spinnerMinute)).setSelection(1);
		// A Spinner reports a new selection through a posted callback, so the looper must idle
		// before the click reads the minute.
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) screen.findViewById(R.id.cbEndApps)).setChecked(false);
		screen.findViewById(R.id.chkboxActivateAutoCleanUp).performClick();

		// The hours stay at 1 and minute position 1 is 5 minutes, so the repeat interval is 65
		// minutes, 3 900 000 ms, which matches the 1:05 in the label.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(65 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(AutoCleanService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("Next clean in 1:05 " + app.getString(R.string.hours) + ".", ((TextView) screen.findViewById(R.id.tvNextTime)).getText().toString());
		// Tearing the screen down saves the spinner choices; the stored minute value is the
		// spinner position 1, not 5 minutes.
		controller.pause().stop().destroy();
		SettingsStore settings = stored();
		assertTrue(settings.isAutoCleanUpActivatedValue());
		assertEquals(1, settings.getValueSpinHours());
		assertEquals(1, settings.getValueSpinMinutes());
		assertFalse(settings.isAutoCleanEndAppsCheckedValue());
		assertTrue(settings.getFirstTimeAutoClean() > 0);

		// Reopened, the screen shows the saved activation, and a second click cancels the alarm
		// and saves the setting as off.
		AutoCleanUpActivity again = open().get();
		assertTrue(((CheckBox) again.findViewById(R.id.chkboxActivateAutoCleanUp)).isChecked());
		again.findViewById(R.id.chkboxActivateAutoCleanUp).performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(stored().isAutoCleanUpActivatedValue());
	}

	@Test
	public void restartSavesTheRunTimeCleansNowAndWhitelistOpensThePicker() {
		// The stored hours are 2 and the first-run time is an old 1000 ms, so the new time written
		// by restart can be told apart.
		SettingsStore settings = new SettingsStore();
		settings.setAutoCleanUpActivated(true);
		settings.setValueSpinHours(2);
		settings.setFirstTimeAutoClean(1000L);
		settings.saveSettings(app);
		ActivityController<AutoCleanUpActivity> controller = open();
		AutoCleanUpActivity screen = controller.get();

		// Restart starts the service at once, replaces the alarm with a 2-hour one of 7 200 000
		// ms, and stores a fresh first-run time.
		screen.findViewById(R.id.btnRestart).performClick();
		assertEquals(AutoCleanService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(2 * 60 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
		assertTrue(stored().getFirstTimeAutoClean() > 1000L);
		assertEquals("Next clean in 2:00 " + app.getString(R.string.hours) + ".", ((TextView) screen.findViewById(R.id.tvNextTime)).getText().toString());

		screen.findViewById(R.id.btnManageWhitelistAutoClean).performClick();
		Intent whitelist = shadowOf(screen).getNextStartedActivity();
		// The app picker is named by its class string and opened with the whitelist flag set.
		assertEquals("com.calmevio.droidmaster.actions.appmanager.AppManagerActivity", whitelist.getComponent().getClassName());
		assertTrue(whitelist.getBooleanExtra("whitelist", false));
		// Coming back through onRestart must leave the title visible.
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvTitle).getVisibility());
	}
}
