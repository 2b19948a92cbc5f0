/*
 * Static helpers shared by the app-lock tests, all working on the single Robolectric application
 * and its default shared preferences. installApp and setForegroundApp prepare the device state the
 * app reads: packages with launcher filters, and usage stats whose most recent entry names the app
 * in front. idle and waitUntil drive the main looper, so delayed and posted work runs. Robolectric
 * never launches started activities itself, so nextStarted, openForResult and deliverResult carry
 * intents and results between the activities that tests build. draw sends touch events to a
 * LockPatternView grid.
 */
package com.calmevio.droidmaster.applock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.LockPatternView;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.PatternUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the app-lock tests share: prefs, installed apps, the app in front, drawing on the lock screens. */
final class AppLockTestSupport {
    private AppLockTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The stored form of a pattern given by its cell ids (0..8, row by row). */
    static String stored(int... cells) {
        // Ids map to cells through Cell.fromId, and the list is hashed with
        // PatternUtils.patternToSha1, so tests can compare the "pattern" preference with the
        // result.
        List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (int id : cells)
            pattern.add(LockPatternView.Cell.fromId(id));
        return PatternUtils.patternToSha1(pattern);
    }

    /** Installs a launchable app with a label. */
    static void installApp(String packageName, String label) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The package gets a real, empty file as its source path, and that file is removed when
        // the JVM exits.
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
        // The Main activity with a MAIN/LAUNCHER filter is what makes the package show up in
        // queries for launchable apps.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Feeds the usage stats so that the package is the app in front. */
    static void setForegroundApp(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The same entry is added under both intervals, so a query with either interval finds it.
        for (int interval : new int[]{UsageStatsManager.INTERVAL_BEST, UsageStatsManager.INTERVAL_DAILY}) {
            // The first and last timestamps are set wide enough to fall inside any query range,
            // and each call's last-used time goes 1000 ms further past now than the call before
            // (+1000, then +2000), so the latest call is always the most recent use.
            shadowOf(usage).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                    .setLastTimeUsed(now + (sequence += 1000)).build());
        }
    }

    /**
     * Static, so the counter keeps growing across calls and tests in the same JVM; it only ever
     * increases.
     */
    private static long sequence = 0;

    /**
     * Advances the Robolectric clock by the given time, running every main-looper task that falls
     * due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on other threads included); at most about 20 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds with a 10 ms sleep give the limit of about 20 s; the sleep lets background
        // threads progress, and idle runs whatever they posted to the main thread.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next started activity of the class, skipping others. */
    static Intent nextStarted(Class<?> type) {
        Intent intent;
        // Non-matching intents, including those with no component, are consumed too, so later
        // calls no longer see them.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        fail("not started: " + type.getSimpleName());
        // Not reached, because fail throws; the return is there only so the method compiles.
        return null;
    }

    /** Starts the lock screen the caller asked for with startActivityForResult. */
    static <T extends Activity> T openForResult(Activity caller, Class<T> type) {
        // Takes the caller's pending for-result request, then clears the application-wide queue so
        // that a later nextStarted does not meet the same intent again.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(app()).clearNextStartedActivities();
        assertTrue(request.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the finished lock screen's result back to its caller. */
    static void deliverResult(Activity caller, Activity lockScreen) {
        assertTrue("lock screen still open", lockScreen.isFinishing());
        // The lock screen's own intent is the one the caller started it with, and the caller's
        // shadow matches the result to its pending request by that intent.
        shadowOf(caller).receiveResult(lockScreen.getIntent(), shadowOf(lockScreen).getResultCode(),
                shadowOf(lockScreen).getResultIntent());
    }

    /** Draws the pattern (cell ids) on the lock screen's grid with the finger. */
    static void draw(Activity lockScreen, int... cells) {
        LockPatternView view = lockScreen.findViewById(R.id.lockpattern_view);
        assertNotNull(view);
        // The grid is 3 by 3, so each cell is a third of the view's width, and the view has to be
        // laid out first.
        float size = view.getWidth() / 3f;
        assertTrue("grid not laid out", size > 0);
        long time = SystemClock.uptimeMillis();
        // Sends cells.length + 1 events: DOWN on the first cell, MOVE on each later cell, and UP
        // repeating the last. For cells 0, 1, 2, 5 that is DOWN at 0, MOVE at 1, 2 and 5, then UP
        // at 5. Cell 5 is column 5 % 3 = 2, row 5 / 3 = 1, so it is touched at x = 2.5 size, y =
        // 1.5 size. Event times grow by 1 ms.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i, action, (cell % 3 + 0.5f) * size, (cell / 3 + 0.5f) * size, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
