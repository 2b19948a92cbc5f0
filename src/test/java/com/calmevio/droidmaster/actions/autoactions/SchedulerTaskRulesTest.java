/*
 * Checks SchedulerTask.isActiveNow, scheduleAlarms and the days label, with the LocalClock rule
 * fixing the current time. A helper builds a task from a days string and a start and end time.
 * Days are digits 1 to 7, and the label test shows 1 is Sunday and 7 Saturday.
 */
package com.calmevio.droidmaster.actions.autoactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The day and time-window rules that decide whether a task runs now. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTaskRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Task id 1 with nothing else set, so only the days and the window decide the result.
	 */
	private boolean activeNow(String days, int startHour, int startMinute, int endHour, int endMinute) {
		SchedulerTask task = new SchedulerTask(1);
		task.setDays(days);
		task.setStartHour(startHour);
		task.setStartMinute(startMinute);
		task.setEndHour(endHour);
		task.setEndMinute(endMinute);
		return SchedulerTask.isActiveNow(app, task);
	}

	@Rule
	public final LocalClock clock = new LocalClock();

	@Test
	public void sameDayWindowNeedsTodayAndStartInclusiveEndExclusive() {
		// At 10:30 a window starting at 10:30 counts, one ending at 10:30 does not, and one
		// starting at 11:00 has not begun.
		clock.set(10, 30);
		String today = String.valueOf(LocalClock.today());
		assertTrue(activeNow(today, 8, 0, 17, 0));
		assertFalse(activeNow(LocalClock.allBut(LocalClock.today()), 8, 0, 17, 0));
		assertTrue(activeNow(today, 10, 30, 12, 0));
		assertFalse(activeNow(today, 8, 0, 10, 30));
		assertFalse(activeNow(today, 11, 0, 17, 0));
	}

	@Test
	public void overnightWindowCountsAfterMidnightForThePreviousDay() {
		clock.set(2, 0);
		int today = LocalClock.today();
		// (today + 5) % 7 + 1 is the previous day, wrapping: today 1 gives 7, today 2 gives 1.
		String yesterday = String.valueOf((today + 5) % 7 + 1);
		// At 02:00 an overnight window belongs to the day it began, so yesterday's digit matches
		// and today's does not.
		assertTrue(activeNow(yesterday, 23, 0, 7, 0));
		assertFalse(activeNow(String.valueOf(today), 23, 0, 7, 0));

		// At 23:30 the same window has just begun today, so now only today's digit matches.
		clock.set(23, 30);
		today = LocalClock.today();
		yesterday = String.valueOf((today + 5) % 7 + 1);
		assertTrue(activeNow(String.valueOf(today), 23, 0, 7, 0));
		assertFalse(activeNow(yesterday, 23, 0, 7, 0));
	}

	@Test
	public void alarmsForTimesPassedTodayAreSetForTheNextDay() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		SchedulerTask task = new SchedulerTask(1);
		task.setStartHour(13);
		task.setEndHour(14);
		// At 15:00 both times have passed; at 13:30 only the start has.
		for (int[] time : new int[][] {{15, 0}, {13, 30}}) {
			clock.set(time[0], time[1]);
			SchedulerTask.scheduleAlarms(app, task);
			long now = System.currentTimeMillis();
			// Still two alarms after the second call, so scheduling again replaces the task's
			// alarms instead of adding two more.
			assertEquals(2, alarms.getScheduledAlarms().size());
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// Each trigger must lie after now and at most a day ahead, so a time already
				// passed today is set for the same time tomorrow.
				assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Test
	public void daysLabelListsShortNamesFromMonday() {
		SchedulerTask task = new SchedulerTask(1);
		// The label follows Monday-first order whatever the digit order, so "642" gives Mo We Fr.
		task.setDays("71");
		assertEquals("Sa Su ", task.getDaysLabel(app).toString());
		task.setDays("642");
		assertEquals("Mo We Fr ", task.getDaysLabel(app).toString());
	}
}
