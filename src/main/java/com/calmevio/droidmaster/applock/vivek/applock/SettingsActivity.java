/*
 * Shows the lock settings screen from the applock_settings preference XML, colors the action bar,
 * and lets the user open the system screen that activates AdminReceiver as a device administrator.
 * Each time the screen resumes, it copies whether that admin is active right now into the
 * deviceAdmin boolean of the default shared preferences, so coming back from the system screen
 * refreshes the stored value.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.ActionBar;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calmevio.droidmaster.R;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	ComponentName adminComponent;
	DevicePolicyManager adminManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		assert actionBar != null;
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#2daa65")));

		adminManager = (DevicePolicyManager) 
	            getSystemService(DEVICE_POLICY_SERVICE);    
		
		// The same component names the admin both in the activation request and in the status
		// check in onResume.
		adminComponent = new ComponentName( SettingsActivity.this,
		  AdminReceiver.class ); 

		if (actionBar != null) {
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					R.color.materialgreen_color)));
		}

		addPreferencesFromResource(R.xml.applock_settings);
		// The XML must define a preference with the key deviceAdmin; otherwise findPreference
		// returns null and the next line fails.
		final Preference pref = findPreference("deviceAdmin");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.w("APPLOCK", "pressed ");
				
				// Ask the user to activate this app as device administrator
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}

		});

	}

	private boolean isDeviceAdminActive() {
		return adminManager.isAdminActive(adminComponent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		// The stored flag is overwritten on every resume, so it always follows the live admin
		// state and never a value set earlier.
		if(isDeviceAdminActive()) {
			prefsEditor.putBoolean("deviceAdmin", true);
		} else {
			prefsEditor.putBoolean("deviceAdmin", false);
		}
		prefsEditor.apply();

			
		}
		
	}
