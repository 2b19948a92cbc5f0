/*
 * Shows each stored scheduler task as a list row with its name, time range, days, running
 * indicator and enable checkbox. Whenever a row is built, and again when its checkbox changes,
 * syncTaskState compares the task's enabled and activated flags with isActiveNow and sends start
 * or end commands to bring them into line. A checkbox change saves the task after restoring the
 * fields the receiver keeps in storage. It then re-arms alarms for every enabled task in the list
 * and cancels them for every disabled one.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calmevio.droidmaster.R;

import java.util.ArrayList;

public class SchedulerListAdapter extends BaseAdapter {
	Context context;
	ArrayList<SchedulerTask> tasks;
	public SchedulerListAdapter(Context context, ArrayList<SchedulerTask> tasks) {
		this.context = context;
		this.tasks = tasks;
	}
	
	/**
	 * Ends a task that is running while disabled or outside its time frame, and starts one that is
	 * enabled, idle and inside its frame. For example, enabled, not activated and isActiveNow true
	 * sets activated, sends the start command, shows the indicator and returns true. It returns
	 * false when nothing changed.
	 */
	private boolean syncTaskState(SchedulerTask task, TextView runningIndicator){
    	// Check if the task has been disabled while it was running
    	if((!task.isEnabled() && task.isActivated()) || (task.isEnabled() && task.isActivated() && !SchedulerTask.isActiveNow(context, task))){
    		task.setActivated(false);
    		SchedulerTask.sendEndCommand(context, task);
    		runningIndicator.setVisibility(View.INVISIBLE);
    		return true;
    	} else if(task.isEnabled() && !task.isActivated() && SchedulerTask.isActiveNow(context, task)){
    		task.setActivated(true);
    		SchedulerTask.sendStartCommand(context, task);
    		runningIndicator.setVisibility(View.VISIBLE);
    		return true;
    	}
    	return false;
    }
	
	/**
	 * Covers every task held by this adapter, not only the one whose checkbox changed.
	 */
	private void rescheduleAll(){
		for(SchedulerTask task: tasks){
			if(task.isEnabled()){
				SchedulerTask.scheduleAlarms(context, task);
			} else {
				SchedulerTask.cancelAlarms(context, task);
			}
		}
	}
	
	@Override
	public int getCount() {
		return tasks.size();
	}
	
	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(R.layout.schedulers_entry, null);
		final SchedulerTask task = tasks.get(position);
		final TextView nameView = (TextView) rowView.findViewById(R.id.tvSchedulerName);
		final TextView timeView = (TextView) rowView.findViewById(R.id.tvSchedulerTime);
		final TextView daysView = (TextView) rowView.findViewById(R.id.tvWeekdays);
		final CheckBox enableBox = (CheckBox) rowView.findViewById(R.id.chkboxActivateScheduler);
		final TextView runningView = (TextView) rowView.findViewById(R.id.tvRunning);
		nameView.setText(task.getName());
		timeView.setText(SchedulerTask.padTwoDigits(task.getStartHour()) + ":" + SchedulerTask.padTwoDigits(task.getStartMinute())
			+ " - " + SchedulerTask.padTwoDigits(task.getEndHour())+":"+SchedulerTask.padTwoDigits(task.getEndMinute()));
		daysView.setText(task.getDaysLabel(context));
		if(task.isActivated()){
			runningView.setVisibility(View.VISIBLE);
		} else {
			runningView.setVisibility(View.INVISIBLE);
		}		
		enableBox.setChecked(task.isEnabled());
		enableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				task.setEnabled(isChecked);
				// The stored notification tag, start time and running state are copied in before
				// saving, so the save does not replace what the receiver stored since the list loaded.
				SchedulerTask.restoreNotifTag(context, task);
				SchedulerTask.saveTask(context, task);
				// This runs after the save, so the activated change it makes on this object is not
				// written by this listener.
				syncTaskState(task, runningView);
				rescheduleAll();
			}
		});
		// Because this runs on each getView, merely displaying a row can send a start or end
		// command when the stored state lags the clock.
		syncTaskState(task, runningView);
		return rowView;
	}
}
