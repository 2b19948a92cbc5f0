/*
 * Edits one scheduler task in a two-page pager. The first page holds the time panel and the second
 * the settings panel; SchedulerFragment builds both around the same task. An "id" extra selects a
 * stored task; without it, a new pending task gets the next id. Leaving by back press, by a "back
 * pressed" event or by destruction first copies both panels into the task and then stores it once,
 * guarded by the static isSaved flag that onResume clears.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.main.FragmentListPagerAdapter;
import com.calmevio.droidmaster.utils.ScheduleStorage;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SchedulerEditActivity extends FragmentActivity implements EventListener {

	private Context context;
	private FragmentListPagerAdapter pagerAdapter;
	private SchedulerTask schedule;
	/**
	 * Static so the settings panel's create button can set it; while true, neither onBackPressed
	 * nor onDestroy stores the task again until the next onResume.
	 */
	public static boolean isSaved;

	/**
	 * newInstance puts the task into SchedulerFragment.sharedSchedule, so both pages edit this
	 * same object; the message string picks which layout each page inflates.
	 */
	private List<Fragment> createFragments() {
		final List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(SchedulerFragment.newInstance("FragmentSchedulerTime",
				schedule));
		fragments.add(SchedulerFragment.newInstance("FragmentSchedulerSettings",
				schedule));
		return fragments;
	}

	/**
	 * Static so the settings panel's back arrow can reach it; it works only after setupViewPager
	 * has assigned viewPager.
	 */
	public static void setCurrentPage(final int page) {
		viewPager.setCurrentItem(page);
	}

	private static ViewPager viewPager;
	/**
	 * Colour from the launching intent, 0 when the extra is missing; the settings panel forwards
	 * it to the whitelist screen.
	 */
	protected static int accentColor;

	private void setupViewPager() {
		final List<Fragment> fragments = createFragments();
		pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager = (ViewPager) findViewById(R.id.viewPagerSchedulerHolder);
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public void onBackPressed() {
		// Panels are copied into the task before saving, so edits on either page are kept.
		SchedulerFragment.updateSchedule();
		if (!isSaved) {
			SchedulerTask.saveTask(context, schedule);
			isSaved = true;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scheduler_fragment_holder);
		context = getBaseContext();

		final Intent intent = getIntent();
		accentColor = intent.getIntExtra("com.example.droid.optimizer.color", 0);

		final ArrayList<SchedulerTask> schedules = ScheduleStorage.loadTasks(context);
		int id = 0;

		if (intent.hasExtra("id"))
		{
			id = intent.getExtras().getInt("id");
			for (final SchedulerTask existingSchedule : schedules) {
				if (existingSchedule.getId() == id) {
					schedule = existingSchedule;
				}
			}
			// An opened task is not pending, so the settings page hides its create button.
			schedule.setPending(false);
		} 
		else
		{
			// New ids follow the last stored task: if the last id is 4, the new id is 5; an empty
			// list gives 0.
			id = schedules.size() > 0 ? schedules.get(schedules.size() - 1)
					.getId() + 1 : 0;
			schedule = new SchedulerTask(id);
			schedule.setPending(true);
		}
		setupViewPager();
		ViewUtils.setupTitleBar(this,
				findViewById(R.id.reLaTitle), this);
		// Registered so the "back pressed" event posted by the settings panel reaches onEvent.
		EventListener.ActionLogger.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SchedulerFragment.updateSchedule();

		if (!isSaved)
		{
			SchedulerTask.saveTask(context, schedule);
			isSaved = true;
		}

		// A finished editor takes no more events.
		EventListener.ActionLogger.unregister(this);
		// The task list registers for events and reloads on "load", after this task has been
		// stored above.
		ActionLogger.post("load");
	}

	@Override
	public void onEvent(final Object event) {
		if (event.equals("back pressed")) {
			onBackPressed();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Clearing on each resume allows one save per visit to the editor.
		isSaved = false;
	}
}
