/*
 * Tests of the lock settings screens, with a fresh Settings2Activity set up after the owner's mail
 * and a pattern are stored. They cover the device-admin switch on this screen and on the
 * preference screen, the hide-pattern switch, the mail popup, and changing the pattern by drawing
 * through LockPatternCreateActivity. The activities that get started are built by hand from the
 * intents in the queue, using the shared helpers.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternCreateActivity;
import com.calmevio.droidmaster.applock.vivek.applock.AdminReceiver;
import com.calmevio.droidmaster.applock.vivek.applock.ChangePattern;
import com.calmevio.droidmaster.applock.vivek.applock.EmailPopup;
import com.calmevio.droidmaster.applock.vivek.applock.Settings2Activity;
import com.calmevio.droidmaster.applock.vivek.applock.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
    private ActivityController<Settings2Activity> controller;
    private Settings2Activity settings;

    @Before
    public void setUp() {
        prefs().edit().putString("mail", "owner@example.com").putString("pattern", stored(0, 1, 2, 5)).apply();
        controller = Robolectric.buildActivity(Settings2Activity.class).setup();
        settings = controller.get();
    }

    /**
     * Clicks with the view in the pressed state, as during a real tap, and clears that state
     * afterwards.
     */
    private static void tick(CheckBox box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    @Test
    public void deviceAdminIsAskedForShownAndRemoved() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app(), AdminReceiver.class);
        CheckBox adminSwitch = settings.findViewById(R.id.deviceAdminSwitch);
        assertFalse(adminSwitch.isChecked());

        tick(adminSwitch);
        // Ticking with no admin active asks the system, for a result, to add AdminReceiver as
        // device admin.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The shadow grants the admin as if the user had accepted, and the lifecycle is cycled so
        // the switch is re-read when the screen comes back.
        shadowOf(dpm).setActiveAdmin(admin);
        controller.pause().stop().restart().start().resume();
        assertTrue(adminSwitch.isChecked());

        // Ticking again while checked removes the active admin.
        tick(adminSwitch);
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void thePreferenceScreenAsksForTheAppsOwnAdmin() {
        ComponentName admin = new ComponentName(app(), AdminReceiver.class);
        // The admin is active before the screen opens, and the stored deviceAdmin flag is expected
        // to follow it.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(prefs().getBoolean("deviceAdmin", false));
        Preference pref = screen.findPreference("deviceAdmin");
        // The click listener is called directly, and the activity it starts carries the app's own
        // admin component.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        assertEquals(admin, shadowOf(screen).getNextStartedActivity().getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void hidePatternAndMailAreSaved() {
        assertEquals("owner@example.com", ((TextView) settings.findViewById(R.id.settings_mail)).getText().toString());
        tick((CheckBox) settings.findViewById(R.id.hidePatternSwitch));
        assertTrue(prefs().getBoolean("hidePattern", false));

        ((android.view.View) settings.findViewById(R.id.settings_mail).getParent()).performClick();
        EmailPopup popup = Robolectric.buildActivity(EmailPopup.class, nextStarted(EmailPopup.class)).setup().get();
        EditText mail = popup.findViewById(R.id.mail_edittext);
        assertEquals("owner@example.com", mail.getText().toString());
        mail.setText("new.owner@example.com");
        // okButton stores the edited address under "mail" and finishes the popup.
        popup.okButton(null);
        assertEquals("new.owner@example.com", prefs().getString("mail", null));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void changePatternStoresTheNewPattern() {
        settings.changePattern(null);
        ChangePattern change = Robolectric.buildActivity(ChangePattern.class, nextStarted(ChangePattern.class)).setup().get();
        Activity create = openForResult(change, LockPatternCreateActivity.class);
        // The pattern is drawn twice, once to create it and once to confirm it. The result is then
        // delivered to ChangePattern, which stores its hash and finishes.
        draw(create, 2, 4, 6, 7);
        draw(create, 2, 4, 6, 7);
        deliverResult(change, create);
        assertEquals(stored(2, 4, 6, 7), prefs().getString("pattern", null));
        assertTrue(change.isFinishing());
    }
}
