/*
 * Drives the scheduler list screen under Robolectric against tasks saved through
 * SchedulerTask.saveTask. It checks what a row shows and which editor intent the add button and a
 * row tap start. It also checks what ticking and unticking a row's box does to the stored task,
 * the notification, the alarms and the usage total. Each test saves its tasks before building the
 * activity, so the rows come from storage. It idles the main looper after each build or click so
 * posted work has run before the asserts, and the LocalClock rule sets the time of day each test
 * runs at.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerEditActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerManagerActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerTask;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.ScheduleStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The scheduler list: rows, the add button, a tap on a row, and a row's enable box. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerManagerActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in a field so tearDown can unregister whichever activity the test built.
	 */
	private SchedulerManagerActivity activity;

	@Rule
	public final LocalClock clock = new LocalClock();

	@After
	public void tearDown() {
		// Takes the test's activity out of EventListener.ActionLogger so it does not stay
		// registered into the next test.
		EventListener.ActionLogger.unregister(activity);
	}

	@Test
	public void listShowsTasksOpensTheEditorAndTheEnableBoxStartsAndEndsATask() {
		// Noon lies inside the 08:00 to 17:00 window on every day, so the task is due, but it is
		// stored not enabled and so is not running when the list opens.
		clock.set(12, 0);
		SchedulerTask task = new SchedulerTask(3);
		task.setName("Office");
		task.setDays("1234567");
		task.setStartHour(8);
		task.setEndHour(17);
		task.setAlarmCodes("7");
		task.setNotifText("At work");
		task.setPending(true);
		SchedulerTask.saveTask(app, task);

		// visible() attaches the window so the list lays out its rows and getChildAt(0) returns
		// the first row.
		activity = Robolectric.buildActivity(SchedulerManagerActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.lvScheduler);
		View row = list.getChildAt(0);
		assertEquals("Office", ((TextView) row.findViewById(R.id.tvSchedulerName)).getText().toString());
		// Times show as zero-padded HH:MM, and the days label lists short names from Monday, each
		// followed by a space.
		assertEquals("08:00 - 17:00", ((TextView) row.findViewById(R.id.tvSchedulerTime)).getText().toString());
		assertEquals("Mo Tu We Th Fr Sa Su ", ((TextView) row.findViewById(R.id.tvWeekdays)).getText().toString());
		TextView running = row.findViewById(R.id.tvRunning);
		assertEquals(View.INVISIBLE, running.getVisibility());

		activity.findViewById(R.id.btnAddScheduler).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchedulerEditActivity.class.getName(), add.getComponent().getClassName());
		// A new task is opened with no id extra, while a row tap passes the stored task's id, 3
		// here.
		assertFalse(add.hasExtra("id"));
		shadowOf(list).performItemClick(0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchedulerEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(3, edit.getIntExtra("id", -1));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		CheckBox enable = row.findViewById(R.id.chkboxActivateScheduler);
		// Ticking the box enables the task and, because noon is inside its window, activates it at
		// once: the running label shows, notification 0 is posted and alarms are scheduled.
		enable.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScheduleStorage.loadTasks(app).get(0).isEnabled());
		assertTrue(ScheduleStorage.loadTasks(app).get(0).isActivated());
		assertEquals(View.VISIBLE, running.getVisibility());
		assertNotNull(shadowOf(notifications).getNotification(0));
		List<Integer> codes = new ArrayList<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each alarm's request code is read through the shadow of its PendingIntent.
			codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		assertTrue(codes.contains(403) && codes.contains(803));

		// Started an hour ago, the task ended from its box adds that hour of usage.
		ArrayList<SchedulerTask> stored = ScheduleStorage.loadTasks(app);
		// Subtracting 3,600,000 ms from the stored start makes the run at least an hour long; the
		// check below uses >= because a few milliseconds more pass before the click.
		stored.get(0).setTimestamp(stored.get(0).getTimestamp() - 3600000L);
		ScheduleStorage.saveTasks(app, stored);
		// Unticking disables and deactivates the task, cancels notification 0 and leaves no
		// scheduled alarms.
		enable.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScheduleStorage.loadTasks(app).get(0).isEnabled());
		assertFalse(ScheduleStorage.loadTasks(app).get(0).isActivated());
		assertTrue(new StatsStore(app).getSchedulerTime() >= 3600000L);
		assertNull(shadowOf(notifications).getNotification(0));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aRowDrawnAfterMidnightStartsTheOvernightTaskOfThePreviousDay() {
		// At 02:00 the 23:00 to 07:00 window opened yesterday is still open; (today + 5) % 7 + 1
		// gives the previous day in the 1 to 7 numbering, wrapping, so today 1 gives 6 % 7 + 1 = 7
		// and today 3 gives 2.
		clock.set(2, 0);
		SchedulerTask task = new SchedulerTask(4);
		task.setDays(String.valueOf((LocalClock.today() + 5) % 7 + 1));
		task.setStartHour(23);
		task.setEndHour(7);
		task.setAlarmCodes("7");
		task.setEnabled(true);
		task.setPending(true);
		SchedulerTask.saveTask(app, task);

		activity = Robolectric.buildActivity(SchedulerManagerActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the list was built here, so drawing the rows is what activated this enabled task
		// whose window began the day before.
		assertTrue(ScheduleStorage.loadTasks(app).get(0).isActivated());
	}

	@Test
	public void untickingARowThatItsAlarmStartedWhileTheListWasOpenEndsTheTask() {
		// At 07:00 the 08:00 start is still ahead, so the list opens with the task enabled but not
		// running.
		clock.set(7, 0);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Wi-Fi starts off and Bluetooth on; the end must turn Bluetooth back on and leave Wi-Fi
		// off, restoring only what the start changed.
		wifi.setWifiEnabled(false);
		bluetooth.enable();
		SchedulerTask task = new SchedulerTask(6);
		task.setDays("1234567");
		task.setStartHour(8);
		task.setEndHour(17);
		task.setAlarmCodes("38");
		task.setNotifTag("3"); // an earlier run's record
		task.setEnabled(true);
		task.setPending(true);
		SchedulerTask.saveTask(app, task);
		activity = Robolectric.buildActivity(SchedulerManagerActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The box is taken from the row drawn now and reused after the start below, which happens
		// while the list stays open.
		CheckBox enable = ((ListView) activity.findViewById(R.id.lvScheduler)).getChildAt(0).findViewById(R.id.chkboxActivateScheduler);

		clock.set(8, 0);
		// Starts the task as its start alarm would at 08:00; the stored task becomes activated and
		// Bluetooth goes off.
		SchedulerTask.sendStartCommand(app, task);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScheduleStorage.loadTasks(app).get(0).isActivated());
		assertFalse(bluetooth.isEnabled());
		clock.set(8, 30);
		// Unticking at 08:30 must end the run recorded by that later start, even though the row
		// was drawn before it, so Bluetooth comes back on.
		enable.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScheduleStorage.loadTasks(app).get(0).isActivated());
		assertTrue(bluetooth.isEnabled());
		assertFalse(wifi.isWifiEnabled());
	}
}
