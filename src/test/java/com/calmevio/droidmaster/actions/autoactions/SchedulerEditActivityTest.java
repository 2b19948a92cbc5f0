/*
 * Drives SchedulerEditActivity against ScheduleStorage. A new editor starts from a default task,
 * and its create button saves the edited copy and finishes. An editor opened with an id edits that
 * task in place and saves when back is pressed. Tasks are reloaded from storage after each
 * activity is destroyed, so the tests pin what was written, including that a destroyed editor
 * writes nothing more. The last part checks that deleting a running task first undoes what it
 * switched off and cancels its alarms.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerEditActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerTask;
import com.calmevio.droidmaster.utils.ScheduleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The task editor: its two pages, create, the whitelist button and delete. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerEditActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private ActivityController<SchedulerEditActivity> open(Intent intent) {
		// Sets up the editor, makes it visible, then idles the main looper so posted view work has
		// run before the test touches the pager or fields.
		ActivityController<SchedulerEditActivity> controller = Robolectric.buildActivity(SchedulerEditActivity.class, intent).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void createSavesTheEditedTaskOnceAndAFinishedEditorTakesNoMoreEvents() {
		ActivityController<SchedulerEditActivity> first = open(new Intent(app, SchedulerEditActivity.class));
		SchedulerEditActivity editor = first.get();
		// A new editor opens with a default task named Night; the other defaults show up in the
		// saved task below as 23 to 7 on all seven days.
		assertEquals("Night", ((EditText) editor.findViewById(R.id.edName)).getText().toString());
		((EditText) editor.findViewById(R.id.edName)).setText("Sleep");
		((CheckBox) editor.findViewById(R.id.chkboxActivateScheduler)).setChecked(false);
		((CheckBox) editor.findViewById(R.id.chkboxWiFi)).setChecked(false);

		editor.findViewById(R.id.btnManageWhitelistScheduler).performClick();
		Intent whitelist = shadowOf(editor).getNextStartedActivity();
		assertEquals("com.calmevio.droidmaster.actions.appmanager.AppManagerActivity", whitelist.getComponent().getClassName());
		assertTrue(whitelist.getBooleanExtra("whitelist", false));

		// Create saves the task and finishes the editor.
		editor.findViewById(R.id.btnCreateSchedulerTask).performClick();
		assertTrue(editor.isFinishing());
		first.pause().stop().destroy();
		ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(app);
		assertEquals(1, tasks.size());
		SchedulerTask saved = tasks.get(0);
		assertEquals("Sleep", saved.getName());
		assertEquals(23, saved.getStartHour());
		assertEquals(7, saved.getEndHour());
		// Days and alarm codes are stored as digit strings and compared exactly, so their order
		// matters as well as their content.
		assertEquals("2345671", saved.getDays());
		assertEquals("18467", saved.getAlarmCodes());
		assertFalse(saved.isEnabled());

		ActivityController<SchedulerEditActivity> next = open(new Intent(app, SchedulerEditActivity.class));
		SchedulerEditActivity second = next.get();
		((EditText) second.findViewById(R.id.edName)).setText("Later");
		second.findViewById(R.id.btnCreateSchedulerTask).performClick();
		next.pause().stop().destroy();
		tasks = ScheduleStorage.loadTasks(app);
		// Exactly two tasks means the destroyed first editor did not save again; the new task is
		// added after the first and keeps the default enabled state.
		assertEquals(2, tasks.size());
		assertEquals("Sleep", tasks.get(0).getName());
		assertEquals("Later", tasks.get(1).getName());
		assertTrue(tasks.get(1).isEnabled());
	}

	@Test
	public void editorPagesThroughAnEditLeavingSavesInPlaceAndDeleteCancelsTheAlarms() {
		// Task id 2 is saved and its alarms are scheduled first, so the editor has a stored task
		// to load and delete has alarms to cancel.
		SchedulerTask task = new SchedulerTask(2);
		task.setName("Home");
		task.setDays("23456");
		task.setEnabled(true);
		task.setPending(true);
		SchedulerTask.saveTask(app, task);
		SchedulerTask.scheduleAlarms(app, task);
		Intent edit = new Intent(app, SchedulerEditActivity.class).putExtra("id", 2);

		ActivityController<SchedulerEditActivity> controller = open(edit);
		SchedulerEditActivity editor = controller.get();
		ViewPager pager = editor.findViewById(R.id.viewPagerSchedulerHolder);
		assertEquals("Home", ((EditText) editor.findViewById(R.id.edName)).getText().toString());
		// In edit mode the create button is hidden, and leaving with back is what saves.
		assertEquals(View.GONE, editor.findViewById(R.id.btnCreateSchedulerTask).getVisibility());
		// The two arrows page the ViewPager right to page 1 and back to page 0.
		editor.findViewById(R.id.viewPagerArro).performClick();
		assertEquals(1, pager.getCurrentItem());
		((CheckBox) editor.findViewById(R.id.chkboxBluetooth)).setChecked(true);
		editor.findViewById(R.id.viewPagerArroToLeft).performClick();
		assertEquals(0, pager.getCurrentItem());
		((EditText) editor.findViewById(R.id.edName)).setText("Evening");
		editor.onBackPressed();
		controller.pause().stop().destroy();
		ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(app);
		// There is still one task, because back saved over id 2 instead of adding a task; it has
		// the new name, and its codes are now 8.
		assertEquals(1, tasks.size());
		assertEquals("Evening", tasks.get(0).getName());
		assertEquals("8", tasks.get(0).getAlarmCodes());

		// Deleted while it runs, the task is ended first, so what it switched off comes back on.
		tasks.get(0).setActivated(true);
		tasks.get(0).setNotifTag("8");
		ScheduleStorage.saveTasks(app, tasks);
		// Bluetooth is switched off so that ending the task on delete can be seen to turn it back
		// on.
		BluetoothAdapter.getDefaultAdapter().disable();
		controller = open(edit);
		editor = controller.get();
		editor.findViewById(R.id.btnDeleteSchedulerTask).performClick();
		assertTrue(editor.isFinishing());
		controller.pause().stop().destroy();
		// Idles again so work posted while the editor finished has run before Bluetooth and
		// storage are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ScheduleStorage.loadTasks(app).isEmpty());
		// No alarms remain: every alarm scheduled for the task at the start has been cancelled.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
