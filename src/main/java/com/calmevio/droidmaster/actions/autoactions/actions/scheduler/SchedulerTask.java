package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.ScheduleStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a Scheduler task. Provides various methods for creating, scheduling and saving tasks.
 *
 */
public class SchedulerTask implements Serializable {
	
	private String name; 							//The name to display the task under in the task list.
	/**
	 * Stored tasks are matched by this ID, and PendingIntent request codes are derived from it.
	 */
	private int id;
    /**
     * One digit per day, using Calendar day numbers from 1 = Sunday and 2 = Monday up to 7 =
     * Saturday. For example, "71" means Saturday and Sunday.
     */
    private String days; 							//The days on which the task is active.
	private String notifTag = ""; 					//The tag that allows a notification to be reused between events.
	private String alarmCodes = ""; 				//The alarm codes of the task.
	private String notifText; 						//Optional text in the notification.
	private long timestamp; 						//The timestamp of the task.
	private int startHour; 							//The hour (0-23) at which the task is supposed to start.
	private int startMinute; 						//The minute (0-59) at which the task is supposed to start.
	private int endHour; 							//The hour (0-23) at which the task is supposed to end.
	private int endMinute; 							//The minute (0-59) at which the task is supposed to end.
	private boolean enabled; 						//Whether the user activated the task or not. 
	private boolean silent; 						//The silent flag of the task.
	/**
	 * saveTask clears this when it appends the task.
	 */
	private boolean pending = false; 				//Whether the task is new and not yet in storage.
	private boolean activated; 						//Whether the task is currently running.
	
	/**
	 * Constructs a SchedulerTask with a given, unique ID.
	 * @param id The unique ID to assign to this SchedulerTask.
	 */
	public SchedulerTask(int id){
		setId(id);
	}
	
