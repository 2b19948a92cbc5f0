/*
 * Saves one all-day task, schedules its alarms and fires them through the shadow AlarmManager to
 * check the start and end handling. The start switches off connections, stops a running app, posts
 * the task's notification and marks the task activated. The end turns on again what the start
 * turned off, cancels the notification, clears the activated flag and adds the run's length to the
 * scheduler usage time. The fields hold the system services that each test sets before the start
 * and reads after each alarm.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerTask;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.ScheduleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;

/** A task's start and end alarms reach SchedulerReceiver, which changes and then restores the connections. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerReceiverTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * The shadow lists the scheduled alarms and lets fire trigger one by hand.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Saves task 5 as enabled on every day from 00:00 to 23:59, so the window is open whenever the
	 * test runs; only the alarm codes differ between tests.
	 */
	private SchedulerTask storeTask(String codes) {
		SchedulerTask task = new SchedulerTask(5);
		task.setName("Quiet");
		task.setDays("1234567");
		task.setStartHour(0);
		task.setEndHour(23);
		task.setEndMinute(59);
		task.setAlarmCodes(codes);
		task.setNotifText("Quiet hours");
		task.setEnabled(true);
		task.setPending(true);
		SchedulerTask.saveTask(app, task);
		// scheduleAlarms puts the start and end alarms in the list that fire searches.
		SchedulerTask.scheduleAlarms(app, task);
		return task;
	}

	/** Fires the task's start (command 1) or end (command 2) alarm. */
	private void fire(int command) {
		// An alarm is chosen by the command extra of the intent saved in its PendingIntent; an
		// intent without that extra reads as 0 and never matches, and every matching alarm fires,
		// not only the first.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("command", 0) == command) {
				alarms.fireAlarm(alarm);
			}
		}
		// Idling the main looper lets the receiver's posted work finish before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int airplaneMode() {
		// Reads the global airplane-mode flag, 0 when it was never set.
		return Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	private SchedulerTask stored() {
		ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(app);
		// Fails unless exactly one task is stored, so a start or end that duplicated or dropped
		// the task shows up here.
		assertEquals(1, tasks.size());
		return tasks.get(0);
	}

	@Test
	public void startSwitchesOffAndNotifiesEndRestoresAndCountsTheTime() {
		wifi.setWifiEnabled(true);
		bluetooth.enable();
		telephony.setDataEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		// A fake running process gives the start an app to stop and record.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.example.game";
		process.pkgList = new String[] {"com.example.game"};
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		storeTask("1234678");

		fire(1);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertFalse(telephony.isDataEnabled());
		assertEquals(1, airplaneMode());
		assertEquals(Integer.valueOf(1), AppLists.loadStoppedApps(app).get("com.example.game"));
		assertEquals(1, new StatsStore(app).getStoppedApps());
		Notification shown = shadowOf(notifications).getNotification(0);
		assertNotNull(shown);
		assertEquals("Quiet hours", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		SchedulerTask running = stored();
		assertTrue(running.isActivated());
		// Backdating the stored start by 3,600,000 ms before the end fires means the usage total
		// must grow by at least an hour.
		running.setTimestamp(System.currentTimeMillis() - 3600000L);
		ArrayList<SchedulerTask> list = new ArrayList<SchedulerTask>();
		list.add(running);
		ScheduleStorage.saveTasks(app, list);

		fire(2);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertTrue(telephony.isDataEnabled());
		assertEquals(0, airplaneMode());
		assertNull(shadowOf(notifications).getNotification(0));
		assertFalse(stored().isActivated());
		assertTrue(new StatsStore(app).getSchedulerTime() >= 3600000L);
	}

	@Test
	public void endRestoresOnlyWhatTheStartChanged() {
		// Wi-Fi, Bluetooth and data start off and airplane mode on, the states the first test's
		// start produces, while sync starts on; the end must therefore change sync alone.
		wifi.setWifiEnabled(false);
		bluetooth.disable();
		telephony.setDataEnabled(false);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		ContentResolver.setMasterSyncAutomatically(true);
		storeTask("23468");

		fire(1);
		assertEquals("6", stored().getNotifTag());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		// A second start while the task runs keeps the first one's record.
		fire(1);

		fire(2);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertFalse(telephony.isDataEnabled());
		assertEquals(1, airplaneMode());
	}
}
