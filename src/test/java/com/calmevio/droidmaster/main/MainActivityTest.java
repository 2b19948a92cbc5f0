/*
 * Robolectric tests drive the main screen from a fixed device state that setUp builds: a sticky
 * charging battery broadcast, 40% free RAM, a data partition that is a quarter free, and a
 * finished tutorial. MainActivity keeps several static fields, so they are reset before each test,
 * and an analytics listener is registered and later removed. The tests move the main looper's
 * clock with the idle helpers so that delayed UI work runs. They then read results back from
 * views, the stats and settings stores, the shadow ActivityManager's last ended package and the
 * started intents. countRing runs one shared counting sequence against each ring view.
 */
package com.calmevio.droidmaster.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanersActivity;
import com.calmevio.droidmaster.actions.junkfinder.JunkFinderActivity;
import com.calmevio.droidmaster.actions.oneclicksettings.OneClickCleanUpSettingsActivity;
import com.calmevio.droidmaster.applock.vivek.applock.FirstLock;
import com.calmevio.droidmaster.booster.appboost.pace.gameboosterturbobooster.MainActivity1;
import com.calmevio.droidmaster.dialogs.PermissionDialog;
import com.calmevio.droidmaster.dialogs.RecommendDialog;
import com.calmevio.droidmaster.dialogs.ShareAchievementDialog;
import com.calmevio.droidmaster.events.AnalyticsTracker;
import com.calmevio.droidmaster.ranking.AchievementBar;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;
import com.calmevio.droidmaster.views.ColoredBackgroundView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTypeface;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The main screen's jobs, each run from MainActivity as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * KEEP is the whitelisted package that should stay running, while OTHER and SECOND are the
     * ones expected to be ended.
     */
    private static final String OTHER = "com.other.app";
    private static final String KEEP = "com.keep.app";
    private static final String SECOND = "com.second.app";

    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Holds every message sent through EventBroadcaster during a test, in order, for count() to
     * tally.
     */
    private final ArrayList<Object> messages = new ArrayList<>();
    private final AnalyticsTracker listener = new AnalyticsTracker() {
        @Override
        public void onMessage(Object message) {
            messages.add(message);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast that the dashboard reads at start: 45 of 100, charging on AC,
        // 4000 mV, and 305, which Android counts in tenths of a degree and the battery panel shows
        // as 30°C.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 305);
        app.sendStickyBroadcast(battery);
        // The RAM ring shows this 40% unless a test changes it.
        setFreeRam(40);
        // 1000 blocks with 250 free and 250 available make the storage ring read 25%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        // Marks the tutorial as done so most tests open straight onto the dashboard; the tutorial
        // tests clear it again.
        app.getSharedPreferences("main", 0).edit().putBoolean("tutorial_done", true).commit();
        // These fields are static and outlive any one activity, so each test starts them from
        // known values.
        MainActivity.currentStep = 0;
        MainActivity.backPressMode = 0;
        MainActivity.state = -1;
        // Registered here and removed in tearDown, so messages from one test are never counted in
        // another.
        AnalyticsTracker.EventBroadcaster.register(listener);
    }

    @After
    public void tearDown() {
        AnalyticsTracker.EventBroadcaster.unregister(listener);
        // A controller that the test has already destroyed is not driven through the lifecycle a
        // second time.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void setFreeRam(int percent) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MemoryInfo counts bytes, so the total from MemoryUtils is scaled by 1024*1024. The free
        // part is multiplied before it is divided so integer division keeps it; for example, 40
        // gives totalMem*40/100.
        memory.totalMem = (long) (MemoryUtils.getTotalRam() * 1024 * 1024);
        memory.availMem = memory.totalMem * percent / 100;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    private void setRunning(String... packages) {
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String p : packages) {
            // Pids count up from 1000 and each process lists only its own package, so every
            // process maps to exactly one package.
            processes.add(new ActivityManager.RunningAppProcessInfo(p, 1000 + processes.size(), new String[]{p}));
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The process name matches the package so that processes from setRunning line up with
        // these installs; the label is what the RAM panel shows.
        info.applicationInfo.processName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private MainActivity start() {
        // The extra five seconds of looper time let delayed start-up work finish before any
        // assertions run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(5);
        return controller.get();
    }

    private static void idle(int seconds) {
        // This moves the main looper's clock on and runs every posted task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(MainActivity a, int id) {
        // The view is cast, so the id must belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        // Sends a raw down and up 50 ms apart at the same point, so touch listeners on the view
        // see the tap, which performClick would bypass.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private int count(Object message) {
        int n = 0;
        for (Object m : messages) {
            // Matches by equals, so count("update") counts every equal message, whichever instance
            // was sent.
            n += m.equals(message) ? 1 : 0;
        }
        return n;
    }

    @Test
    @Config(instrumentedPackages = "com.calmevio.droidmaster.main.dashboard") // its clock follows the looper's
    public void dashboardShowsTheRingsAndFollowsFreeRam() {
        // A fixed last-action time, with the clock set one hour later, gives the dashboard a past
        // action to show.
        long lastAction = 1700000000000L;
        SystemClock.setCurrentTimeMillis(lastAction + 3600000L);
        StatsStore stats = new StatsStore(app);
        stats.setLastUpdate(lastAction);
        // Five stopped apps give 5 of 100 rank points, shown as "5/100" and as 5% on the rank
        // ring.
        stats.setStoppedApps(5);
        stats.save(false);
        MainActivity a = start();

        // The free RAM from setUp gives 40%, the StatFs stats give the 25% storage ring, and the
        // sticky broadcast gives the 45% battery ring.
        assertEquals("40%", text(a, R.id.tvOneClickPercentage));
        assertFalse(text(a, R.id.tvOneClickMemoryFreeValue).isEmpty());
        assertFalse(text(a, R.id.tvOneClickMemoryTotalValue).isEmpty());
        assertEquals("25%", text(a, R.id.tvInfoViewSpacePercentage));
        assertEquals(MemoryUtils.formatSize(MemoryUtils.getFreeStorage()), text(a, R.id.tvSdFreeValue));
        assertEquals(MemoryUtils.formatSize(MemoryUtils.getTotalStorage()), text(a, R.id.tvSdTotalValue));
        AchievementRanking ranking = new AchievementRanking(app, new StatsStore(app));
        assertEquals(ranking.getRankName(), text(a, R.id.tvRank));
        assertEquals("5/100", text(a, R.id.tvRankPoints));
        assertEquals("5%", text(a, R.id.tvInfoViewRankPercentage));
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.ivRank)).getDrawable());
        assertEquals("45%", text(a, R.id.tvInfoViewSpacePercentageBattery));
        assertEquals("Charging\nvia AC", text(a, R.id.batterylabel));
        // The last action is formatted with this pattern in the default locale and time zone.
        assertEquals(new SimpleDateFormat("EEE dd MMM yyyy HH:mm").format(new Date(lastAction)), text(a, R.id.tvLastAction));

        // The colour is kept so the test can prove the background changes when free RAM drops.
        int colour = ((ColoredBackgroundView) a.findViewById(R.id.vColoredBackground)).getColor();
        setFreeRam(10);
        stats = new StatsStore(app);
        stats.setStoppedApps(40);
        stats.save(false);
        // Eight seconds of looper time let the dashboard refresh from the new RAM reading and
        // stats.
        idle(8);
        // a ring that showed a one-digit value follows the new one
        assertEquals("40%", text(a, R.id.tvInfoViewRankPercentage));
        assertEquals("10%", text(a, R.id.tvOneClickPercentage));
        assertNotEquals(colour, ((ColoredBackgroundView) a.findViewById(R.id.vColoredBackground)).getColor());
        // The refresh also records 40 as the highest percentage in the stored stats.
        assertEquals(40, new StatsStore(app).getHighestPercentage());
    }

    @Test
    public void firstLaunchShowsTheIntroAndTheFiveTooltipsUntilDone() {
        // Clearing "main" removes tutorial_done, so this start counts as a first launch.
        app.getSharedPreferences("main", 0).edit().clear().commit();
        MainActivity a = start();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        // The intro text must use the segoepr.ttf typeface, whose file name the shadow keeps.
        assertEquals("segoepr.ttf", ((ShadowTypeface) Shadow.extract(((TextView) intro.findViewById(R.id.intro))
                .getTypeface())).getFontDescription().getFamilyName());

        intro.findViewById(R.id.bok).performClick();
        ViewGroup tooltips = (ViewGroup) a.findViewById(R.id.tooltip_container);
        String[] help = a.getResources().getStringArray(R.array.helpcontent);
        // The current tooltip is the container's last child, and its text follows helpcontent by
        // step.
        TextView tip = (TextView) tooltips.getChildAt(tooltips.getChildCount() - 1);
        assertEquals(help[0], tip.getText().toString());
        TextView next = (TextView) a.findViewById(R.id.next);
        // Four clicks move from the first tip to the fifth, where the button reads "Done".
        for (int step = 1; step < 5; step++) {
            next.performClick();
        }
        tip = (TextView) tooltips.getChildAt(tooltips.getChildCount() - 1);
        assertEquals(help[4], tip.getText().toString());
        assertEquals("Done", next.getText().toString());
        next.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());

        controller.pause().stop().destroy();
        a = start();
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());
        // The intro is not shown again, so only one dialog was shown across both starts.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void skipEndsTheTutorialForGood() {
        app.getSharedPreferences("main", 0).edit().clear().commit();
        MainActivity a = start();
        // Skip hides the help straight from the first tip, and the restart below proves it stays
        // hidden.
        a.findViewById(R.id.skip).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());
        controller.pause().stop().destroy();
        a = start();
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());
    }

    @Test
    public void oneClickBoostEndsTheAppsNotOnTheWhitelistOncePerTap() {
        // KEEP is whitelisted and is the only app running, so the first tap has nothing to end.
        SettingsStore.writeWhitelist(new ArrayList<>(Arrays.asList(KEEP)), app);
        StatsStore stats = new StatsStore(app);
        // Both this test and the dialog test set status 2 before the one-click tap that shows
        // RecommendDialog.
        stats.setStatus(2);
        stats.save(false);
        setRunning(KEEP);
        MainActivity a = start();
        ActivityManager am = app.getSystemService(ActivityManager.class);

        tap(a.findViewById(R.id.btnOneClick));
        idle(1);
        // Each boost sends one "update" message, so the count rises by one per tap.
        assertEquals(1, count("update"));
        // No package was ended: the shadow reports the last package passed to
        // killBackgroundProcesses.
        assertEquals(null, shadowOf(am).getBackgroundPackage());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reLaResult).getVisibility());
        assertEquals(a.getString(R.string.main_memory_freed), text(a, R.id.tvResultTitle));
        // Nothing was ended, so the freed amount is zero as DensityUtils formats it.
        assertEquals(DensityUtils.format(app, 0), text(a, R.id.tvResultValue));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecommendDialog);

        setRunning(KEEP, OTHER);
        tap(a.findViewById(R.id.btnOneClick));
        idle(1);
        assertEquals(2, count("update"));
        assertEquals(OTHER, shadowOf(am).getBackgroundPackage());
        // The recommend dialog is shown only once, even though the second tap also finished a
        // boost.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The fab button runs the same boost and sends its own "update".
        a.findViewById(R.id.fab_b).performClick();
        idle(1);
        assertEquals(3, count("update"));

        // "End running apps" unticked while the dashboard is open counts from the next tap
        SettingsStore oneClick = new SettingsStore();
        // The unticked setting is saved while the screen is open and must take effect on the next
        // tap, without a restart.
        oneClick.setOneClickEndAppsChecked(false);
        oneClick.saveSettings(app);
        setRunning(KEEP, SECOND);
        tap(a.findViewById(R.id.btnOneClick));
        a.findViewById(R.id.fab_b).performClick();
        idle(1);
        // SECOND stays running, so the last ended package is still OTHER from the earlier tap.
        assertEquals(OTHER, shadowOf(am).getBackgroundPackage());

        assertTrue(a.findViewById(R.id.fab_b).performLongClick()); // consumed: no click on release
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(OneClickCleanUpSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives this colour in the shared colour extra.
        assertEquals(0xFF283649, settings.getIntExtra("com.example.droid.optimizer.color", 0));
    }

    @Test
    public void resultPanelsOpenAndCloseAndEveryThirdCloseResetsTheState() {
        // Registers a settings activity for the power usage intent, so the battery panel's stats
        // button has something to start.
        Intent usage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        ResolveInfo usageScreen = new ResolveInfo();
        usageScreen.activityInfo = new android.content.pm.ActivityInfo();
        usageScreen.activityInfo.packageName = "com.android.settings";
        usageScreen.activityInfo.name = "PowerUsage";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(usage, usageScreen);
        MainActivity a = start();
        View result = a.findViewById(R.id.reLaResult);

        a.findViewById(R.id.infoViewSpace).performClick();
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(a.getString(R.string.main_storage_free), text(a, R.id.tvResultTitle));
        assertEquals(MemoryUtils.getStorageResult(app).summary, text(a, R.id.tvResultValue));
        a.findViewById(R.id.btnClose).performClick();
        // The panel hides after a short delay, so the looper must move on before the check.
        idle(1);
        assertEquals(View.GONE, result.getVisibility());
        // currentStep counts closed panels: it is one after the storage panel closes.
        assertEquals(1, MainActivity.currentStep);

        a.findViewById(R.id.infoViewSpacebatt).performClick();
        // The battery panel opens after a delay, and two seconds covers it.
        idle(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.reLaResultBattery).getVisibility());
        assertEquals("45% (charging)", text(a, R.id.tvCurrentBatteryStateText));
        assertEquals("4000 mV", text(a, R.id.tvCurrentBatteryVoltText));
        // 305 tenths of a degree is shown in whole degrees as 30°C.
        assertEquals("30°C", text(a, R.id.tvCurrentBatteryTemperatureText2));
        assertEquals(new SimpleDateFormat("EEE dd MMM, HH:mm").format(new Date(new StatsStore(app).getLastLaunch())),
                text(a, R.id.tvLastTimeChargedText));
        // Opening the dashboard records a launch time, and the panel formats it as the last time
        // charged.
        assertTrue(new StatsStore(app).getLastLaunch() > 0);
        a.findViewById(R.id.btnOpenAppBatteryStats).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(a).getNextStartedActivity().getAction());
        // Back closes the open panel rather than the screen, and counts as the second close.
        a.onBackPressed();
        idle(1);
        assertEquals(View.GONE, result.getVisibility());
        assertFalse(a.isFinishing());
        assertEquals(2, MainActivity.currentStep);

        a.findViewById(R.id.infoViewRank).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.svResultRank).getVisibility());
        assertEquals(a.getString(R.string.rank1) + " 1: " + new AchievementRanking(app, new StatsStore(app)).getRankTitle(),
                text(a, R.id.tvResultRank));
        // state stays -1 while the rank panel is open. It becomes 0 on the third close, when
        // currentStep also drops back to 0.
        assertEquals(-1, MainActivity.state);
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(0, MainActivity.currentStep);
        assertEquals(0, MainActivity.state);

        idle(1);
        // With no panel open, Back finishes the screen; idle(1) first lets the close animation
        // finish.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void ramPanelListsTheRunningAppsShowsDetailsAndStopsThemAll() {
        install(OTHER, "Other app");
        install(SECOND, "Second app");
        install(KEEP, "Kept system app");
        // The system flag and the whitelist keep KEEP out of the user list, which therefore holds
        // two rows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(KEEP).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        SettingsStore.writeWhitelist(new ArrayList<>(Arrays.asList(KEEP)), app);
        setRunning(OTHER, SECOND, KEEP);
        MainActivity a = start();

        a.findViewById(R.id.oneClickRingColor).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.liLaResultRam).getVisibility());
        ViewGroup user = (ViewGroup) a.findViewById(R.id.flLaClosedUserAppsLayoutContainer);
        assertEquals(2, user.getChildCount());
        // The first row is OTHER, and its details show the label, the package and a "0x" stopped
        // count.
        user.getChildAt(0).performClick();
        idle(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.reLaAdditionalAppInfoRam).getVisibility());
        assertEquals("Other app", text(a, R.id.tvAppNameRam));
        assertEquals(OTHER, text(a, R.id.tvPackageNameRam));
        assertEquals("0x", text(a, R.id.tvAppWasClosedCount));
        // The whitelist button toggles: the first press adds the package and the second removes
        // it.
        a.findViewById(R.id.btnAddToWhitelist).performClick();
        assertTrue(SettingsStore.readWhitelist(app).contains(OTHER));
        a.findViewById(R.id.btnAddToWhitelist).performClick();
        assertFalse(SettingsStore.readWhitelist(app).contains(OTHER));
        a.findViewById(R.id.btnCloseAppInfosRam).performClick();
        idle(1);

        // the panel opened again after Back left the details open is not dimmed
        user.getChildAt(0).performClick();
        idle(1);
        a.onBackPressed();
        a.findViewById(R.id.oneClickRingColor).performClick();
        // The dimming view must be cleared even though Back left the details open.
        assertEquals(View.GONE, a.findViewById(R.id.vBlackRam).getVisibility());

        // a Stop in the details keeps its +1 when free RAM reaches a new high
        user.getChildAt(0).performClick();
        idle(1);
        // Free RAM rises to 60%, and OTHER is no longer running when it is stopped from the
        // details.
        setFreeRam(60);
        setRunning(SECOND, KEEP);
        a.findViewById(R.id.btnRamStopApp).performClick();
        idle(2);
        assertEquals(View.GONE, user.getChildAt(0).getVisibility());
        // The stop is counted once in the stats, the row hides, and stoppedApps becomes 1.
        assertEquals(1, new StatsStore(app).getStoppedApps());

        // Stop all skips the app stopped before; no step holds the main thread (a wait there moves its clock on)
        a.findViewById(R.id.btnStopAllApps).performClick();
        // OTHER was stopped already and is skipped, so the last package ended is SECOND.
        assertEquals(SECOND, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        setRunning(KEEP);
        View result = a.findViewById(R.id.liLaResultCloseApps);
        // Waits in 100 ms steps, at most 50 of them, for the result panel; each step must move the
        // clock by less than a second.
        for (int i = 0; i < 50 && result.getVisibility() != View.VISIBLE; i++) {
            long before = SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(SystemClock.uptimeMillis() - before < 1000);
        }
        // the whitelisted system app counts as not stopped; the free memory is the one measured
        assertEquals("1 " + a.getString(R.string.apps_closed) + "\n" + a.getString(R.string.not_killed_whitelist_items)
                + ": 1\n" + a.getString(R.string.new_free_memory) + ": 60%", text(a, R.id.tvResultCache));
        // OTHER and SECOND are each recorded once in the stopped-apps list, and the stats total
        // rises from 1 to 2.
        assertEquals(1, AppLists.getCount(AppLists.loadStoppedApps(app), OTHER));
        assertEquals(1, AppLists.getCount(AppLists.loadStoppedApps(app), SECOND));
        assertEquals(2, new StatsStore(app).getStoppedApps());
        long before = SystemClock.uptimeMillis();
        // Clicking the result must return within a second of clock time, and it empties the user
        // list.
        result.performClick();
        assertTrue(SystemClock.uptimeMillis() - before < 1000);
        assertEquals(0, user.getChildCount());
    }

    @Test
    public void rankPanelShowsMedalsRankIconsAndSharesANewRank() {
        StatsStore stats = new StatsStore(app);
        // 1000 MB of junk and 60 stopped apps are enough to reach rank 3.
        stats.setJunkDeletedMb(1000);
        stats.setStoppedApps(60);
        stats.save(false);
        MainActivity a = start();
        AchievementRanking ranking = new AchievementRanking(app, new StatsStore(app));
        assertEquals(3, ranking.getRank());

        // the new rank and the pending achievement open the share dialog and the rank panel
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareAchievementDialog);
        assertEquals(View.VISIBLE, a.findViewById(R.id.svResultRank).getVisibility());
        // With these stats, only the junk and killer medals are earned.
        assertEquals(View.GONE, a.findViewById(R.id.ivAchievGoodNightMedal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivAchievJunkMedal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivAchievKillerMedal).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ivAchievAutoMedal).getVisibility());
        assertEquals(": 60", text(a, R.id.tvAchievement3Current));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.flRankingPics)).getChildCount());
        // Achievement 3 shows the 60 stopped apps, and its bar sits at 0.05 of the way to the next
        // medal.
        assertEquals(0.05f, ((AchievementBar) a.findViewById(R.id.achievementRange3)).getFraction(), 0.001f);

        a.findViewById(R.id.btnShareRank).performClick();
        ShareAchievementDialog share = (ShareAchievementDialog) ShadowDialog.getLatestDialog();
        // Gaining focus twice must not add the share picture twice, so the container keeps a
        // single child.
        share.onWindowFocusChanged(true);
        share.onWindowFocusChanged(false);
        share.onWindowFocusChanged(true);
        assertEquals(1, ((ViewGroup) share.findViewById(R.id.liLaSharePicAndTv)).getChildCount());
        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share button starts a chooser that wraps a PNG send intent with a stream, and it
        // closes the dialog.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(share.isShowing());

        a.findViewById(R.id.btnBrag).performClick();
        // Brag opens a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void aRankReachedWhileTheScreenFinishesShowsOnThatScreen() {
        MainActivity a = start();
        // A second MainActivity is created and destroyed, so the newest instance is gone while the
        // first one still exists.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        StatsStore stats = new StatsStore(app);
        stats.setJunkDeletedMb(1000);
        stats.setStoppedApps(60);
        stats.save(false);
        // The stats reach a new rank while the first screen is finishing, and the "start" message
        // then triggers the rank checks.
        a.finish();
        AnalyticsTracker.EventBroadcaster.send("start");
        // the new rank's dialog and the medal's, both on the finishing screen
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each dialog is built on the finishing screen, not on the destroyed one.
            assertEquals(a, ((ContextWrapper) d.getContext()).getBaseContext());
        }
    }

    @Test
    public void achievementBarMeasuresTheWayToTheNextMedal() {
        AchievementBar bar = new AchievementBar(app);
        View check = new View(app);
        bar.setAchievementType(3);
        // These are the thresholds for achievement type 3 at its three medal levels.
        long bronze = AchievementRanking.getThreshold(3, '1');
        long silver = AchievementRanking.getThreshold(3, '2');
        long gold = AchievementRanking.getThreshold(3, '3');
        // Half the bronze threshold fills half the bar.
        bar.setProgress(bronze / 2, check, null);
        assertEquals(0.5f, bar.getFraction(), 0.02f);
        // Midway between bronze and silver also gives half, because the bar measures only the
        // stretch to the next medal.
        bar.setProgress((bronze + silver) / 2, check, null);
        assertEquals(0.5f, bar.getFraction(), 0.02f);
        assertEquals(View.GONE, check.getVisibility());
        // Reaching gold fills the bar and shows the check view, which stays hidden until then.
        bar.setProgress(gold, check, null);
        assertEquals(1f, bar.getFraction(), 0f);
        assertEquals(View.VISIBLE, check.getVisibility());
    }

    @Test
    public void shortcutsOpenTheirScreensWithTheirColours() {
        MainActivity a = start();
        // Each row holds a button id, the activity it must start and its colour extra. Auto
        // cleanup takes whatever colour the background currently has.
        Object[][] shortcuts = {
                {R.id.btnapplock, FirstLock.class, 0xFF97C024},
                {R.id.btnCleanUp, JunkFinderActivity.class, 0xFFF26024},
                {R.id.btnBooster, MainActivity1.class, 0xFF28A3DF},
                {R.id.btnOneClickSettings, OneClickCleanUpSettingsActivity.class, 0xFFF26024},
                {R.id.btnPrivacy, AppManagerActivity.class, 0xFFE92064},
                {R.id.btnAppManager, AppManagerActivity.class, 0xFF00796B},
                {R.id.btnAutoCleanUp, AutoCleanersActivity.class,
                        ((ColoredBackgroundView) a.findViewById(R.id.vColoredBackground)).getColor()},
        };
        for (Object[] shortcut : shortcuts) {
            a.findViewById((Integer) shortcut[0]).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) shortcut[1]).getName(), started.getComponent().getClassName());
            assertEquals(shortcut[2], started.getIntExtra("com.example.droid.optimizer.color", 0));
            // Privacy and App manager open the same activity; only btnPrivacy sets the "privacy"
            // extra, and each gets its own colour.
            assertEquals(shortcut[0].equals(R.id.btnPrivacy), started.getBooleanExtra("privacy", false));
        }
    }

    @Test
    public void boosterShowsItsProgressEndsTheAppsAndShowsTheMemoryFreed() throws InterruptedException {
        MainActivity a = start();
        a.findViewById(R.id.btnBooster).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Set before the booster starts, so it has an app to end.
        setRunning(OTHER);
        MainActivity1 booster = Robolectric.buildActivity(MainActivity1.class, intent).setup().get();
        ProgressBar progress = (ProgressBar) booster.findViewById(R.id.pbBooster);
        TextView freed = (TextView) booster.findViewById(R.id.tvBoosterFreed);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // the apps are ended while the bar runs
        for (int i = 0; i < 1000 && shadowOf(am).getBackgroundPackage() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(OTHER, shadowOf(am).getBackgroundPackage());
        // The apps are ended while the progress bar is still short of 100 and the freed text is
        // still hidden.
        assertTrue(progress.getProgress() < 100);
        assertEquals(View.INVISIBLE, freed.getVisibility());
        // Each round sleeps 100 ms of real time and moves the looper on two seconds, for up to 100
        // rounds, until the freed text appears.
        for (int i = 0; i < 100 && freed.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(2);
        }
        assertEquals(100, progress.getProgress());
        assertEquals(View.VISIBLE, freed.getVisibility());
        assertEquals(DensityUtils.format(app, 0), freed.getText().toString());
        // The booster's background takes the colour the dashboard sent in the intent.
        assertEquals(0xFF28A3DF, ((android.graphics.drawable.ColorDrawable)
                booster.findViewById(R.id.liLaBooster).getBackground()).getColor());
    }

    @Test
    public void recommendAboutAndPermissionDialogsOpenTheirPages() {
        // With usage stats access denied, the permission dialog appears at start.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        StatsStore stats = new StatsStore(app);
        stats.setStatus(2);
        stats.save(false);
        MainActivity a = start();
        PermissionDialog permission = (PermissionDialog) ShadowDialog.getLatestDialog();
        permission.findViewById(R.id.btnNext).performClick();
        // Next opens the usage access settings and closes the dialog.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(permission.isShowing());

        tap(a.findViewById(R.id.btnOneClick));
        idle(1);
        RecommendDialog recommend = (RecommendDialog) ShadowDialog.getLatestDialog();
        recommend.findViewById(R.id.tvRecommend).performClick();
        // The share is recorded on the application rather than on the activity.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.try_this_text)));
        recommend.findViewById(R.id.tvRateUs).performClick();
        // Rate us opens a link that contains the app's package name.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains(app.getPackageName()));

        shadowOf(a).clickMenuItem(MainActivity.MENU_ABOUT);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The about menu item opens an alert titled with the about string.
        assertEquals(a.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Sets a value on a ring and the TextView it counts in, as the dashboard does. */
    private interface RingSetter<R> {
        /**
         * The type parameter R hides the resource class R here and in countRing, so R.id and
         * R.string cannot be used inside them.
         */
        void set(R ring, int value, TextView text, int unit);
    }

    /** Sets values on a ring as the dashboard does, each counted from the reading the last one left. */
    private <R extends View> void countRing(java.util.function.Function<Context, R> newRing, RingSetter<R> set) throws Exception {
        // One text view serves every call on the first ring, so each count starts from whatever
        // the previous one left in it.
        R first = newRing.apply(app);
        TextView t = new TextView(app);
        java.util.function.BiConsumer<Integer, Integer> ring = (v, unit) -> set.set(first, v, t, unit);
        // Unit 1 shows degrees and unit 0 a percent sign, as the asserted texts show.
        ring.accept(5, 1);
        idle(2);
        ring.accept(100, 1); // from a one-digit temperature
        idle(5);
        assertEquals("100\u00b0C", t.getText().toString());
        ring.accept(5, 0); // from a reading too long to give the start
        idle(2);
        assertEquals("5%", t.getText().toString());
        ring.accept(100, 0);
        // 100 ms into a count from 5 up to 100, the text still shows the starting value.
        idleMs(100);
        assertEquals("5%", t.getText().toString());
        idle(5);
        ring.accept(9, 0);
        // Likewise, a count from 100 down to 9 still reads 100% after 100 ms.
        idleMs(100);
        assertEquals("100%", t.getText().toString());
        // a value set while a count runs is the one the ring ends on
        idleMs(300);
        // This value is set while the previous count still runs, and the ring must end on 60, not
        // 9.
        ring.accept(60, 0);
        idle(3);
        assertEquals("60%", t.getText().toString());
        t.setText("--%"); // a reading with no number starts from 0
        ring.accept(2, 0);
        idleMs(100);
        assertEquals("0%", t.getText().toString());
        // two rings counting at once
        R second = newRing.apply(app);
        TextView secondText = new TextView(app);
        // Two rings counting together must not share their counters; each has to end on its own
        // value.
        ring.accept(80, 0);
        set.set(second, 20, secondText, 0);
        idle(3);
        assertEquals("80%", t.getText().toString());
        assertEquals("20%", secondText.getText().toString());
        java.lang.reflect.Field sweep = first.getClass().getDeclaredField("sweepAngle");
        sweep.setAccessible(true);
        // The sweep is value*360/100, so 80 gives 288 degrees and 20 gives 72.
        assertEquals(288, sweep.getInt(first));
        assertEquals(72, sweep.getInt(second));
    }

    private static void idleMs(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void storageRingCountsFromEachReading() throws Exception {
        // Every ring runs the same sequence through countRing; these rings take values through
        // setValue.
        countRing(com.calmevio.droidmaster.views.RoundInfoView1::new, (r, v, t, unit) -> r.setValue(v, t, null, unit));
    }

    @Test
    public void rankRingCountsFromEachReading() throws Exception {
        countRing(com.calmevio.droidmaster.views.RoundInfoView2::new, (r, v, t, unit) -> r.setValue(v, t, null, unit));
    }

    @Test
    public void thirdRingCountsFromEachReading() throws Exception {
        countRing(com.calmevio.droidmaster.views.RoundInfoView3::new, (r, v, t, unit) -> r.setValue(v, t, null, unit));
    }

    @Test
    public void batteryRingCountsFromEachReading() throws Exception {
        // The battery ring takes its values through showValue instead of setValue.
        countRing(com.calmevio.droidmaster.views.RoundInfoViewBattery::new, (r, v, t, unit) -> r.showValue(v, t, null, unit));
    }

    @Test
    public void gaugesCountFromEachReadingAndKeepTheirOwnValues() throws Exception {
        // The gauge also uses showValue, and the two-ring step proves that separate instances keep
        // their own values.
        countRing(com.calmevio.droidmaster.views.RoundInfoView4::new, (r, v, t, unit) -> r.showValue(v, t, null, unit));
    }
}