	/**
	 * Cancels all alarms associated with a certain task.
	 * @param context		The context from which the alarm is accessed.
	 * @param task			The task that the alarm has been scheduled for.
	 */
	public static void cancelAlarms(Context context, SchedulerTask task){
        // The start request code is ID + 400 and the end request code is ID + 800, as in
        // scheduleAlarms, so ID 3 gives 403 and 803. cancel only removes an alarm whose
        // PendingIntent has the same request code and intent target. Extras are not compared, so
        // an intent without extras is enough.
        int startRequestCode = task.getId() + 5 * 80;
		Intent startIntent = new Intent(context, SchedulerReceiver.class);
		PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, startRequestCode,
				startIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		manager.cancel(pendingStartIntent);
		int endRequestCode = task.getId() + 10 * 80;
    	Intent endIntent = new Intent(context, SchedulerReceiver.class);	
		PendingIntent pendingEndIntent = PendingIntent.getBroadcast(context, endRequestCode,
				endIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		manager.cancel(pendingEndIntent);
    }
	
	/**
	 * Restores the notification tag, the start time (timestamp) and the running state from the
	 * task with the same ID in storage.
	 * @param context			The context from which the task storage is retrieved.
	 * @param task				The task which needs its fields restored.
	 */
	public static void restoreNotifTag(Context context, SchedulerTask task){
		// The receiver alone sets these when it starts or ends the task, so a copy loaded before
		// that takes the stored ones.
		ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(context);
		for(SchedulerTask oldTask: tasks){
			if(oldTask.getId() == task.getId()){
				task.setNotifTag(oldTask.getNotifTag());
				task.setTimestamp(oldTask.getTimestamp());
				task.setActivated(oldTask.isActivated());
			}
		}
	}

	/**
	 * Ensures that a number in a String is at least two digits long.
	 * @param num The number to turn into a 2 digit String.
	 * @return A number that is 2 digits long.
	 */
	public static String padTwoDigits(int num){
		// For example, 7 gives "07" and 12 gives "12".
		if(num < 10){
			return "0" + num;
		} else {
			return num + "";
		}
	}

	/**
	 * Sends a "end now" command to the receiver that usually handles the repeating end alarms.
	 * Should be called whenever a user has disabled a task that is currently running.
	 * @param context				The context from which the command should be sent. 
	 * @param task					The SchedulerTask object for which the "end" command is to be sent.
	 */
	public static void sendEndCommand(Context context, SchedulerTask task){
		//Send the end command right away
		Intent endIntent = new Intent(context, SchedulerReceiver.class);
		Bundle extras = new Bundle();
		extras.putBoolean("do now", true);
		extras.putInt("id", task.getId());
		// Command 2 is the end command and 1 the start command. Request code ID + 80 keeps this
		// one-off command apart from the daily end alarm (ID + 800).
		extras.putInt("command", 2);
		endIntent.putExtras(extras);
		int id;
		id = task.getId() + 10 * 8;
		PendingIntent pendingEndIntent = PendingIntent.getBroadcast(context, id,
				endIntent, Intent.FLAG_ACTIVITY_NEW_TASK);		
		
		// If the PendingIntent was cancelled, the command is not delivered and the exception is
		// only logged.
		try {
			pendingEndIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the given task to storage. A pending task is appended as a new entry, otherwise the stored task with the same ID is replaced in its place.
	 * @param context 		The context from which the SchedulerTask instance is accessed.
	 * @param thisTask 		The SchedulerTask object to save.
	 */
	@SuppressWarnings("unchecked")
	public static void saveTask(Context context, SchedulerTask thisTask){
		ArrayList<SchedulerTask> list = ScheduleStorage.loadTasks(context);
		// A non-pending task with no stored entry of the same ID is not saved at all.
		if(!thisTask.isPending()){
			// The loop runs over a copy so the list itself can be changed inside it.
			for(SchedulerTask task: (ArrayList<SchedulerTask>) list.clone()){
				if(task.getId() == thisTask.getId()){
					//If there already is a list entry with this task's ID,
					//that task is removed and the new one is inserted at its position.
					int position = list.indexOf(task);
					// The new task is inserted first, which moves the old entry from position p to
					// p + 1. remove(task) then drops the old entry by identity, since equals is
					// not overridden, so the new task keeps position p.
					list.add(position, thisTask);
					list.remove(task);
					break;
				}
			}
		} else {
			// The flag is cleared on the caller's object, so later saves of it replace the stored
			// entry instead of appending.
			thisTask.setPending(false);
			list.add(thisTask);
		}
		ScheduleStorage.saveTasks(context, list);
	}
	
	/**
	 * Applies a preset to the current SchedulerTask.
	 * @param context 		The context from which the preset is accessed.
	 * @param task			The task to which a preset should be applied.
	 * @param preset 		The preset that's to be inserted where, 0 = Night, 1 = Weekend, 2 = Work, 3 = Home.
	 * @return 				A SchedulerTask with the changes from the preset applied to it.
	 */
	public static SchedulerTask applyPreset(Context context, SchedulerTask task, int preset){
		// The given task is changed in place and returned. An unknown preset leaves it unchanged.
		switch(preset){
			case 0:
				task.setName(context.getString(R.string.scheduler_name_night));
				task.setNotifText(context.getString(R.string.scheduler_notif_night));
				// Night runs from 23:00 to 07:00 and crosses midnight, which the second branch of
				// isActiveNow handles. "1234567" is every day.
				task.setStartHour(23);
				task.setStartMinute(0);
				task.setEndHour(7);
				task.setEndMinute(0);
				task.setDays("1234567");
				task.setEnabled(true);
				task.setSilent(true);
				task.setAlarmCodes("12345678");
				break;
			case 1:
				task.setName(context.getString(R.string.scheduler_name_weekend));
				task.setNotifText(context.getString(R.string.scheduler_notif_weekend));
				task.setStartHour(0);
				task.setStartMinute(0);
				task.setEndHour(23);
				// The end minute is exclusive in isActiveNow, so 23:59 is the latest possible end.
				// "71" is Saturday and Sunday.
				task.setEndMinute(59);
				task.setDays("71");
				task.setEnabled(true);
				task.setSilent(true);
				task.setAlarmCodes("13467");
				break;
			case 2:
				task.setName(context.getString(R.string.scheduler_name_work));
				task.setNotifText(context.getString(R.string.scheduler_notif_work));
				task.setStartHour(8);
				task.setStartMinute(0);
				task.setEndHour(17);
				task.setEndMinute(0);
				// "23456" is Monday to Friday.
				task.setDays("23456");
				task.setEnabled(true);
				task.setSilent(true);
				task.setAlarmCodes("14567");
				break;
			case 3:
				task.setName(context.getString(R.string.scheduler_name_home));
				task.setNotifText(context.getString(R.string.scheduler_notif_home));
				task.setStartHour(17);
				task.setStartMinute(0);
				task.setEndHour(23);
				task.setEndMinute(0);
				task.setDays("23456");
				task.setEnabled(true);
				task.setSilent(true);
				task.setAlarmCodes("14567");
				break;
		}
		return task;
	}

	/**
	 * Compares the current time with the provided hours and minutes to check whether the task should be running.
	 * @param context		The context from where the task is retrieved.
	 * @param task 			The task that should be verified for whether it should be running.
	 * @return Whether the task should running at this point in time.
	 */
	public static boolean isActiveNow(Context context, SchedulerTask task){
		boolean isActiveNow = true;
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		calendar.setTime(now);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 24-Hour support
		int currentMinute = calendar.get(Calendar.MINUTE);
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Times are counted in minutes since midnight: 08:30 gives 510 and 23:00 gives 1380.
		long currentTimeSum = 60 * currentHour + currentMinute;
		long currentStartTimeSum = 60 * task.getStartHour() + task.getStartMinute();
		long currentEndTimeSum = 60 * task.getEndHour() + task.getEndMinute();
		// If the task starts and ends on the same day, it is only active on a listed day..
		// ..within the time frame.
		if(task.getStartHour() <= task.getEndHour()){
			// The days string must not be null here. Start is inclusive and end exclusive, so
			// 08:00 to 17:00 is active from minute 480 through 1019. Only hours are compared, so
			// equal start and end hours also take this branch.
			if(!(task.getDays().contains(currentDay + ""))
					|| !(currentTimeSum >= currentStartTimeSum)
					|| !(currentTimeSum < currentEndTimeSum)){
				isActiveNow = false;
			}
		}
		// If it spans over the next day, it should be active if the current day is OR the day..
		// ..before was contained in the days string and the current time is within the range.
		if(task.getStartHour() > task.getEndHour()){
			// Calendar.SUNDAY = 1
			if(!(currentStartTimeSum <= currentTimeSum && (task.getDays().contains(currentDay + "")))){
				// Before midnight the current day must be listed, and after midnight the previous
				// day must be. (currentDay + 5) % 7 + 1 gives the previous day: Sunday (1) gives 7
				// (Saturday), and Monday (2) gives 1 (Sunday).
				if(!(currentTimeSum < currentEndTimeSum
						&& task.getDays().contains((((currentDay + 5) % 7) + 1) + ""))){
					isActiveNow = false;
				}
			}
		}
		return isActiveNow;
	}
	
	/**
	 * Sets alarms that start and end the task at the specified times.
	 * @param context		The context from which the alarm should be set. 
	 * @param task			The SchedulerTask object for which the "start" and "end" alarms are to be set respectively.
	 */
	public static void scheduleAlarms(Context context, SchedulerTask task) {
		// Both alarms repeat every 24 hours from the next start and end times and wake the device.
		// A time that has passed today is set for the next day, as a past alarm fires at once.
		// The days string is not applied here.
		int startHour = task.getStartHour();
		int startMinute = task.getStartMinute();
		int endHour = task.getEndHour();
		int endMinute = task.getEndMinute();
		
		//Set a repeating alarm so it starts at the starting time as specified in the task
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMinute);
		calendar.set(Calendar.SECOND, 0);
		if(calendar.getTime().before(new Date())){
			calendar.add(Calendar.DATE, 1);
		}
		Intent startIntent = new Intent(context, SchedulerReceiver.class);
		Bundle extras = new Bundle();
		extras.putInt("id", task.getId());
		extras.putInt("command", 1);
		extras.putBoolean("do now", true);
		startIntent.putExtras(extras);
		// The start request code is ID + 400, so ID 3 gives 403.
		int id = task.getId() + 5 * 80;
		PendingIntent startPending = PendingIntent.getBroadcast(context, id, startIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Registering a PendingIntent that matches an existing alarm replaces that alarm, so
		// calling this again does not add a second one.
		manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, startPending);
		
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, endHour);
		calendar.set(Calendar.MINUTE, endMinute);
		calendar.set(Calendar.SECOND, 0);
		
		//Set a repeating alarm so it ends at the ending time as specified in the task
		Intent endIntent = new Intent(context, SchedulerReceiver.class);
		extras = new Bundle();
		extras.putInt("id", task.getId());
		extras.putInt("command", 2);
		endIntent.putExtras(extras);
		id = task.getId() + 10 * 80;
		PendingIntent pendingEndIntent = PendingIntent.getBroadcast(context, id, endIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, endHour);
		calendar.set(Calendar.MINUTE, endMinute);
		calendar.set(Calendar.SECOND, 0);
		if(calendar.getTime().before(new Date())){
			calendar.add(Calendar.DATE, 1);
		}
		manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pendingEndIntent);
	}

