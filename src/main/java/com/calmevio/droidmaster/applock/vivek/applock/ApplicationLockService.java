/*
 * Polls the foreground app every 500 ms with a Handler made on the main thread. When a package
 * from the space-separated locked list comes to the front while the master switch is enabled, it
 * records that package as lastApp, sets lockState to locked and starts PatternLock. The locked
 * list is kept in memory and refreshed both by the lockedapps.request broadcast and by changes to
 * lockedappskey in the default preferences. lockShownFor keeps later polls from starting the lock
 * screen again for the same app; it is cleared whenever another app, this app or no information is
 * in front.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.List;

/*
 * Watches the app in front. When a locked app comes to the front while the master switch is on, it stores the app
 * as "lastApp" and starts the lock screen (PatternLock). An unlocked app stays open until the user leaves it.
 */
public class ApplicationLockService extends Service {
    /**
     * Milliseconds between two foreground checks.
     */
    private static final long CHECK_INTERVAL = 500;

    private final Handler handler = new Handler();
    private SharedPreferences prefs;
    private String lockedApps = "";
    private String lockShownFor;
    /**
     * Keeps a second onStartCommand from posting another polling chain, which would double the
     * check rate.
     */
    private boolean watching = false;

    private final BroadcastReceiver lockedAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apps = intent.getStringExtra("lockedapps");
            // A broadcast without the extra falls back to the stored list.
            lockedApps = apps != null ? apps : prefs.getString("lockedappskey", "");
        }
    };

    // The app list saves a lock box's change in the prefs: take the new list at once
    private final SharedPreferences.OnSharedPreferenceChangeListener lockedAppsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("lockedappskey".equals(key))
                lockedApps = sharedPreferences.getString(key, "");
        }
    };

    private final Runnable watchForeground = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            // The Runnable reposts itself, so polling goes on until onDestroy removes it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    // The package in front, or "noInfo" without usage access
    public static String getForegroundPackage(Context context) {
        // UsageStatsManager exists from API 21, so older releases read the top task instead.
        if (Build.VERSION.SDK_INT < 21) {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)
                    .topActivity.getPackageName();
        }
        String topPackageName = "noInfo";
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Only apps used in the last five seconds come back. Without usage access the list is
        // empty, so the result stays noInfo.
        List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 5000, time);
        if (stats != null) {
            long lastUsed = Long.MIN_VALUE;
            for (UsageStats usageStats : stats) {
                // Because the test is >=, the later entry in the list wins when two apps have the
                // same last-used time.
                if (usageStats.getLastTimeUsed() >= lastUsed) {
                    lastUsed = usageStats.getLastTimeUsed();
                    topPackageName = usageStats.getPackageName();
                }
            }
        }
        return topPackageName;
    }

    /** Whether packageName is a whole entry of the space-separated locked list. */
    static boolean isLocked(String lockedApps, String packageName) {
        // Padding makes only whole entries match. In "com.a com.ab", the name "com.a" matches as "
        // com.a ", but the name "com.ab.x" does not.
        return (" " + lockedApps + " ").contains(" " + packageName + " ");
    }

    /** The space-separated locked list without the whole entry packageName. */
    static String withoutApp(String lockedApps, String packageName) {
        // Trace: removing "b" from "a b c" gives " a b c " → " a c " → "a c". A trailing space is
        // then appended, so the result is "a c ".
        return (" " + lockedApps + " ").replace(" " + packageName + " ", " ").trim() + " ";
    }

    void checkForegroundApp() {
        String foregroundApp = getForegroundPackage(this);
        if (foregroundApp.equals("noInfo") || foregroundApp.equals(getPackageName())) {
            lockShownFor = null; // the lock screen (or this app) is in front
            return;
        }
        // Same app as the last one locked: nothing happens while it is unlocked or while its lock
        // screen has already been started.
        if (foregroundApp.equals(prefs.getString("lastApp", ""))) {
            if (prefs.getString("lockState", "locked").equals("unlocked") || foregroundApp.equals(lockShownFor))
                return;
        } else {
            lockShownFor = null;
            // When lockWait is wait, the unlocked state survives a switch to another app.
            if (!prefs.getString("lockWait", "go").equals("wait"))
                prefs.edit().putString("lockState", "locked").apply(); // the user left the unlocked app
        }
        // A missing masterSwitchState counts as enabled.
        if (prefs.getString("masterSwitchState", "enabled").equals("enabled") && isLocked(lockedApps, foregroundApp)) {
            lockShownFor = foregroundApp;
            // The lastApp stored here is what later polls compare against in the branch above.
            prefs.edit().putString("lastApp", foregroundApp).putString("lockState", "locked").apply();
            Intent lockScreen = new Intent(this, PatternLock.class);
            // A service context can start an activity only with NEW_TASK set.
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockScreen);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lockedApps = prefs.getString("lockedappskey", "");
        registerReceiver(lockedAppsReceiver, new IntentFilter("lockedapps.request"));
        // SharedPreferences holds change listeners weakly, so this one is kept in a field to stay
        // registered.
        prefs.registerOnSharedPreferenceChangeListener(lockedAppsListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!watching) {
            watching = true;
            handler.post(watchForeground);
        }
        // With START_STICKY, the system recreates the service after killing it and calls this
        // again with a null intent. That intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this, the polling Runnable would keep reposting after the service is destroyed.
        handler.removeCallbacks(watchForeground);
        unregisterReceiver(lockedAppsReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(lockedAppsListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
