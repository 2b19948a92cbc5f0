/*
 * Shows the pattern check in front of a locked app. onCreate reads the saved pattern and the
 * package stored under "lastApp", then launches LockPatternActivity in compare mode with a link to
 * ForgetPasswordActivity. The result sets the shared "lockState" preference to unlocked or locked.
 * When unlocked, "lockWait" is set to wait, the locked app is relaunched after half a second, and
 * "lockWait" becomes go after one second. A public static reference and a "finish_activity"
 * broadcast expose the live instance to other code.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternActivity;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.util.Settings;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PatternLock extends Activity {

    /**
     * Points at the most recently created instance; onCreate sets it and this class never clears
     * it.
     */
    public static Activity activeInstance;
    String foregroundApp ;
    String savedPattern;
    char patternChars[];
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int lockTimeout = 999;
    /**
     * Finishes this activity when a "finish_activity" broadcast arrives. It is registered at the
     * end of onCreate and unregistered in onStop, so it listens only until the activity first
     * stops.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_activity")) {
                finish();
            }
        }
    };
    /**
     * Package of the app being guarded, read from "lastApp"; it holds "empty" when that preference
     * is unset.
     */
    String lockedApp = "none";

    /**
     * API 21 and later use usage statistics; older versions ask ActivityManager for the top task.
     */
    public String getForegroundApp() {
        if (Build.VERSION.SDK_INT >= 21) {
            return getForegroundAppLollipop();
        } else {
            return getForegroundAppLegacy();
        }
    }

    @TargetApi(21)
    public String getForegroundAppLollipop() {

        // Returned when no usage stats come back for the queried window.
        String result = "noInfo";
        UsageStatsManager usage = (UsageStatsManager) getSystemService( Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();

        // Only the last five seconds are queried (5 * 1000 ms), so an app not used within that
        // window is not seen.
        List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 5, time);

        if (stats != null) {
            // Keyed by last-used time, so lastKey gives the most recently used package. Two
            // entries with the same timestamp keep only the one put later.
            SortedMap<Long,UsageStats> statsSorted = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                statsSorted.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!statsSorted.isEmpty()) {
                result = statsSorted.get(statsSorted.lastKey()).getPackageName();
            }
        }
        return result;
    }

    /**
     * getRunningTasks(1) returns at most the single top task; get(0) throws if the list is empty.
     */
    public String getForegroundAppLegacy() {
        ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1).get(0);
        return foregroundTaskInfo.topActivity.getPackageName();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 2: {
                switch (resultCode) {
                    case RESULT_OK: {                   // USER CORRECTLY ENTERED PATTERN
                        Log.w("patternLockLogs", "User passed the pattern");
                        prefsEditor.putString("lockState", "unlocked");
                        prefsEditor.apply();
                        Log.w("patternLockLogs", "lockedApp is: " + lockedApp);

                        finish();
                        break;
                    }
                    case RESULT_CANCELED: {
                        Log.w("patternLockLogs", "User canceled the pattern patternlock class");
                        // Clearing lastLock and forcing the locked state keeps the guarded app
                        // locked after a cancel.
                        prefsEditor.putString("lastLock", null);
                        prefsEditor.putString("lockState", "locked");
                        lockTimeout = 0;
                        prefsEditor.apply();
                        finish();
                        break;
                    }
                }
                break;
            }
        }

        // Runs after every result. apply updates the in-memory preferences at once, so a value
        // just written above is already seen here.
        if(prefs.getString("lockState", "locked").equals("unlocked")) {
            // "wait" is held for about one second, until the second delayed runnable writes "go".
            prefsEditor.putString("lockWait", "wait");
            prefsEditor.apply();
            Handler hand = new android.os.Handler();
            // After 500 ms this looks up the foreground app, logs it and then tries to start
            // lockedApp's launch intent.
            hand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        foregroundApp = getForegroundApp();
                    } else {
                        ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE))
                                .getRunningTasks(1).get(0);
                        foregroundApp = foregroundTaskInfo.topActivity.getPackageName();
                    }
                    Log.w("patternLockLogs", "ON FOREGROUND: "+foregroundApp);
                    if (!foregroundApp.equals(lockedApp)) {
                        if (!foregroundApp.equals("com.example.applock")) {
                            if (!lockedApp.equals("empty")) {

                            }
                        }
                    }
                            try {
                                // getLaunchIntentForPackage yields null when the package has no
                                // launch intent, which includes the "empty" fallback. Failures to
                                // start are only printed.
                                Intent i=getPackageManager().getLaunchIntentForPackage(lockedApp);
                                startActivity(i);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                }
            },500);
            hand = new android.os.Handler();
            // After 1000 ms the wait flag is set back to go.
            hand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prefsEditor.putString("lockWait", "go");
                    prefsEditor.apply();
                }
            },1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("patternLockLogs", "Pattern activity started");
        activeInstance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        // Stealth mode in the pattern library follows the hidePattern setting from
        // Settings2Activity, and it is reapplied on every launch.
        if (prefs.getBoolean("hidePattern", false)) {
            Settings.Display.setStealthMode(getApplicationContext(), true);
        } else {
            Settings.Display.setStealthMode(getApplicationContext(), false);
        }
        lockedApp = prefs.getString("lastApp", "empty");
        savedPattern = prefs.getString("pattern", "none");
        // Turns the stored String into the char array that compare mode expects, reversing
        // CreatePattern's conversion. With no saved pattern, the chars of "none" are sent.
        patternChars = savedPattern.toCharArray();
        Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getBaseContext(), LockPatternActivity.class);
        patternIntent.putExtra("com.example.applock", lockedApp);
        patternIntent.putExtra(LockPatternActivity.EXTRA_PATTERN, patternChars);
        patternIntent.putExtra(LockPatternActivity.EXTRA_INTENT_FORGOT_PATTERN, new Intent(getBaseContext(), ForgetPasswordActivity.class));
        patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 2 is the value onActivityResult matches on.
        startActivityForResult(patternIntent, 2);
        registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws if the receiver is no longer registered, for example on a
            // second onStop after a restart, since only onCreate registers it. That exception is
            // ignored.
            unregisterReceiver(finishReceiver);
        } catch (RuntimeException ex) {
        }
    }
}
