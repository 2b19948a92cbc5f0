/*
 * Binds the settings page's check boxes and notification text to a task's alarm codes. The codes
 * are a string of digits: 1 ends apps, 2 is airplane mode, 3 Wi-Fi, 4 mobile data, 6 auto sync, 7
 * the notification and 8 Bluetooth. bindViews copies the shared task into the views and wires the
 * create, back-arrow and whitelist buttons. applySettingsTo rebuilds the digit string from the
 * boxes. As an event listener, the panel rebinds when a SchedulerTask is posted.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.utils.ViewUtils;

public class SchedulerSettingsPanel implements EventListener {

	private Context context;
	private Button createTaskButton;
	private EditText notificationText;
	private ImageView backArrow;
	private CheckBox endAppsCheck;
	private CheckBox wifiCheck;
	private CheckBox dataCheck;
	private CheckBox bluetoothCheck;
	private CheckBox autoSyncCheck;
	private CheckBox airplaneCheck;
	private CheckBox notificationCheck;
	/**
	 * True only for a new, pending task; otherwise the create button is hidden.
	 */
	private boolean showCreate;
	private View rootView;
	private Button whitelistButton;

	public SchedulerSettingsPanel(final Context context,
			final View rootView, final boolean showCreate) {
		this.rootView = rootView;
		this.context = context;
		this.showCreate = showCreate;
		bindViews();
	}

	private void bindViews() {

		// Check boxes, text and arrow are looked up once; later calls from onEvent reuse them. The
		// two buttons are looked up and their listeners set again on every call.
		if (endAppsCheck == null) {
			endAppsCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxEndApps);
			airplaneCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxAirplane);
			wifiCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxWiFi);
			bluetoothCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxBluetooth);
			dataCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxDataConnection);
			autoSyncCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxAutoSync);
			notificationCheck = (CheckBox) this.rootView.findViewById(R.id.chkboxShowNotification);
			notificationText = (EditText) this.rootView.findViewById(R.id.edNotificationText);
			backArrow = (ImageView) this.rootView.findViewById(R.id.viewPagerArroToLeft);
		}
		createTaskButton = (Button) this.rootView.findViewById(R.id.btnCreateSchedulerTask);
		whitelistButton = (Button) this.rootView.findViewById(R.id.btnManageWhitelistScheduler);

		// A task with no codes yet leaves the boxes and text as the layout set them.
		if (SchedulerFragment.sharedSchedule.getAlarmCodes() != null) 
		{
			endAppsCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(1)));

			airplaneCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(2)));

			wifiCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(3)));

			bluetoothCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(8)));

			dataCheck.setChecked((SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(4))));

			autoSyncCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(6)));

			notificationCheck.setChecked(SchedulerFragment.sharedSchedule
					.getAlarmCodes().contains(String.valueOf(7)));

			notificationText.setText(SchedulerFragment.sharedSchedule
					.getNotifText());
		}

		// From JELLY_BEAN_MR2 on, the airplane box is hidden and unchecked, so applySettingsTo
		// never adds digit 2 there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			airplaneCheck.setVisibility(View.GONE);
			airplaneCheck.setChecked(false);
		}

		if (!showCreate)
		{
			createTaskButton.setVisibility(View.GONE);
		}
		createTaskButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v)
			{
				ViewUtils.animateClick(context, v, true);
				// The editor handles this event by running onBackPressed, which saves and closes.
				// Setting isSaved here as well keeps onDestroy from saving again.
				ActionLogger.post("back pressed");
				SchedulerEditActivity.isSaved = true;
			}
		});

		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				ViewUtils.animateClick(context, v, true);
				// Page 0 is the time page.
				SchedulerEditActivity.setCurrentPage(0);
			}
		});

		whitelistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ViewUtils.animateClick(context, v, true);
				final Intent intent = new Intent(context,
						AppManagerActivity.class);
				// Forwards the editor's accent colour so the whitelist screen matches it.
				intent.putExtra("com.example.droid.optimizer.color", SchedulerEditActivity.accentColor);
				intent.putExtra("whitelist", true);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Digits follow check-box order, not numeric order: end apps, Wi-Fi and Bluetooth checked
	 * gives "138", and no boxes checked gives an empty string. The same task object is changed and
	 * returned.
	 */
	public SchedulerTask applySettingsTo(final SchedulerTask schedule) {

		String commands = "";
		if (endAppsCheck.isChecked()) {
			commands += String.valueOf(1);
		}

		if (airplaneCheck.isChecked()) {
			commands += String.valueOf(2);
		}

		if (wifiCheck.isChecked()) {
			commands += String.valueOf(3);
		}

		if (bluetoothCheck.isChecked()) {
			commands += String.valueOf(8);
		}

		if (dataCheck.isChecked()) {
			commands += String.valueOf(4);
		}

		if (autoSyncCheck.isChecked()) {
			commands += String.valueOf(6);
		}

		if (notificationCheck.isChecked()) {
			commands += String.valueOf(7);
		}

		schedule.setAlarmCodes(commands);
		schedule.setNotifText(notificationText.getText().toString());

		return schedule;
	}

	@Override
	public void onEvent(final Object event) {
		// Only the exact SchedulerTask class matches, not a subclass. A posted task without codes
		// still becomes the shared task, but the views are not refreshed.
		if (event.getClass() == SchedulerTask.class) {
			SchedulerFragment.sharedSchedule = (SchedulerTask) event;
			if (SchedulerFragment.sharedSchedule.getAlarmCodes() != null) {
				bindViews();
			}
		}
	}
}
