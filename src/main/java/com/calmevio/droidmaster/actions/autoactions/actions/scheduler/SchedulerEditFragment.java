package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.core.logging.ActionLogger;
import com.calmevio.droidmaster.utils.ScheduleStorage;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;

/**
 * The fragment used for creating or editing a Scheduler action in {@link SchedulerEditActivity}.
 * 
 */
public class SchedulerEditFragment extends Fragment {

	private TimePicker fromPicker;															//The TimePicker that allows the user to choose starting time.
	private TimePicker untilPicker;															//The TimePicker that allows the user to choose ending time.
	private CheckBox mondayCheck;															//The CheckBox that represents a weekday.
	private CheckBox tuesdayCheck;															//The CheckBox that represents a weekday.
	private CheckBox wednesdayCheck;														//The CheckBox that represents a weekday.
	private CheckBox thursdayCheck;															//The CheckBox that represents a weekday.
	private CheckBox fridayCheck;															//The CheckBox that represents a weekday.
	private CheckBox saturdayCheck;															//The CheckBox that represents a weekday.
	private CheckBox sundayCheck;															//The CheckBox that represents a weekday.
	private ImageView arrowView;															//The arrow image that switches to the next page.
	private TextView mondayLabel;															//The TextView next to the mondayCheck.
	private TextView tuesdayLabel;															//The TextView next to the tuesdayCheck.
	private TextView wednesdayLabel;														//The TextView next to the wednesdayCheck.
	private TextView thursdayLabel;															//The TextView next to the thursdayCheck.
	private TextView fridayLabel;															//The TextView next to the fridayCheck.
	private TextView saturdayLabel;															//The TextView next to the saturdayCheck.
	private TextView sundayLabel;															//The TextView next to the sundayCheck.
	private ImageButton deleteButton;														//The ImageButton that deletes the task in case the fragment was used to edit an existing Scheduler task instead of creating a new one.
	private CheckBox activeCheck;															//The CheckBox for activating the task.
	private EditText nameEdit;																//The EditText that holds the name for the task that's being edited/created.
	private View rootView;																	//The underlying View.
	private Context context;																//The context this fragment was created by.
	private String daysString = "";															//The String that holds all the days in which tasks are supposed to start. 
	private SchedulerFragment holder;														//The SchedulerFragment that this Fragment is connected to as to share the same underlying SchedulerTask object.
	private Spinner presetSpinner;
	
	
	/**
	 * Empty constructor.
	 */
	public SchedulerEditFragment(){}
	
	/**
	 * The actual constructor that's used in this class.
	 * @param context		The context in which this Fragment is used.
	 * @param rootView		The underlying View in the XML layout file.
	 * @param holder		The SchedulerFragment that this Fragment is connected to as to share the same underlying SchedulerTask object.
	 */
	@SuppressLint("ValidFragment")
	public SchedulerEditFragment(Context context, View rootView, SchedulerFragment holder){
		// All views are looked up in rootView, so it must already be inflated. The no-argument
		// constructor sets none of these fields and leaves every view null.
		this.rootView = rootView;
		this.context = context;
		this.holder = holder;
		// initViews must run before setupSpinner, because selecting a spinner item calls
		// updateViews and writes to nameEdit.
		initViews();
		setupSpinner();
		// A task that was never saved starts at position 1, which applies preset 0. Stored tasks
		// stay at position 0 and keep their own values.
		if(SchedulerFragment.sharedSchedule.isPending()){
			presetSpinner.setSelection(1);
		}
	}
	
