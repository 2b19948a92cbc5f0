/*
 * Routes the user into the app lock. When a recovery e-mail is already saved, setup counts as
 * complete and it opens AppListViewActivity; otherwise it starts CreatePattern to begin setup.
 * Either way it forwards the colour extra and finishes at once, so it never stays visible.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternActivity;
import com.calmevio.droidmaster.main.MainActivity;

public class FirstLock extends Activity {
    SharedPreferences prefs;
    private int color = 0;

    /**
     * For request code 2, success opens MainActivity and closes this screen, and cancel starts a
     * fresh FirstLock. Result codes 2 and 3 just close it, and code 1 leaves it open.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 2: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                        break;
                    }
                    case 1: {
                        data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                        // needed to start from it.
                        Intent intent = new Intent(getBaseContext(), FirstLock.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(intent);
                        finish();
                        break;
                    }
                    case 2: {
                        finish();
                        break;
                    }
                    case 3: {
                        finish();
                        break;
                    }
                }
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "none" stands for no saved address. SetEmail writes "mail" as the last setup step, so a
        // stored value marks setup as finished.
        String savedMail = prefs.getString("mail", "none");
        if (!savedMail.equals("none")) {
            Intent intent = new Intent(this, AppListViewActivity.class);
            // The launcher must supply extras: if getExtras() returns null this line throws.
            // CreatePattern, by contrast, tolerates missing extras.
            intent.putExtra("com.example.droid.optimizer.color",getIntent().getExtras().getInt("com.example.droid.optimizer.color"));
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getBaseContext(), CreatePattern.class);
            intent.putExtra("com.example.droid.optimizer.color",getIntent().getExtras().getInt("com.example.droid.optimizer.color"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
            finish();
        }
    }
}
