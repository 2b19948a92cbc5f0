package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.notification.NotificationHelper;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.ConnectivityToggles;
import com.calmevio.droidmaster.utils.ScheduleStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Alarm receiver. Extras: "id" picks the task, "command" 1 starts it and 2 ends it, and a "do now"
 * key marks an immediate run. An unknown id cancels alarms for that id.
 */
public class SchedulerReceiver extends BroadcastReceiver {

	private String scheduleCommands;
	private SchedulerTask schedule;
	private Context context;
	private int scheduleId=0;

	// Restores the states that were changed when the schedule started
	private void endSchedule() 
	{
		if(this.schedule != null)
		{
			// The tag holds what startSchedule appended; each digit found reverses one change, e.g.
			// "86" turns bluetooth and auto sync back on.
			this.scheduleCommands = this.schedule.getNotifTag();
			if(this.scheduleCommands.contains(String.valueOf(2))) {
				ConnectivityToggles.setAirplaneMode(this.context, 0);
			}
			if(this.scheduleCommands.contains(String.valueOf(3))) {
				ConnectivityToggles.setWifiEnabled(this.context, true);
			}
			if(this.scheduleCommands.contains(String.valueOf(4))) {
				ConnectivityToggles.setMobileDataEnabled(this.context, true);
			}
			if(this.scheduleCommands.contains(String.valueOf(6))) {
				ConnectivityToggles.setAutoSyncEnabled(true);
			}
			
			if(this.scheduleCommands.contains(String.valueOf(8))) {
				this.scheduleCommands += 8;
				ConnectivityToggles.setBluetoothEnabled(true);
			}

			final StatsStore store = new StatsStore(context);

			long elapsedMillis = 0;
			// A timestamp of 0 means no start was recorded and nothing is added. Otherwise the
			// added value is the elapsed milliseconds since the start.
			if (this.schedule.getTimestamp() != 0){
				elapsedMillis = System.currentTimeMillis()
						- this.schedule.getTimestamp();
			}
			store.setSchedulerTime(store.getSchedulerTime() + elapsedMillis);
			store.save(true);

			// Clearing activated and the timestamp before saving makes a repeated end alarm do
			// nothing, since command 2 requires isActivated.
			this.schedule.setActivated(false);
			this.schedule.setTimestamp(0);

			SchedulerTask.saveTask(context, this.schedule);

			// Id 0 matches the notification shown in startSchedule.
			if(schedule.getAlarmCodes().contains(String.valueOf(7))) {
				NotificationHelper.cancelNotification(context, 0);
			}
		}
	}

	/**
	 * True only when today's Calendar.DAY_OF_WEEK digit (1 Sunday to 7 Saturday) appears in the
	 * task's days string. With no task it cancels alarms for the stored id and returns false.
	 */
	private boolean isScheduledToday() 
	{
		if(this.schedule == null)
		{
			this.schedule = new SchedulerTask(this.scheduleId);
			SchedulerTask.cancelAlarms(this.context, this.schedule);
		} 
		else
		{
			final String days = this.schedule.getDays();
			final Calendar calendar = Calendar.getInstance();
			final Date now = new Date();
			calendar.setTime(now);
			if (days.contains(("" + calendar.get(Calendar.DAY_OF_WEEK)))) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * False only when the task's start hour is later than the current hour; with no task it
	 * returns true.
	 */
	private boolean isHourAllowed()
	{
		if(this.schedule != null)
		{
			final Calendar calendar = Calendar.getInstance();
			final Date now = new Date();
			calendar.setTime(now);
			final int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
			final int startHour = this.schedule.getStartHour();
			if (startHour > thisHour) 
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A partial wake lock keeps the CPU running while toggles and storage work; it is released
		// at the end of onReceive.
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire();

		this.context = context;
		if (intent.getExtras() != null)
		{
			final Bundle data = intent.getExtras();
			// A missing "id" reads as 0.
			this.scheduleId = data.getInt("id");
			final boolean scheduledNow = data.containsKey("do now");

			final ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(context);
			for (final SchedulerTask item : tasks) 
			{
				if (item.getId() == this.scheduleId) 
				{
					this.schedule = item;
				}
			}

			// A start runs only for enabled tasks that are not running yet, so a repeated start keeps
			// the first one's tag and start time. Both branches below start the schedule whenever today
			// is a scheduled day; an immediate run also does while the task should be running, such
			// as after midnight for an overnight task of the previous day.
			if((this.schedule != null) && (data.getInt("command") == 1) && this.schedule.isEnabled() && !this.schedule.isActivated())
			{
				if (scheduledNow || !isHourAllowed()) 
				{
					if (scheduledNow && SchedulerTask.isActiveNow(this.context, this.schedule) || isScheduledToday())
					{
						startSchedule();
					}
				}
				else if (isScheduledToday())
				{
					startSchedule();
				}
			} 
			else if (this.schedule != null && data.getInt("command") == 2 && this.schedule.isActivated())
			{
				endSchedule();
			}
			else if(this.schedule == null)
			{
				this.schedule = new SchedulerTask(this.scheduleId);
				SchedulerTask.cancelAlarms(this.context, this.schedule);
			}
		}
		wakeLock.release();
	}

	// Each digit of the alarm codes selects one action; the changed states are kept in the notification tag
	 public void startSchedule() {

		// Reset so the tag lists only this run's changes. Bluetooth and auto sync are recorded
		// only if they were on, so ending never turns on what was already off.
		scheduleCommands = "";
		final String alarmCodes = schedule.getAlarmCodes();
		
		if (alarmCodes.contains(String.valueOf(3))) {
			this.scheduleCommands += ConnectivityToggles.setWifiEnabled(context, false);
		}
		if (alarmCodes.contains(String.valueOf(4))) {
			this.scheduleCommands += ConnectivityToggles.setMobileDataEnabled(context, false);
		}

		if (alarmCodes.contains(String.valueOf(8))&& ConnectivityToggles.isBluetoothEnabled()) {
			this.scheduleCommands += 8;
			ConnectivityToggles.setBluetoothEnabled(false);
		}
		if (alarmCodes.contains(String.valueOf(6))&& ConnectivityToggles.isAutoSyncEnabled()) {
			this.scheduleCommands += 6;
			ConnectivityToggles.setAutoSyncEnabled(false);
		}
		if (alarmCodes.contains(String.valueOf(2))) {
			this.scheduleCommands += ConnectivityToggles.setAirplaneMode(this.context, 1);
		}
		if (alarmCodes.contains(String.valueOf(1)))
		{
			final ArrayList<String> apps = AppActions.endRunningApps(
					this.context, true, null);
			// Each closed app's count is incremented and saved, and the stopped-apps stat grows by
			// the number of apps closed.
			final HashMap<String, Integer> stoppedApps = AppLists.loadStoppedApps(context);
			AppLists.countAll(stoppedApps, apps);
			AppLists.saveStoppedApps(stoppedApps, this.context);

			final StatsStore store = new StatsStore(context);
			store.setStoppedApps(store.getStoppedApps() + apps.size());
			store.save(true);
		}
		schedule.setNotifTag(this.scheduleCommands);
		schedule.setActivated(true);
		
		// endSchedule uses this start time to add usage time.
		schedule.setTimestamp(System.currentTimeMillis());
		SchedulerTask.saveTask(context, schedule);

		Log.d("&&&", "schedulerfallback=" + scheduleCommands);
		if(schedule.getAlarmCodes().contains(String.valueOf(7))) {
			NotificationHelper.showNotification(context, 0, schedule.getNotifText());
		}
	}
}
