/*
 * Fills a battery card from the sticky battery-changed broadcast and animates its gauge. init
 * stores the context, then bindViews reads level, scale, status, voltage and temperature once and
 * writes the voltage and temperature texts. It then starts animateBattery and shows the stored
 * launch time, and setupStatsButton wires the stats button last. animateBattery steps the icon
 * through fixed thresholds on one Handler. The step that reaches the real level calls
 * showLevelIfReached, which fades in the hidden detail texts one after another.
 */
package com.calmevio.droidmaster.main.ram;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BatteryPanel {

	/**
	 * Stored by init before anything else runs; bindViews, the animation steps and showLastCharged
	 * all read strings, drawables and the battery broadcast through it.
	 */
	private Context context;

	private ImageView batteryIcon;
	private Button openStatsButton;

	/**
	 * Replaced by each animateBattery call with a Handler on the calling thread's looper; every
	 * step and fade runnable is posted to it.
	 */
	private Handler handler;

	private TextView stateText;
	private TextView voltText;
	private TextView temperatureText;
	private TextView lastChargedText;

	/**
	 * Any value outside the four known states falls to the unknown label, including the 0 that
	 * bindViews uses when the status extra is missing.
	 */
	private String statusName(int status) {
		String statusText;

		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			statusText = context.getString(R.string.battery_status_charging);
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			statusText = context
					.getString(R.string.battery_status_discharging);
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			statusText = context
					.getString(R.string.battery_status_not_charging);
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			statusText = context.getString(R.string.battery_status_full);
			break;
		default:
			statusText = context.getString(R.string.battery_status_unknown);
		}

		return statusText;
	}

	/**
	 * Formats the launch time kept by StatsStore as short weekday, two-digit day, short month and
	 * 24-hour HH:mm; the text stays hidden until showLevelIfReached fades it in.
	 */
	private void showLastCharged() {
		StatsStore stats = new StatsStore(context);

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(stats.getLastLaunch());

		String timeText = new SimpleDateFormat("EEE dd MMM, HH:mm")
				.format(calendar.getTime());

		lastChargedText.setText(timeText);
	}

	// Once the animated step reaches the real level, reveals the detail texts
	// one after another and reports that the animation has arrived.
	private boolean showLevelIfReached(final int level, final int status,
			int threshold) {
		// threshold is the upper bound of the step just drawn. The three runnables are posted
		// relative to now, so the details appear 300, 600 and 900 ms after the matching step.
		if (threshold >= level) {

			Runnable showTempVoltPowerPluggedRunnable = new Runnable() {
				@Override
				public void run() {
					ViewUtils.fade(context, temperatureText, true);
					temperatureText.setVisibility(View.VISIBLE);
					ViewUtils.fade(context, voltText, true);
					voltText.setVisibility(View.VISIBLE);
				}
			};

			Runnable showLastChargedRunnable = new Runnable() {
				@Override
				public void run() {
					ViewUtils.fade(context, lastChargedText, true);
					lastChargedText.setVisibility(View.VISIBLE);
				}
			};

			Runnable showStatusRunnable = new Runnable() {
				@Override
				public void run() {
					ViewUtils.fade(context, stateText, true);
					stateText.setVisibility(View.VISIBLE);
					// Replaces the interim step percentage; for example, level 55 while charging
					// shows 55% followed by the charging label in italics.
					stateText.setText(Html.fromHtml(String.valueOf(level)
							+ "% (<i>" + statusName(status) + "</i>)"));
				}
			};

			handler.postDelayed(showTempVoltPowerPluggedRunnable, 300);
			handler.postDelayed(showStatusRunnable, 600);
			handler.postDelayed(showLastChargedRunnable, 900);

			return true;
		}
		return false;
	}

	private void setupStatsButton(final Context context,
			RelativeLayout batteryLayout) {
		openStatsButton = (Button) batteryLayout
				.findViewById(R.id.btnOpenAppBatteryStats);
		openStatsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Intent.ACTION_POWER_USAGE_SUMMARY);
				// Starts the power usage summary only when some activity resolves it, so a tap on
				// a device without one does nothing instead of throwing.
				if (context.getPackageManager().resolveActivity(intent, 0) != null) {
					context.startActivity(intent);
				}
			}
		});
	}

	private void animateBattery(final int level, final int status) {
		handler = new Handler();

		// Resets the gauge to empty and hides every detail text, so only showLevelIfReached makes
		// them visible again.
		batteryIcon.setImageDrawable(context.getResources().getDrawable(
				R.drawable.ic_battery_0));
		stateText.setVisibility(View.INVISIBLE);
		temperatureText.setVisibility(View.INVISIBLE);
		voltText.setVisibility(View.INVISIBLE);
		lastChargedText.setVisibility(View.INVISIBLE);

		// Traced for level 55: at once 5 < 55 shows 0%; at 600 ms 20 < 55 shows 5% with icon 1; at
		// 700 ms 50 < 55 shows 20% with icon 2. At 750 ms 60 >= 55 reveals the details with icon
		// 3, and the 60 and 80 steps are never posted. Levels 0 to 5 match at once and keep the
		// empty icon.
		if (!showLevelIfReached(level, status, 5)) {
			stateText.setText("0%");
		}

		// Each later step is posted only when the level passes the previous threshold, and its
		// delay counts from this call, not from the step before.
		if (level > 5) {
			Runnable r = new Runnable() {
				public void run() {
					if (!showLevelIfReached(level, status, 20))
						stateText.setText("5%");
					batteryIcon.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_battery_1));
				}
			};
			handler.postDelayed(r, 600);
		}

		if (level > 20) {
			Runnable r = new Runnable() {
				public void run() {
					if (!showLevelIfReached(level, status, 50))
						stateText.setText("20%");
					batteryIcon.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_battery_2));
				}
			};
			handler.postDelayed(r, 700);
		}

		if (level > 50) {
			Runnable r = new Runnable() {
				public void run() {
					if (!showLevelIfReached(level, status, 60))
						stateText.setText("50%");
					batteryIcon.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_battery_3));
				}
			};
			handler.postDelayed(r, 750);
		}

		if (level > 60) {
			Runnable r = new Runnable() {
				public void run() {
					if (!showLevelIfReached(level, status, 80))
						stateText.setText("60%");
					batteryIcon.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_battery_4));
				}
			};
			handler.postDelayed(r, 850);
		}

		if (level > 80) {
			Runnable r = new Runnable() {
				public void run() {
					// 110 exceeds any scaled level of 100 or less, so this last step always
					// reveals the details.
					if (!showLevelIfReached(level, status, 110))
						stateText.setText("80%");
					batteryIcon.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_battery_5));
				}
			};
			handler.postDelayed(r, 1000);
		}

	}

	public void bindViews(RelativeLayout batteryLayout) {
		temperatureText = (TextView) batteryLayout
				.findViewById(R.id.tvCurrentBatteryTemperatureText2);
		voltText = (TextView) batteryLayout
				.findViewById(R.id.tvCurrentBatteryVoltText);
		lastChargedText = (TextView) batteryLayout
				.findViewById(R.id.tvLastTimeChargedText);
		stateText = (TextView) batteryLayout
				.findViewById(R.id.tvCurrentBatteryStateText);
		batteryIcon = (ImageView) batteryLayout.findViewById(R.id.ivBatteryIcon);

		// A null receiver returns the last sticky battery intent without registering anything.
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// For example, level 150 on scale 200 gives 75; the integer division truncates.
		level = level * 100 / scale;
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
				0);
		int volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		voltText.setText(volt + " mV");
		// The extra is in tenths of a degree, so 287 shows 28°C with the fraction dropped.
		temperature = temperature / 10;
		temperatureText.setText(temperature + "°C");
		animateBattery(level, status);
		showLastCharged();
	}

	public void init(final Context context, RelativeLayout batteryLayout) {
		this.context = context;
		// bindViews reads the context stored on the line above, so that assignment must come
		// first.
		bindViews(batteryLayout);
		setupStatsButton(context, batteryLayout);
	}

}
