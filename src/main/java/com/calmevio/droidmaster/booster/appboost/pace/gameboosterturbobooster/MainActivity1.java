/*
 * Starts a worker that calls AppActions.killProcesses with the loaded kill mode and whitelist.
 * Meanwhile a Handler chain raises the progress bar by STEP every STEP_DELAY ms. The two meet in
 * step: the bar reaches 100 after twenty steps, about 800 ms, then keeps reposting at 100 until
 * the worker sets result, and then the freed amount is shown.
 */
package com.calmevio.droidmaster.booster.appboost.pace.gameboosterturbobooster;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.DensityUtils;

/**
 * The booster: its progress bar runs up while a worker thread ends the background apps not on the
 * whitelist as the one-click boost does; when both are done it shows the memory freed. The screen
 * takes the colour it is given.
 */
public class MainActivity1 extends Activity {

    public static final String EXTRA_COLOR = "com.example.droid.optimizer.color";
    public static final int STEP = 5;
    public static final int STEP_DELAY = 40;

    private ProgressBar progressBar;
    private TextView stateText;
    private TextView freedText;
    private final Handler handler = new Handler();
    /**
     * Volatile because the worker thread writes it and the step loop on the UI thread reads it.
     */
    private volatile AppScanResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booster_main);
        findViewById(R.id.liLaBooster).setBackgroundColor(getIntent().getIntExtra(EXTRA_COLOR, 0xFF28A3DF));
        progressBar = (ProgressBar) findViewById(R.id.pbBooster);
        stateText = (TextView) findViewById(R.id.tvBoosterState);
        freedText = (TextView) findViewById(R.id.tvBoosterFreed);
        // The settings are loaded on the UI thread before the worker reads the kill mode.
        final SettingsStore settingsStore = new SettingsStore();
        settingsStore.loadSettings(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                result = AppActions.killProcesses(MainActivity1.this, 2, settingsStore.getKillMode(),
                        AppActions.getWhitelist(MainActivity1.this, 0));
            }
        }).start();
        step(0);
    }

    private void step(final int progress) {
        progressBar.setProgress(progress);
        // At 100% the bar waits until the apps are ended.
        if (progress < 100 || result == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Math.min caps the bar at 100, so from then on each post only checks for
                    // result.
                    step(Math.min(progress + STEP, 100));
                }
            }, STEP_DELAY);
        } else {
            showResult();
        }
    }

    private void showResult() {
        stateText.setText(R.string.main_boost_done);
        freedText.setText(DensityUtils.format(this, result.amount));
        freedText.setVisibility(TextView.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending step posts so the loop ends with the activity. The worker thread keeps
        // running.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
