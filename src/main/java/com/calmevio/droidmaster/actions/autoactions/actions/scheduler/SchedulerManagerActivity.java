/*
 * Lists stored scheduler tasks and opens SchedulerEditActivity to add one (no extra) or edit one
 * (with its "id"), passing on the colour extra when present. Views and the list are rebuilt in
 * each onResume, where the activity also registers for events. A "load" event reloads the stored
 * tasks and animates a new adapter in only when the count changed. It then schedules alarms for
 * enabled tasks and cancels them for the rest.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.utils.ScheduleStorage;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;

public class SchedulerManagerActivity extends Activity implements EventListener {

	private ListView listView;
	private TextView infoText;
	private TextView addButton;
	private ArrayList<SchedulerTask> schedules;
	private Context context;
	private static boolean itemClicked;

	private void setupViews() {
		listView = (ListView) findViewById(R.id.lvScheduler);
		infoText = (TextView) findViewById(R.id.tvInfoDetails);
		addButton = (TextView) findViewById(R.id.btnAddScheduler);

		listView.setTag("");
		// Posted rather than called directly, so the animation runs on a later pass of the message
		// loop instead of during setup.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				ViewUtils.animateIn(context, listView, true);
			}
		}, 0);

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(context,
						SchedulerEditActivity.class);
				ViewUtils.animateClick(context, v, true);
				if (getIntent().hasExtra("com.example.droid.optimizer.color")) {
					intent.putExtra("com.example.droid.optimizer.color",
							getIntent().getIntExtra("com.example.droid.optimizer.color", 0));
				}
				// The list is refreshed by the "load" event the editor posts when destroyed and by
				// the rebuild in onResume.
				startActivityForResult(intent, 0);
			}
		});

		// Reloaded on every onResume because setupViews runs there, so returning from the editor
		// shows stored changes.
		schedules = ScheduleStorage.loadTasks(context);
		final SchedulerListAdapter adapter = new SchedulerListAdapter(context,
				schedules);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapter, final View v,
					final int position, final long id) {
				itemClicked = true;
				final Intent intent = new Intent(context,
						SchedulerEditActivity.class);
				// With this id the editor loads the stored task instead of creating a new one.
				intent.putExtra(
						"id",
						((SchedulerTask) listView.getItemAtPosition(position))
								.getId());
				if (getIntent().hasExtra("com.example.droid.optimizer.color")) {
					intent.putExtra("com.example.droid.optimizer.color",
							getIntent().getIntExtra("com.example.droid.optimizer.color", 0));
				}
				startActivityForResult(intent, 0);
				ViewUtils.animateIn(context,
						findViewById(R.id.tvTitle), false);
			}
		});
	}

	/**
	 * Brings alarms into line with each task's enabled flag; it runs after every "load" reload.
	 */
	private void updateSchedules() {
		for (final SchedulerTask schedule : schedules) {
			if (schedule.isEnabled()) {
				SchedulerTask.scheduleAlarms(context, schedule);
			} else {
				SchedulerTask.cancelAlarms(context, schedule);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called only on API levels above LOLLIPOP_MR1; a missing colour extra gives 0, a fully
	 * transparent status bar.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void applyStatusBarColor(final int color) {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			applyStatusBarColor(getIntent().getIntExtra("com.example.droid.optimizer.color", 0));
		}
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedulers);
		context = getBaseContext();
	}

	@Override
	public void onEvent(final Object event) {
		if (event.equals("load")) {
			// The count taken before reloading decides the animation. For example, 3 tasks before
			// and 4 after an add triggers the fade and a new adapter. An edit that keeps the count
			// leaves the old adapter in place, and the onResume rebuild shows the change.
			final int before = schedules.size();
			schedules = ScheduleStorage.loadTasks(context);
			final SchedulerListAdapter adapter = new SchedulerListAdapter(
					context, schedules);
			if (before != schedules.size()) {
				ViewUtils.animateOut(context, listView, false);
				// The 500 ms wait lets the out animation play before the new adapter is set and
				// animated in.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						listView.setTag("");
						ViewUtils.animateIn(context, listView,
								true);
						listView.setAdapter(adapter);
					}
				}, 500);
			}
			// Alarms are updated on every load, even when the count did not change.
			updateSchedules();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupViews();
		// Registered on each resume so "load" events from the editor arrive here.
		EventListener.ActionLogger.register(this);
		itemClicked = false;
		ViewUtils.setupTitleBar(this,
				findViewById(R.id.reLaTitle), this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A finished list takes no more events.
		EventListener.ActionLogger.unregister(this);
	}
}