	/**
	 * Deletes the current task from the saved task list unless it is new and was never saved.
	 * Throws exceptions to avoid having them wrapped every time it's called.
	 * @throws ConcurrentModificationException
	 * @throws NullPointerException
	 */
	private void deleteTask() throws ConcurrentModificationException, NullPointerException {
		// A pending task was never written to storage, so there is nothing to remove or cancel.
		if(SchedulerFragment.sharedSchedule.isPending()){
			return;
		}
		ArrayList<SchedulerTask> tasks = ScheduleStorage.loadTasks(context);
		SchedulerTask toRemove = null;
		// Ensure that there are no alarms pending from the task that's set to be removed
		for(SchedulerTask task: tasks){
			// Tasks are matched by ID, not by object, because the list is freshly loaded from
			// storage.
			if(task.getId() == SchedulerFragment.sharedSchedule.getId()){
				// A running task is ended right away, while the receiver can still find it in
				// storage, before its alarms are cancelled.
				if(task.isActivated()){
					Intent endIntent = new Intent(context, SchedulerReceiver.class);
					endIntent.putExtra("id", task.getId());
					endIntent.putExtra("command", 2);
					new SchedulerReceiver().onReceive(context, endIntent);
				}
				SchedulerTask.cancelAlarms(context, task);
				toRemove = task;
			}
		}
		// If no stored task matched, toRemove is null and remove(null) leaves the list unchanged.
		// The list is still saved.
		tasks.remove(toRemove);
		ScheduleStorage.saveTasks(context, tasks);
	}
	
	
	private void setupSpinner(){
		// Positions 1 to 4 apply presets 0 to 3. Position 0 applies none.
		presetSpinner = (Spinner) rootView.findViewById(R.id.spinPresets);
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(context, R.array.spinner_presets, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(spinnerArrayAdapter);
		presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner position n applies preset n - 1. Position 0 and any other value leave
				// the task as it is.
				switch(position){
					case 1:
						SchedulerFragment.sharedSchedule = SchedulerTask.applyPreset(context, SchedulerFragment.sharedSchedule, 0);
						break;
					case 2:
						SchedulerFragment.sharedSchedule = SchedulerTask.applyPreset(context, SchedulerFragment.sharedSchedule, 1);
						break;
					case 3:
						SchedulerFragment.sharedSchedule = SchedulerTask.applyPreset(context, SchedulerFragment.sharedSchedule, 2);
						break;
					case 4:
						SchedulerFragment.sharedSchedule = SchedulerTask.applyPreset(context, SchedulerFragment.sharedSchedule, 3);
						break;
					default:
						break;
				}
				if(SchedulerFragment.sharedSchedule.getName() != null && !SchedulerFragment.sharedSchedule.getName().equals("")){
					nameEdit.setText(SchedulerFragment.sharedSchedule.getName());
				}
				// This also runs for position 0, so every selection refreshes the views from the
				// shared task.
				updateViews();
				ActionLogger.log(SchedulerFragment.sharedSchedule);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {} // Do nothing.
		});
	}

	/**
	 * Applies all changes from the current fragment to the provided Scheduler task instance.
	 * @param task The task which should get its values changed.
	 */
	protected void applyToTask(SchedulerTask task){
		// Every field shown in this fragment is copied into the given task. The task then becomes
		// the shared task, so this fragment and its holder work on the same object.
		task.setName(nameEdit.getText().toString());
		task.setStartHour(fromPicker.getCurrentHour());
		task.setStartMinute(fromPicker.getCurrentMinute());
		task.setEndHour(untilPicker.getCurrentHour());
		task.setEndMinute(untilPicker.getCurrentMinute());
		// Days are rebuilt from scratch as Calendar day digits in Monday-to-Sunday order. Monday,
		// Wednesday and Sunday give "241". No ticked box gives an empty string.
		daysString = "";
		if(mondayCheck.isChecked()){
			daysString = daysString + Calendar.MONDAY;
		}
		if(tuesdayCheck.isChecked()){
			daysString = daysString + Calendar.TUESDAY;
		}
		if(wednesdayCheck.isChecked()){
			daysString = daysString + Calendar.WEDNESDAY;
		}
		if(thursdayCheck.isChecked()){
			daysString = daysString + Calendar.THURSDAY;
		}
		if(fridayCheck.isChecked()){
			daysString = daysString + Calendar.FRIDAY;
		}
		if(saturdayCheck.isChecked()){
			daysString = daysString + Calendar.SATURDAY;
		}
		if(sundayCheck.isChecked()){
			daysString = daysString + Calendar.SUNDAY;
		}
		task.setDays(daysString);
		task.setEnabled(activeCheck.isChecked());
		SchedulerFragment.sharedSchedule = task;
	}

	/**
	 * Updates all views with values from the current {@link SchedulerTask}. Called during initialization and when a preset is selected.
	 */
	void updateViews(){
		fromPicker.setCurrentHour(SchedulerFragment.sharedSchedule.getStartHour());
		untilPicker.setCurrentHour(SchedulerFragment.sharedSchedule.getEndHour());
		fromPicker.setCurrentMinute(SchedulerFragment.sharedSchedule.getStartMinute());
		untilPicker.setCurrentMinute(SchedulerFragment.sharedSchedule.getEndMinute());
		// Each day is one digit from 1 to 7, so contains() with a single digit is an exact test. A
		// null days string leaves the check boxes as they were.
		daysString = SchedulerFragment.sharedSchedule.getDays();		
		if(daysString != null){
			if(daysString.contains("" + Calendar.MONDAY)){
				mondayCheck.setChecked(true);
			} else {
				mondayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.TUESDAY)){
				tuesdayCheck.setChecked(true);
			} else {
				tuesdayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.WEDNESDAY)){
				wednesdayCheck.setChecked(true);
			} else {
				wednesdayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.THURSDAY)){
				thursdayCheck.setChecked(true);
			} else {
				thursdayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.FRIDAY)){
				fridayCheck.setChecked(true);
			} else {
				fridayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.SATURDAY)){
				saturdayCheck.setChecked(true);
			} else {
				saturdayCheck.setChecked(false);
			}
			if(daysString.contains("" + Calendar.SUNDAY)){
				sundayCheck.setChecked(true);
			} else {
				sundayCheck.setChecked(false);
			}
		}
		nameEdit.setText(SchedulerFragment.sharedSchedule.getName());
		activeCheck.setChecked(SchedulerFragment.sharedSchedule.isEnabled());
	}
	
	/**
	 * Initializes all views and sets required listeners.
	 */
	void initViews(){
		fromPicker = (TimePicker) rootView.findViewById(R.id.tpFrom);
		untilPicker = (TimePicker) rootView.findViewById(R.id.tpUntil);
		mondayCheck = (CheckBox) rootView.findViewById(R.id.chkboxMonday);
		tuesdayCheck = (CheckBox) rootView.findViewById(R.id.chkboxTuesday);
		wednesdayCheck = (CheckBox) rootView.findViewById(R.id.chkboxWednesday);
		thursdayCheck = (CheckBox) rootView.findViewById(R.id.chkboxThursday);
		fridayCheck = (CheckBox) rootView.findViewById(R.id.chkboxFriday);
		saturdayCheck = (CheckBox) rootView.findViewById(R.id.chkboxSaturday);
		sundayCheck = (CheckBox) rootView.findViewById(R.id.chkboxSunday);
		
		mondayLabel = (TextView) rootView.findViewById(R.id.tvMon);
		tuesdayLabel = (TextView) rootView.findViewById(R.id.tvTue);
		wednesdayLabel = (TextView) rootView.findViewById(R.id.tvWed);
		thursdayLabel = (TextView) rootView.findViewById(R.id.tvThu);
		fridayLabel = (TextView) rootView.findViewById(R.id.tvFri);
		saturdayLabel = (TextView) rootView.findViewById(R.id.tvSat);
		sundayLabel = (TextView) rootView.findViewById(R.id.tvSun);
		
		nameEdit = (EditText) rootView.findViewById(R.id.edName);
		deleteButton = (ImageButton) rootView.findViewById(R.id.btnDeleteSchedulerTask);
		arrowView = (ImageView) rootView.findViewById(R.id.viewPagerArro);
		activeCheck = (CheckBox) rootView.findViewById(R.id.chkboxActivateScheduler);
		
		// Labels are cut to their first two characters. Each label text must be at least two
		// characters long, or substring throws.
		mondayLabel.setText(mondayLabel.getText().toString().substring(0, 2));
		tuesdayLabel.setText(tuesdayLabel.getText().toString().substring(0, 2));
		wednesdayLabel.setText(wednesdayLabel.getText().toString().substring(0, 2));
		thursdayLabel.setText(thursdayLabel.getText().toString().substring(0, 2));
		fridayLabel.setText(fridayLabel.getText().toString().substring(0, 2));
		saturdayLabel.setText(saturdayLabel.getText().toString().substring(0, 2));
		sundayLabel.setText(sundayLabel.getText().toString().substring(0, 2));
		
		// Both pickers use the 24-hour format
		fromPicker.setIs24HourView(true);
		untilPicker.setIs24HourView(true);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewUtils.animateClick(context, view, true);
				// The flag is set before deleting, so it stays set even when deletion fails.
				SchedulerEditActivity.isSaved = true;
				// Both exceptions declared by deleteTask show the same short message. Any other
				// exception still propagates.
				try {
					deleteTask();
				} catch (ConcurrentModificationException e){
					Toast.makeText(context, "Task Cannot be Deleted",
							Toast.LENGTH_SHORT).show();
				} catch (NullPointerException e){
					Toast.makeText(context, "Task Cannot be Deleted",
							Toast.LENGTH_SHORT).show();
				}
				ActionLogger.log("back pressed");
			}
		});
		arrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewUtils.animateClick(context, view, true);
				SchedulerEditActivity.setCurrentPage(1);
			}
		});

		// This runs last, after every view is found and both pickers are in 24-hour mode, so the
		// task's hours 0 to 23 show unchanged.
		updateViews();
	}
	
}