	/**
	 * Sends a "start now" command to the receiver that usually handles the repeating start alarms.
	 * Should be called whenever a user has enabled a task during its actual run time.
	 * @param context				The context from which the command should be sent. 
	 * @param task					The SchedulerTask object for which the "start" command is to be sent.
	 */
	public static void sendStartCommand(Context context, SchedulerTask task){
		//Send the start command right away
		Intent startIntent = new Intent(context, SchedulerReceiver.class);
		Bundle extras = new Bundle();
		extras.putBoolean("do now", true);
		extras.putInt("id", task.getId());
		extras.putInt("command", 1);
		startIntent.putExtras(extras);
		// The start request code is ID + 40, apart from the daily start alarm (ID + 400).
		int id = task.getId() + 5 * 8;
		PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, id,
				startIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			pendingStartIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return The hour (0-23) at which the task is supposed to start.
	 */
	public int getStartHour() {
		return startHour;
	}

	/**
	 * @return The minute (0-59) at which the task is supposed to start.
	 */
	public int getStartMinute() {
		return startMinute;
	}

	/**
	 * @return The unique ID of the task.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return The name of the task.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The predefined text in the notification.
	 */
	public String getNotifText() {
		return notifText;
	}

	/**
	 * @return The tag that allows a notification to be reused between events.
	 */
	public String getNotifTag() {
		return notifTag;
	}

	/**
	 * @return The alarm codes of the task.
	 */
	public String getAlarmCodes() {
		return alarmCodes;
	}

	/**
	 * @return The timestamp of the task.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return The hour (0-23) at which the task is supposed to end.
	 */
	public int getEndHour() {
		return endHour;
	}

	/**
	 * @return The minute (0-59) at which the task is supposed to end.
	 */
	public int getEndMinute() {
		return endMinute;
	}

	/**
	 * @return The days on which the task is active.
	 */
	public String getDays() {
		return days;
	}

	/**
	 * Returns the short localized names of the days on which the task is active, for display.
	 * @param context The context used to obtain localized day names for display.
	 * @return The abbreviated day names, each followed by a space. 
	 */
	public CharSequence getDaysLabel(Context context) {
		// days and each day-name string must be non-null, and each name must be at least two
		// characters long. Output order follows the checks, from Monday to Sunday, whatever the
		// digit order in days.
		String label = "";
		if(days.contains(Calendar.MONDAY + "")){
			label = label + context.getString(R.string.monday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.TUESDAY + "")){
			label = label + context.getString(R.string.tuesday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.WEDNESDAY + "")){
			label = label + context.getString(R.string.wednesday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.THURSDAY + "")){
			label = label + context.getString(R.string.thursday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.FRIDAY + "")){
			label = label + context.getString(R.string.friday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.SATURDAY + "")){
			label = label + context.getString(R.string.saturday).substring(0, 2) + " ";
		}
		if(days.contains(Calendar.SUNDAY + "")){
			label = label + context.getString(R.string.sunday).substring(0, 2) + " ";
		}
		return label;
	}
	
	/**
	 * @return Whether the user activated the task or not.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return Whether the task is new and not yet in storage.
	 */
	public boolean isPending() {
		return pending;
	}

	/**
	 * @return Whether the task is currently running.
	 */
	public boolean isActivated() {
		return activated;
	}

	/**
	 * @param enabled Whether the user activated the task or not.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param startHour The hour (0-23) at which the task is supposed to start.
	 */
	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	/**
	 * @param startMinute The minute (0-59) at which the task is supposed to start.
	 */
	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	/**
	 * @param id The unique ID of the task.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param pending Whether the task is new and not yet in storage.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * @param name The name of the task.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param silent The silent flag of the task.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * @param notifText The predefined text in the notification.
	 */
	public void setNotifText(String notifText) {
		this.notifText = notifText;
	}

	/**
	 * @param activated Whether the task is currently running.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	/**
	 * @param notifTag The tag that allows a notification to be reused between events.
	 */
	public void setNotifTag(String notifTag) {
		this.notifTag = notifTag;
	}

	/**
	 * @param alarmCodes The alarm codes of the task.
	 */
	public void setAlarmCodes(String alarmCodes) {
		this.alarmCodes = alarmCodes;
	}

	/**
	 * @param timestamp The timestamp of the task.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param endHour The hour (0-23) at which the task is supposed to end.
	 */
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	/**
	 * @param endMinute The minute (0-59) at which the task is supposed to end.
	 */
	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	/**
	 * @param days The days on which the task is active.
	 */
	public void setDays(String days) {
		this.days = days;
	}
}
