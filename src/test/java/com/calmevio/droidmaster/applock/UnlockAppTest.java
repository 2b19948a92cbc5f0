/*
 * Robolectric tests for UnlockApp, which is opened with the package to release under the "appName"
 * extra. When a pattern and mail are stored, it opens the lock screen for a result. A wrong
 * drawing makes UnlockApp start itself again for the same package. A right drawing removes the
 * package from the space-separated "lockedappskey" list, shows a toast with the app's label and
 * broadcasts the new list. With no mail stored, it sends the user through WelcomeActivity to
 * pattern creation and then to SetEmail.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternCreateActivity;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternFirstLockActivity;
import com.calmevio.droidmaster.applock.vivek.applock.CreatePattern;
import com.calmevio.droidmaster.applock.vivek.applock.SetEmail;
import com.calmevio.droidmaster.applock.vivek.applock.UnlockApp;
import com.calmevio.droidmaster.applock.vivek.applock.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnlockAppTest {

    /**
     * setup() runs create, start and resume, so the lock screen or the next screen has already
     * been requested when this returns.
     */
    private static UnlockApp unlock(Intent intent) {
        return Robolectric.buildActivity(UnlockApp.class, intent).setup().get();
    }

    @Test
    public void thePassedPatternRemovesTheAppFromTheLockedOnes() throws Exception {
        installApp("com.example.zeta", "Zeta Notes");
        // The list holds a package whose name starts with the one being unlocked, so only the
        // exact entry may be removed; note the leading and trailing spaces.
        prefs().edit().putString("mail", "owner@example.com").putString("pattern", stored(4, 5, 8, 7))
                .putString("lockedappskey", " com.example.zetapro com.example.zeta com.example.alpha ").apply();
        UnlockApp unlockApp = unlock(new Intent().putExtra("appName", "com.example.zeta"));
        Activity lockScreen = openForResult(unlockApp, LockPatternFirstLockActivity.class);

        // a wrong pattern starts UnlockApp again for the same app
        draw(lockScreen, 0, 1, 2, 5);
        // The wrong drawing leaves this result code on the lock screen, and UnlockApp answers it
        // by starting itself again.
        assertEquals(1240674, shadowOf(lockScreen).getResultCode());
        deliverResult(unlockApp, lockScreen);
        Intent again = nextStarted(UnlockApp.class);
        // The restart must carry the same package, or the second attempt would unlock nothing.
        assertEquals("com.example.zeta", again.getStringExtra("appName"));

        unlockApp = unlock(again);
        lockScreen = openForResult(unlockApp, LockPatternFirstLockActivity.class);
        draw(lockScreen, 4, 5, 8, 7);
        assertEquals(1240673, shadowOf(lockScreen).getResultCode());
        deliverResult(unlockApp, lockScreen);
        String locked = prefs().getString("lockedappskey", "");
        // Worked case: " com.example.zetapro com.example.zeta com.example.alpha " becomes
        // "com.example.zetapro com.example.alpha ", with the leading space gone and the trailing
        // one kept.
        assertEquals("com.example.zetapro com.example.alpha ", locked);
        // The toast uses the label given at install, not the package name.
        assertEquals("Zeta Notes " + unlockApp.getString(R.string.unlocked), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // Only the newest broadcast matters, and it must carry exactly the list that was just
        // saved.
        Intent told = broadcasts.get(broadcasts.size() - 1);
        assertEquals("lockedapps.request", told.getAction());
        assertEquals(locked, told.getStringExtra("lockedapps"));
    }

    @Test
    public void withoutAMailTheWelcomeLeadsToANewPattern() {
        // Nothing is stored, so UnlockApp leads to the welcome screen instead of a lock screen.
        unlock(new Intent().putExtra("appName", "com.example.zeta"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(WelcomeActivity.class)).setup().get();
        View start = welcome.findViewById(R.id.start_button);
        assertEquals(View.INVISIBLE, start.getVisibility());
        // The start button appears only after the looper clock has moved on 2.5 seconds.
        idle(2500);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();

        CreatePattern create = Robolectric.buildActivity(CreatePattern.class, nextStarted(CreatePattern.class)).setup().get();
        Activity patternScreen = openForResult(create, LockPatternCreateActivity.class);
        draw(patternScreen, 6, 4, 2, 5);
        draw(patternScreen, 6, 4, 2, 5);
        deliverResult(create, patternScreen);
        // The pattern is saved before any mail exists, so a locked app is never left without a
        // pattern.
        assertEquals(stored(6, 4, 2, 5), prefs().getString("pattern", null));
        // The mail screen comes next, just as on the first run.
        nextStarted(SetEmail.class);
    }
}
