/*
 * Shows no screen of its own: it starts LockPatternCreateActivity with request code 1. On
 * RESULT_OK it saves the returned pattern as a string under pattern in the default preferences. It
 * finishes in every case.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternCreateActivity;

/*
 * Asks for a new pattern, stores it and closes.
 */
public class ChangePattern extends Activity {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        startActivityForResult(new Intent(LockPatternCreateActivity.ACTION_CREATE_PATTERN, null, getApplicationContext(), LockPatternCreateActivity.class), 1);
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            prefs.edit().putString("pattern", new String(data.getCharArrayExtra(LockPatternCreateActivity.EXTRA_PATTERN))).apply();
        }
        // This call sits outside the if, so the activity also closes when the user cancels.
        finish();
    }
}
