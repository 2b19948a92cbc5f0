/*
 * Guards entry to a locked package. Started with the package name in the appName extra, it asks
 * LockPatternFirstLockActivity to compare the user's drawing with the pattern saved in
 * preferences; on success it removes that package from the lockedappskey string and broadcasts the
 * list. When no mail preference has been stored, setup counts as unfinished and the welcome screen
 * opens instead.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternFirstLockActivity;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.util.Settings;

@SuppressWarnings("deprecation")

public class UnlockApp extends Activity {
	 SharedPreferences prefs;
	 private SharedPreferences.Editor prefsEditor;
	 String appName = "";
	 String pattern;
	 char[] patternChars;
	 
	 /**
	  * Returns the package's label, or "(unknown)" when the package is not installed.
	  */
	 private String getAppLabel(final String aPackageName) {
	       ApplicationInfo lApplicationInfo;

	       final PackageManager lPackageManager = this.getApplicationContext().getPackageManager();
	       try {
	          lApplicationInfo = lPackageManager.getApplicationInfo(aPackageName, 0);
	       } catch (final PackageManager.NameNotFoundException lException) {
	          lApplicationInfo = null;
	       }

	       return (String)(lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "(unknown)");
	    }
	 
	 @Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefsEditor = prefs.edit();
			appName = getIntent().getStringExtra("appName") ;
		
			// A stored mail value marks setup as finished; without one, the default "none" sends
			// the user to WelcomeActivity.
			if (!prefs.getString("mail", "none").equals("none")){
			
			// hidePattern, false by default, turns on the stealth mode of the pattern screen.
			if(prefs.getBoolean("hidePattern", false) == true) {
				Settings.Display.setStealthMode(getApplicationContext(), true);
			} else {
				Settings.Display.setStealthMode(getApplicationContext(), false);
			}
				// If no pattern was ever saved, the characters of the default "none" are what the
				// drawing is compared with.
				pattern = prefs.getString("pattern", "none");
				patternChars = pattern.toCharArray();
				Intent patternIntent = new Intent(
						LockPatternFirstLockActivity.ACTION_COMPARE_PATTERN, null,
						getBaseContext(), LockPatternFirstLockActivity.class);
				patternIntent.putExtra("com.vivek.applock", appName);
				patternIntent.putExtra(LockPatternFirstLockActivity.EXTRA_PATTERN, patternChars);

				// Request code 2 is the only code handled in onActivityResult.
				startActivityForResult(patternIntent, 2);
			}
			
			else {
				
				Intent intent = new Intent(getBaseContext(),WelcomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
				finish();
			
			}

		}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	 switch (requestCode) {
	    case 2:
	        switch (resultCode) {
	        case LockPatternFirstLockActivity.RESULT_PASSED:
	        	Log.w("patternLockLogs", "User passed the pattern");
	        	
	        	finish();
	        	String oldAppList =prefs.getString("lockedappskey", "none");
			// The shortened string is computed from what is stored now and is saved a few steps
			// below.
			String removedAppString = 	ApplicationLockService.withoutApp(oldAppList, appName);
				
	        	// This broadcast goes out before the shortened string is stored, so it still lists
	        	// the package; the one after apply carries the new list.
	        	requestLockedApps(getApplicationContext());
				Toast.makeText(
						getApplicationContext(),
						getAppLabel(appName) + " " + getResources().getString(R.string.unlocked),
						Toast.LENGTH_SHORT).show();
				prefsEditor.putString("lockedappskey", removedAppString);
				prefsEditor.apply();
				
				
	        	requestLockedApps(getApplicationContext());
	        	return;
	            
	        case LockPatternFirstLockActivity.RESULT_FAILED:
	        	// On a wrong pattern a fresh UnlockApp for the same package is started and this
	        	// one closes, so the user gets another try.
	        	Intent intent = new Intent(getBaseContext(), UnlockApp.class);
				intent.putExtra("appName", appName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
	        	finish();
	        	return;
	            
	        // Cancel and back only close this screen, and the package stays in the locked list.
	        case LockPatternFirstLockActivity.RESULT_CANCELLED:
				finish();
				return;
	            
	        case LockPatternFirstLockActivity.RESULT_BACK:
				finish();
				break;

	        }
	}
}

public void requestLockedApps(Context con)
{
	Intent sendIntent = new Intent("lockedapps.request");
	// setPackage limits delivery to receivers in this app; the lockedapps extra carries the stored
	// string, or "cantget" when the key is missing.
	sendIntent.setPackage(con.getPackageName());
	sendIntent.putExtra("lockedapps",prefs.getString("lockedappskey", "cantget"));
	con.sendBroadcast(sendIntent);

	
}
}
