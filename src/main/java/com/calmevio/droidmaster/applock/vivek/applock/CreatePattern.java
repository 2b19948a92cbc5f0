/*
 * Launches the pattern-creation screen as soon as it is created. When a pattern comes back, it
 * stores the pattern under the "pattern" preference and moves on to SetEmail, passing along the
 * colour extra it received. If creation is cancelled or fails, it starts itself again with the
 * same colour, so the user is asked once more. onCreate must run first because it creates
 * prefsEditor, which the result handler writes through.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternCreateActivity;

public class CreatePattern extends Activity {

    String pattern = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Colour extra, forwarded unchanged to the next screen; it stays 0 when the launching intent
     * carries no extras.
     */
    int color = 0;

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // The pattern arrives as a char array and is stored as a String; PatternLock
                    // later turns it back into chars for comparison.
                    pattern = new String(data.getCharArrayExtra(LockPatternCreateActivity.EXTRA_PATTERN));
                    prefsEditor.putString("pattern", pattern);
                    prefsEditor.apply();
                    Intent intent = new Intent(getBaseContext(), SetEmail.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.example.droid.optimizer.color",color);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), CreatePattern.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.example.droid.optimizer.color",color);
                    // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                    // needed to start from it.
                    getApplication().startActivity(intent);
                }
                break;
            }
        }
        // Runs for every result, so this activity does not stay on the stack once the creation
        // screen returns.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        try{
            // With no extras, getExtras() returns null and the call throws; the exception is
            // swallowed and color keeps 0.
            color = getIntent().getExtras().getInt("com.example.droid.optimizer.color");
        }catch (Exception e){}
        // Request code 1 is the value onActivityResult matches on.
        startActivityForResult(new Intent(LockPatternCreateActivity.ACTION_CREATE_PATTERN, null, getApplicationContext(), LockPatternCreateActivity.class), 1);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
