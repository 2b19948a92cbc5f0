/*
 * Robolectric tests follow the app lock's first run. FirstLock closes at once and hands over
 * either to pattern creation or, when a recovery mail is already stored, straight to the app list.
 * Each screen is built from the intent its predecessor started, so the tests walk the same chain
 * of screens the app does. Saved values are read back from the preferences that the support
 * helpers expose. Both paths must end with the app list shown in the colour extra FirstLock was
 * opened with.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternCreateActivity;
import com.calmevio.droidmaster.applock.vivek.applock.AppListViewActivity;
import com.calmevio.droidmaster.applock.vivek.applock.CreatePattern;
import com.calmevio.droidmaster.applock.vivek.applock.FirstLock;
import com.calmevio.droidmaster.applock.vivek.applock.SetEmail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpeningAppLockTest {
    /** Opens app lock the way the dashboard's App Lock button does. */
    private static FirstLock openAppLock() {
        // The colour travels under this extra key, and assertAppListInDashboardColour expects the
        // same value to come back at the end of the chain.
        Intent intent = new Intent(app(), FirstLock.class).putExtra("com.example.droid.optimizer.color", 0xFF97C024);
        // setup() takes the activity through create, start and resume, so FirstLock has already
        // decided where to go when this returns.
        return Robolectric.buildActivity(FirstLock.class, intent).setup().get();
    }

    /** The app list opens in the dashboard's colour. */
    private static void assertAppListInDashboardColour() {
        // The intent comes from the recorded starts, so this fails unless the last screen actually
        // started the app list.
        AppListViewActivity list = Robolectric.buildActivity(AppListViewActivity.class, nextStarted(AppListViewActivity.class)).setup().get();
        assertEquals(0xFF97C024, list.getWindow().getStatusBarColor());
    }

    @Test
    public void theFirstTimeAPatternAndARecoveryMailAreSetThenTheAppListOpens() {
        // A device account gives SetEmail an address to prefill, which is checked further down.
        shadowOf(AccountManager.get(app())).addAccount(new Account("owner@example.com", "com.google"));
        // With no stored mail, FirstLock finishes itself and starts CreatePattern.
        assertTrue(openAppLock().isFinishing());
        CreatePattern create = Robolectric.buildActivity(CreatePattern.class, nextStarted(CreatePattern.class)).setup().get();
        Activity patternScreen = openForResult(create, LockPatternCreateActivity.class);
        draw(patternScreen, 0, 4, 8, 5, 2);
        // One drawing is not enough: the create screen stays open until the same pattern is drawn
        // a second time.
        assertFalse(patternScreen.isFinishing());
        draw(patternScreen, 0, 4, 8, 5, 2);
        deliverResult(create, patternScreen);
        // The confirmed pattern is saved under "pattern" in the form that stored() produces for
        // the same sequence.
        assertEquals(stored(0, 4, 8, 5, 2), prefs().getString("pattern", null));

        SetEmail setEmail = Robolectric.buildActivity(SetEmail.class, nextStarted(SetEmail.class)).setup().get();
        EditText mail = setEmail.findViewById(R.id.mail_edittext);
        assertEquals("owner@example.com", mail.getText().toString());
        // A value made only of a space counts as empty and sets the field's error.
        mail.setText(" ");
        setEmail.okButton(null);
        assertEquals(setEmail.getString(R.string.empty_edittext_error), String.valueOf(mail.getError()));
        // An address without a domain is refused without saving anything, and the screen stays
        // open.
        mail.setText("owner@");
        setEmail.okButton(null);
        assertNull(prefs().getString("mail", null));
        assertFalse(setEmail.isFinishing());

        mail.setText("owner@example.org");
        setEmail.okButton(null);
        assertEquals("owner@example.org", prefs().getString("mail", null));
        // After passing through the pattern and mail screens, the list must still show the colour
        // given to FirstLock.
        assertAppListInDashboardColour();
    }

    @Test
    public void withARecoveryMailTheAppListOpensAtOnce() {
        // Both mail and pattern are stored before FirstLock starts, so the setup screens are
        // skipped entirely.
        prefs().edit().putString("mail", "owner@example.com").putString("pattern", stored(0, 1, 2, 5)).apply();
        assertTrue(openAppLock().isFinishing());
        assertAppListInDashboardColour();
    }
}
