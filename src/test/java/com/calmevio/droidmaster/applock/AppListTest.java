/*
 * Robolectric tests of the app-lock list screen, built on the static helpers of
 * AppLockTestSupport. setUp installs two launchable apps and one package with no activity at all,
 * and the list is expected to show only the launchable ones plus the app's own entry. The first
 * test drives the whole screen in order: loading, ticking rows, searching, the master switch and
 * the settings gear. The second runs with no usage stats fed, follows the request for usage
 * access, and waits in CheckUsageStatsPermissionService until the list is reopened.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.vivek.applock.AppListViewActivity;
import com.calmevio.droidmaster.applock.vivek.applock.ApplicationLockService;
import com.calmevio.droidmaster.applock.vivek.applock.CheckUsageStatsPermissionService;
import com.calmevio.droidmaster.applock.vivek.applock.Settings2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Before
    public void setUp() throws Exception {
        installApp("com.example.zeta", "Zeta Notes");
        installApp("com.example.alpha", "Alpha Mail");
        ApplicationInfo hidden = new ApplicationInfo();
        hidden.packageName = "com.example.service";
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = hidden.packageName;
        info.applicationInfo = hidden;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * The activity is started with this extra in both tests; the tests do not check what it is
     * used for.
     */
    private static Intent withColor() {
        return new Intent().putExtra("com.example.droid.optimizer.color", 0xFF97C024);
    }

    /**
     * Reads every adapter item as an ApplicationInfo and loads its label through the package
     * manager, so the tests compare labels in adapter order.
     */
    private static List<String> labels(ListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(((ApplicationInfo) adapter.getItem(i)).loadLabel(app().getPackageManager()).toString());
        return labels;
    }

    @Test
    public void listsLaunchableAppsAndLocksTheTickedOnes() throws Exception {
        // With usage stats present the activity stays open; the second test, which feeds none, is
        // sent to the usage access settings instead.
        setForegroundApp("com.calmevio.droidmaster");
        prefs().edit().putString("lockedappskey", " com.example.zetapro ").apply();
        AppListViewActivity activity = Robolectric.buildActivity(AppListViewActivity.class, withColor()).setup().get();
        assertEquals(ApplicationLockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ListView list = activity.findViewById(R.id.listt);
        // The adapter is set only after loading has finished, so the looper is run until it
        // appears.
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(((TextView) activity.findViewById(R.id.tvLoadedApps)).getText().toString().matches("Loading Apps \\d+ / \\d+"));
        assertEquals(View.VISIBLE, ((FrameLayout) activity.findViewById(R.id.applist)).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_text).getVisibility());
        assertEquals(List.of("Alpha Mail", "Droid Master", "Zeta Notes"), labels(list.getAdapter()));

        // the lock box of a row adds and removes the app
        CheckBox zetaLock = list.getAdapter().getView(2, null, list).findViewById(R.id.lockSwitch);
        assertFalse(zetaLock.isChecked());
        zetaLock.performClick();
        // Ticking appends the package followed by a space to the existing string.
        assertEquals(" com.example.zetapro com.example.zeta ", prefs().getString("lockedappskey", ""));
        CheckBox shown = list.getAdapter().getView(2, null, list).findViewById(R.id.lockSwitch);
        assertTrue(shown.isChecked());
        shown.performClick();
        assertEquals("com.example.zetapro ", prefs().getString("lockedappskey", ""));

        // the search field filters
        activity.focusToSearch(null);
        SearchView search = activity.findViewById(R.id.AppSearchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("alpha", false);
        // Filtering runs asynchronously and ignores case: the query "alpha" matches "Alpha Mail".
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Alpha Mail"), labels(list.getAdapter()));
        search.setQuery("notes", false);
        // "notes" matches the second word of "Zeta Notes", so the filter is not just a prefix
        // match on the label.
        waitUntil(() -> labels(list.getAdapter()).equals(List.of("Zeta Notes")));

        // the master switch
        CheckBox master = activity.findViewById(R.id.enableall);
        // No masterSwitchState is stored yet, and the switch still starts checked.
        assertTrue(master.isChecked());
        master.performClick();
        assertEquals("disabled", prefs().getString("masterSwitchState", null));
        // Switching off gives the disabled indicator a nonzero height, and switching on sets it
        // back to zero.
        assertTrue(activity.findViewById(R.id.disabled_indicator).getLayoutParams().height != 0);
        master.performClick();
        assertEquals("enabled", prefs().getString("masterSwitchState", null));
        assertEquals(0, activity.findViewById(R.id.disabled_indicator).getLayoutParams().height);

        // the gear opens the lock settings
        activity.findViewById(R.id.settingmenu).performClick();
        nextStarted(Settings2Activity.class);
    }

    @Test
    public void withoutUsageAccessItAsksForItAndComesBackOnceGranted() {
        AppListViewActivity activity = Robolectric.buildActivity(AppListViewActivity.class, withColor()).setup().get();
        // Without usage stats the activity opens the usage access settings and finishes itself.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        List<String> services = new ArrayList<>();
        Intent service;
        // Every started service is drained into a list, because the order in which the two are
        // started is not checked.
        while ((service = shadowOf(app()).getNextStartedService()) != null)
            services.add(service.getComponent().getClassName());
        assertTrue(services.contains(CheckUsageStatsPermissionService.class.getName()));
        assertTrue(services.contains(ApplicationLockService.class.getName()));

        ServiceController<CheckUsageStatsPermissionService> waiting =
                Robolectric.buildService(CheckUsageStatsPermissionService.class).create().startCommand(0, 1);
        // While no settings app is in front, 3 s of polling start nothing.
        idle(3000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Putting the settings package in front, as the usage stats report it, makes the waiting
        // service reopen the list and stop itself within 1 s.
        setForegroundApp("com.android.settings");
        idle(1000);
        nextStarted(AppListViewActivity.class);
        assertTrue(shadowOf(waiting.get()).isStoppedBySelf());
    }
}
