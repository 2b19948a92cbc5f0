/*
 * Builds the DashboardView, registers it on the AnalyticsTracker bus and drives it with string
 * messages. It sends start and stop on resume and pause, and back_pressed_close_result when Back
 * closes a result panel. Static fields carry state the dashboard shares. The tutorial-done flag is
 * saved on pause once isFirstLaunch is false. On API 21 and later, a PermissionDialog appears when
 * usage access is missing.
 */
package com.calmevio.droidmaster.main;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.dialogs.AboutDialogHelper;
import com.calmevio.droidmaster.dialogs.PermissionDialog;
import com.calmevio.droidmaster.events.AnalyticsTracker;
import com.calmevio.droidmaster.main.dashboard.DashboardView;
import com.calmevio.droidmaster.main.dashboard.FragmentFactory;

/**
 * The launcher screen: the dashboard, its first-launch tutorial and its result panels.
 */
public class MainActivity extends Activity {

    public static final int MENU_ABOUT = 1;
    private static final String PREFERENCES = "main";
    private static final String TUTORIAL_DONE = "tutorial_done";

    /** True until the tutorial is finished or skipped. */
    public static boolean isFirstLaunch;
    /** The dashboard refreshes itself only while this is true. */
    public static boolean isInForeground;
    /** Counts the result panel closes; the dashboard resets it on the third. */
    public static int currentStep;
    /** Not 0 while a result panel is open: Back then closes the panel. */
    public static int backPressMode;
    /** The running main screen. */
    public static Context appContext;
    /** The last state set by the dashboard's panels. */
    public static int state;

    private DashboardView dashboardView;

    public static void setState(int newState) {
        state = newState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Holds this activity itself, so it always points at the most recently created instance.
        appContext = this;
        // Reset on every create, so a panel mode left by an earlier instance does not capture
        // Back.
        backPressMode = 0;
        // This stays a first launch until the flag is stored, which only onPause does, after
        // isFirstLaunch turns false.
        isFirstLaunch = !getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(TUTORIAL_DONE, false);
        // The dashboard starts its refresh chain in its constructor only while this is true.
        isInForeground = true;
        dashboardView = new DashboardView(this, findViewById(android.R.id.content), new FragmentFactory());
        // The bus holds trackers statically, so this register and the unregister in onDestroy must
        // stay paired.
        AnalyticsTracker.EventBroadcaster.register(dashboardView);
        if (!hasUsageAccess()) {
            // hasUsageAccess is always true below API 21, so the dialog only ever appears on newer
            // releases.
            new PermissionDialog(this, 1).show();
        }
    }

    private boolean hasUsageAccess() {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. MODE_DEFAULT and every other mode are treated as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Messages go out synchronously, so the dashboard has handled start before onResume
        // returns.
        AnalyticsTracker.EventBroadcaster.send("start");
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        AnalyticsTracker.EventBroadcaster.send("stop");
        // Nothing is written while isFirstLaunch is true, so the tutorial shows again on the next
        // launch.
        if (!isFirstLaunch) {
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
            editor.putBoolean(TUTORIAL_DONE, true);
            editor.apply();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.EventBroadcaster.unregister(dashboardView);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The mode is cleared before the message goes out, so Back closes the panel and the
        // activity stays open.
        if (backPressMode != 0) {
            backPressMode = 0;
            AnalyticsTracker.EventBroadcaster.send("back_pressed_close_result");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            return AboutDialogHelper.show(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
