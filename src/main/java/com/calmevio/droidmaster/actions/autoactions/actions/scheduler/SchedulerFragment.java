/*
 * Builds either page of the task editor from its "EXTRA_MESSAGE" argument: "FragmentSchedulerTime"
 * inflates the time layout with a SchedulerEditFragment, and any other value inflates the settings
 * layout with a SchedulerSettingsPanel. The task and both panels live in static fields, so the
 * activity and the panels reach them without a fragment instance. updateSchedule writes both
 * panels into the shared task.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.events.EventListener;

public class SchedulerFragment extends Fragment {

	public static SchedulerTask sharedSchedule;
	private Context context;

	public static SchedulerFragment newInstance(final String text,
			final SchedulerTask schedule) 
	{
		final SchedulerFragment fragment = new SchedulerFragment();
		final Bundle bundle = new Bundle(1);
		bundle.putString("EXTRA_MESSAGE", text);
		fragment.setArguments(bundle);
		// Each call overwrites the shared task, so the last newInstance call decides which task
		// both pages edit.
		sharedSchedule = schedule;
		return fragment;
	}

	private static SchedulerEditFragment timePanel;
	private static SchedulerSettingsPanel settingsPanel;

	/**
	 * A panel whose page has not been created yet is skipped, leaving those task fields unchanged.
	 */
	public static void updateSchedule()
	{
		if (timePanel != null) {
			timePanel.applyToTask(sharedSchedule);
		}

		if (settingsPanel != null)
		{
			settingsPanel.applySettingsTo(sharedSchedule);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final String message = getArguments().getString("EXTRA_MESSAGE");
		final View rootView;

		context = container.getContext();
		if (message.equals("FragmentSchedulerTime")) 
		{
			rootView = inflater.inflate(R.layout.scheduler_fragment_time,
					container, false);

			timePanel = new SchedulerEditFragment(context, rootView, this);
		} 
		else 
		{
			rootView = inflater.inflate(R.layout.scheduler_fragment_settings,
					container, false);

			// The panel this one replaces takes no more events.
			EventListener.ActionLogger.unregister(settingsPanel);
			// The pending flag decides whether the panel shows the create button.
			settingsPanel = new SchedulerSettingsPanel(context, rootView,
					sharedSchedule.isPending());
			EventListener.ActionLogger.register(settingsPanel);
		}
		return rootView;
	}
}
