/*
 * Tests of ApplicationLockService's locking loop. Each test starts the service, reports an app in
 * front through the usage stats, then advances the clock and expects a PatternLock launch for a
 * listed app. They then drive the pattern screen and hand its result back to PatternLock by hand.
 * The state they share goes through preferences: pattern, lockedappskey, masterSwitchState,
 * hidePattern, plus the lastApp and lockState values the app writes.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternActivity;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.LockPatternView;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.PatternUtils;
import com.calmevio.droidmaster.applock.vivek.applock.ApplicationLockService;
import com.calmevio.droidmaster.applock.vivek.applock.PatternLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockingTest {
    /**
     * The only package in the locked list stored by setUp.
     */
    private static final String LOCKED = "com.example.zeta";

    @Before
    public void setUp() throws Exception {
        installApp(LOCKED, "Zeta Notes");
        installApp("com.example.alpha", "Alpha Mail");
        prefs().edit().putString("pattern", stored(0, 3, 6, 7, 8)).putString("mail", "owner@example.com")
                .putString("lockedappskey", " com.example.zeta ").apply();
    }

    private ServiceController<ApplicationLockService> startService() {
        // The tests wait 600 ms after each change and treat that as long enough for the service to
        // notice it.
        ServiceController<ApplicationLockService> service = Robolectric.buildService(ApplicationLockService.class).create().startCommand(0, 1);
        idle(600);
        return service;
    }

    /** The service sees the app in front and opens the lock screen; returns PatternLock and its pattern screen. */
    private Activity[] lockScreenFor(String packageName) {
        setForegroundApp(packageName);
        idle(600);
        // Fails the test if the service started no PatternLock.
        Intent lock = nextStarted(PatternLock.class);
        PatternLock patternLock = Robolectric.buildActivity(PatternLock.class, lock).setup().get();
        // Index 0 is PatternLock and index 1 is the pattern screen it asked for.
        return new Activity[]{patternLock, openForResult(patternLock, LockPatternActivity.class)};
    }

    @Test
    public void aRandomPatternOfNineCellsUsesEveryCell() {
        // generatePattern is random, so it is checked 50 times: nine distinct cells out of nine
        // means every cell is used exactly once.
        for (int i = 0; i < 50; i++)
            assertEquals(9, new java.util.HashSet<>(PatternUtils.generatePattern(9)).size());
    }

    @Test
    public void lockedAppInFrontIsLockedUntilTheRightPatternIsDrawn() {
        startService();
        Activity[] screens = lockScreenFor(LOCKED);
        // The service records the locked package under lastApp before opening the lock screen.
        assertEquals(LOCKED, prefs().getString("lastApp", null));
        Activity patternScreen = screens[1];

        // 0, 1, 2, 5 is not the stored 0, 3, 6, 7, 8, so the screen stays open and shows the
        // wrong-pattern text.
        draw(patternScreen, 0, 1, 2, 5);
        assertFalse(patternScreen.isFinishing());
        assertEquals(patternScreen.getString(R.string.lockpattern_wrong),
                ((TextView) patternScreen.findViewById(R.id.lockpattern_info)).getText().toString());

        draw(patternScreen, 0, 3, 6, 7, 8);
        assertEquals(Activity.RESULT_OK, shadowOf(patternScreen).getResultCode());
        deliverResult(screens[0], patternScreen);
        idle(600);
        // After the unlock, PatternLock starts the locked app again and lockState becomes
        // "unlocked".
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(LOCKED, relaunch.getComponent().getPackageName());
        assertEquals("unlocked", prefs().getString("lockState", null));

        // the unlocked app stays open; another app in front ends the unlock
        idle(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Alpha is not in the locked list, so nothing starts, but leaving the unlocked app sets
        // lockState back to "locked", and bringing zeta back locks it again.
        setForegroundApp("com.example.alpha");
        idle(600);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("locked", prefs().getString("lockState", null));
        lockScreenFor(LOCKED);
    }

    @Test
    public void backOnTheLockScreenLeavesTheAppLocked() {
        startService();
        Activity[] screens = lockScreenFor(LOCKED);
        // Back cancels the lock screen, and PatternLock finishes with lockState still "locked".
        screens[1].onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screens[1]).getResultCode());
        deliverResult(screens[0], screens[1]);
        idle(600);
        assertEquals("locked", prefs().getString("lockState", null));
        assertTrue(screens[0].isFinishing());
        // the locked app is in front again: the lock screen comes back
        setForegroundApp("com.calmevio.droidmaster");
        idle(600);
        lockScreenFor(LOCKED);
    }

    @Test
    public void hidePatternPutsTheLockScreenInStealthMode() {
        prefs().edit().putBoolean("hidePattern", true).apply();
        startService();
        Activity patternScreen = lockScreenFor(LOCKED)[1];
        assertTrue(((LockPatternView) patternScreen.findViewById(R.id.lockpattern_view)).isInStealthMode());

        prefs().edit().putBoolean("hidePattern", false).apply();
        setForegroundApp("com.example.alpha");
        idle(600);
        patternScreen = lockScreenFor(LOCKED)[1];
        assertFalse(((LockPatternView) patternScreen.findViewById(R.id.lockpattern_view)).isInStealthMode());
    }

    @Test
    public void anAppLockedInTheListWhileTheServiceRunsIsLocked() {
        startService();
        // The list is changed after the service has started, and the service still locks the newly
        // added app.
        prefs().edit().putString("lockedappskey", " com.example.zeta com.example.alpha ").apply();
        lockScreenFor("com.example.alpha");
    }

    @Test
    public void nothingIsLockedWithTheMasterSwitchOffOrAfterTheListChanges() {
        // With the master switch off, zeta in front for 1 s starts nothing.
        prefs().edit().putString("masterSwitchState", "disabled").apply();
        startService();
        setForegroundApp(LOCKED);
        idle(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());

        prefs().edit().putString("masterSwitchState", "enabled").apply();
        // The broadcast's list holds only alpha, so zeta, still in front, is no longer locked,
        // although the stored preference still lists it; alpha in front then is locked.
        Intent request = new Intent("lockedapps.request");
        request.putExtra("lockedapps", " com.example.alpha ");
        app().sendBroadcast(request);
        idle(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        lockScreenFor("com.example.alpha");
    }
}
