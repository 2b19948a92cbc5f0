/*
 * Lets the user set up the periodic auto cleanup and starts or stops the alarm that runs
 * AutoCleanService. onCreate loads one SettingsStore, and setupViews, run on every onResume, binds
 * the spinners and checkboxes to it. The spinner listeners write positions into settings at once,
 * but the checkbox states reach settings only through saveSettings. The activate checkbox, the
 * restart button and onPause each cancel the repeating RTC_WAKEUP alarm and schedule it again.
 * onPause does this only when settingsChanged finds a difference from the baseline fields.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.autocleanup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.utils.ViewUtils;

public class AutoCleanUpActivity extends Activity {

    private Spinner hourSpinner = null;
    private Spinner minuteSpinner = null;
    /**
     * Baseline spinner positions for settingsChanged; set in onCreate and reset each time
     * scheduleAlarm sets an alarm.
     */
    private int initialHourIndex = 0;
    private int initialMinuteIndex = 0;
    private CheckBox endAppsBox = null;
    private CheckBox showToastBox = null;
    private CheckBox activateBox = null;
    private CheckBox cleanCacheBox = null;
    private CheckBox deleteBrowserBox = null;
    private CheckBox whitelistBox = null;
    private Button restartButton = null;
    private Button whitelistButton = null;
    private TextView infoText = null;
    /**
     * Assigned the same object as settings in onCreate, not a copy.
     */
    private SettingsStore originalSettings;
    private SettingsStore settings;

    private Context context;

    /**
     * Called only when the SDK is newer than KITKAT_WATCH, because Window.setStatusBarColor needs
     * API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color){
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    private void setupViews(){

        hourSpinner = (Spinner) findViewById(R.id.spinnerHour);
        minuteSpinner = (Spinner) findViewById(R.id.spinnerMinute);
        ArrayAdapter<CharSequence> hourAdapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_hours, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> minuteAdapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_minutes, android.R.layout.simple_spinner_item);
        hourAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_white);
        minuteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_white);

        // When both stored positions are 0, hours position 1 is selected. Without this the screen
        // would open on an interval that getSelectedInterval turns into 0, which scheduleAlarm
        // ignores.
        if (settings.getValueSpinHours() == 0 && settings.getValueSpinMinutes() == 0) {
            settings.setValueSpinHours(1);
        }

        hourSpinner.setAdapter(hourAdapter);
        // The spinners hold positions, not values; getStoredInterval reads the numbers through the
        // adapters.
        hourSpinner.setSelection(settings.getValueSpinHours());
        hourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changes only the in-memory settings; onPause stores it once settingsChanged sees
                // it differ from initialHourIndex.
                settings.setValueSpinHours(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        minuteSpinner.setAdapter(minuteAdapter);
        minuteSpinner.setSelection(settings.getValueSpinMinutes());
        minuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.setValueSpinMinutes(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        endAppsBox = (CheckBox) findViewById(R.id.cbEndApps);
        cleanCacheBox = (CheckBox) findViewById(R.id.cbCleanCache);
        activateBox = (CheckBox) findViewById(R.id.chkboxActivateAutoCleanUp);
        deleteBrowserBox = (CheckBox) findViewById(R.id.cbDeleteBrowserFiles);
        whitelistBox = (CheckBox) findViewById(R.id.cbUseWhitelist);
        showToastBox = (CheckBox) findViewById(R.id.chkboxShowToast);
        restartButton = (Button) findViewById(R.id.btnRestart);
        whitelistButton = (Button) findViewById(R.id.btnManageWhitelistAutoClean);
        infoText = (TextView) findViewById(R.id.tvInfoDetails);

        endAppsBox.setChecked(settings.isAutoCleanEndAppsCheckedValue());
        cleanCacheBox.setChecked(settings.isAutoCleanCleanCacheCheckedValue());
        deleteBrowserBox.setChecked(settings.isAutoCleanDeleteBrowserFileCheckedValue());
        whitelistBox.setChecked(settings.isAutoCleanUseWhitelistCheckedValue());
        showToastBox.setChecked(settings.isShowToast());
        // The state is set before the listener is attached, so restoring it on the first setup
        // does not cancel or schedule the alarm.
        activateBox.setChecked(settings.isAutoCleanUpActivatedValue());

        // The restart button is shown only while auto cleanup is active.
        if (!settings.isAutoCleanUpActivatedValue()) {
            restartButton.setVisibility(View.INVISIBLE);
        }

        // Ticking the box sets the alarm anew, unticking it cancels the alarm.
        activateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cancel if there is already a scheduled task
                cancelAlarm();

                if (isChecked) {
                    // The flag must be set first, because scheduleAlarm does nothing while it is
                    // false.
                    settings.setAutoCleanUpActivated(true);
                    scheduleAlarm();
                    Animation fadeIn = AnimationUtils.loadAnimation(AutoCleanUpActivity.this,
                            R.anim.translate_fade_in);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(android.view.animation.Animation animation) {
                            // The button becomes visible only when the fade-in ends.
                            restartButton.setVisibility(View.VISIBLE);

                        }
                    });
                    restartButton.startAnimation(fadeIn);
                    findViewById(R.id.tvNextTime).setVisibility(View.VISIBLE);
                } else {
                    settings.setAutoCleanUpActivated(false);
                    Animation fadeOut = AnimationUtils.loadAnimation(AutoCleanUpActivity.this,
                            R.anim.translate_fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(android.view.animation.Animation animation) {
                            restartButton.setVisibility(View.INVISIBLE);

                        }
                    });
                    restartButton.startAnimation(fadeOut);
                    findViewById(R.id.tvNextTime).setVisibility(View.GONE);

                }
                // Persists at once, before onPause. The other checkboxes are copied into settings
                // only later, by saveSettings.
                settings.saveSettings(getActivity());
            }
        });

        whitelistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                View iconToClose = findViewById(R.id.tvTitle);
                ViewUtils.animateClick(context, v, true);
                Intent whiteListIntent = new Intent(context, AppManagerActivity.class);
                // Passes the caller's status bar colour on, or the built-in default when the
                // caller gave none.
                whiteListIntent.putExtra("com.example.droid.optimizer.color", getIntent().getIntExtra("com.example.droid.optimizer.color",
                        -14575885));

                whiteListIntent.putExtra("whitelist", true);
                context.startActivity(whiteListIntent);
                ViewUtils.updateTitleView(context, iconToClose, false);
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // saveSettings copies the checkboxes and may clear the activation flag; the alarm
                // is then cancelled and scheduled again, which resets the first-run time. Last,
                // one pass starts at once without the widget action, so it counts as a scheduled
                // cleanup.
                saveSettings();
                cancelAlarm();
                scheduleAlarm();
                settings.saveSettings(getActivity());
                startService(new Intent(getActivity(), AutoCleanService.class));
                ViewUtils.animateClick(context, view, true);
                ViewUtils.animateClick(context, findViewById(R.id.tvNextTime), true);
            }
        });

        // Time elapsed since the alarm was last scheduled.
        long lastClean = System.currentTimeMillis()-settings.getFirstTimeAutoClean();
        long lastTimer = getStoredInterval();

        // With an interval of 0 the modulo is skipped, since long % 0 throws ArithmeticException.
        // Example: a 2 h interval and 5 h elapsed gives 1 h into the current period, so the next
        // run is in 1 h.
        if (lastTimer != 0) {
            //calculate time until next execution
            lastClean = lastClean % getStoredInterval();
        }
        long nextClean = getStoredInterval() - lastClean;

        showNextTime(nextClean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            setStatusBarColor(getIntent().getIntExtra("com.example.droid.optimizer.color", -14575885));
        }
        setContentView(R.layout.auto_clean_up);
        context =  this;
        settings = new SettingsStore();
        settings.loadSettings(this);
        // Any change made through settings also shows through originalSettings.
        originalSettings = settings;
        // Values captured here are the baseline for settingsChanged, until scheduleAlarm renews it.
        initialHourIndex = settings.getValueSpinHours();
        initialMinuteIndex = settings.getValueSpinMinutes();
        initialEnabled = settings.isAutoCleanUpActivatedValue();
        initialTime = settings.getFirstTimeAutoClean();
    }

    /**
     * Reads the current spinner items as numbers, e.g. 2 hours and 30 minutes gives 7,200,000 +
     * 1,800,000 = 9,000,000 ms.
     */
    private long getSelectedInterval() {
        // Calculate the combined interval
        long total = 0;

        int hours = Integer.parseInt(hourSpinner.getSelectedItem().toString());
        int minutes = Integer.parseInt(minuteSpinner.getSelectedItem().toString());

        total += hours * 60 * 60 * 1000;
        total += minutes * 60 * 1000;

        return total;
    }

    /**
     * Uses the saved positions rather than the current selection, and reads through the adapters,
     * so the spinners must have their adapters first.
     */
    public long getStoredInterval() {
        // Get the stored values
        int storedHours = Integer.parseInt(hourSpinner.getItemAtPosition(settings.getValueSpinHours()).toString());
        int storedMinutes = Integer.parseInt(minuteSpinner.getItemAtPosition(settings.getValueSpinMinutes())
                .toString());

        return (storedHours * 60 * 60 * 1000) + (storedMinutes * 60 * 1000);
    }

    /**
     * Spinner positions are compared with the baseline fields because the listeners have already
     * written them into settings. Checkboxes are compared with settings because saveSettings has
     * not copied them yet.
     */
    private boolean settingsChanged() {
        return settings.getValueSpinHours() != initialHourIndex
                || settings.getValueSpinMinutes() != initialMinuteIndex
                || settings.isAutoCleanCleanCacheCheckedValue() != cleanCacheBox.isChecked()
                || settings.isAutoCleanEndAppsCheckedValue() != endAppsBox.isChecked()
                || settings.isAutoCleanDeleteBrowserFileCheckedValue() != deleteBrowserBox.isChecked()
                || settings.isAutoCleanUseWhitelistCheckedValue() != whitelistBox.isChecked()
                || settings.isShowToast() != showToastBox.isChecked()
                || settings.getFirstTimeAutoClean() != initialTime;
    }

    /**
     * Updates only the in-memory settings; callers persist them with settings.saveSettings
     * afterwards.
     */
    private void saveSettings() {
        settings.setAutoCleanCleanCacheChecked(cleanCacheBox.isChecked());
        settings.setAutoCleanEndAppsChecked(endAppsBox.isChecked());
        settings.setAutoCleanDeleteBrowserFileChecked(deleteBrowserBox.isChecked());
        settings.setAutoCleanUseWhitelistChecked(whitelistBox.isChecked());
        settings.setShowToast(showToastBox.isChecked());

        // Nothing to do or no interval set: disable the auto clean
        if (!(cleanCacheBox.isChecked() || endAppsBox.isChecked() || deleteBrowserBox.isChecked())
                || (settings.getValueSpinMinutes() == 0 && settings.getValueSpinHours() == 0)) {
            settings.setAutoCleanUpActivatedFlag(false);
        }
    }

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    private void cancelAlarm() {
        // The PendingIntent names the same service with request code 0 as in scheduleAlarm, so it
        // matches the alarm set by any earlier instance of this screen.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 0, new Intent(this, AutoCleanService.class), 0));
    }
    private void scheduleAlarm() {

        // Sets no alarm when auto cleanup is off or the selected interval is 0; any alarm
        // cancelled just before stays cancelled.
        if(settings.isAutoCleanUpActivatedValue()){
            long interval = getSelectedInterval();
            if (interval != 0) {
                Intent intent = new Intent(this, AutoCleanService.class);
                pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                // Repeating alarm
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                        pendingIntent);
                // Update the time
                settings.setFirstTimeAutoClean(System.currentTimeMillis());
                // The alarm now follows these values, so they become the baseline for settingsChanged.
                initialHourIndex = settings.getValueSpinHours();
                initialMinuteIndex = settings.getValueSpinMinutes();
                initialTime = settings.getFirstTimeAutoClean();
                // The alarm was just set, so the wait shown is the whole interval.
                showNextTime(getSelectedInterval());
            }
        }
    }
    private boolean initialEnabled = false;
    private long initialTime = 0;

    private void showNextTime(long next) {

        // Milliseconds become whole minutes and then hours plus minutes. For example 3,900,000 ms
        // is 65 minutes, shown as "1:05" hours, and 45 minutes is shown without padding.
        long rest = next / (1000 * 60);

        long remainingMinutes = rest % 60;


        long remainingHours = rest / 60;
        String minuteText = remainingHours > 0 && remainingMinutes < 10 ? "0" : "";
        minuteText = minuteText + String.valueOf(remainingMinutes);
        // A negative wait hides the text instead of showing it.
        if(remainingHours < 0 || remainingMinutes < 0){
            findViewById(R.id.tvNextTime).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.tvNextTime).setVisibility(View.VISIBLE);
            if(remainingHours > 0){
                ((TextView) findViewById(R.id.tvNextTime)).setText(getString(R.string.next_time)+" "+remainingHours+":"+minuteText+" "+getString(R.string.hours)+".");
            }else{
                ((TextView) findViewById(R.id.tvNextTime)).setText(getString(R.string.next_time)+" "+minuteText+" "+getString(R.string.minutes)+".");
            }
        }
        // Whatever the wait, the text stays hidden while activation is unticked.
        if(!activateBox.isChecked()){
            findViewById(R.id.tvNextTime).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When nothing differs, the alarm is left alone and nothing is persisted.
        if (settingsChanged()) {
            saveSettings();
            // cancel it first so the alarm get rescheduled on any update
            cancelAlarm();
            scheduleAlarm();
            settings.saveSettings(getActivity());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the screen is rebound after coming back, e.g. from the
        // whitelist editor.
        setupViews();
        ViewUtils.setupTitleBar(this, findViewById(R.id.reLaTitle), this);
    }

    /**
     * Lets the anonymous listeners pass the activity, where this would mean the listener.
     */
    public AutoCleanUpActivity getActivity(){
        return this;
    }
}
