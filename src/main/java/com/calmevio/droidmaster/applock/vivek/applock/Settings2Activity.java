/*
 * Shows the app-lock settings: a device-admin switch, a hide-pattern switch and the saved recovery
 * e-mail, plus buttons that open EmailPopup and ChangePattern. onStart reloads all three values,
 * so edits made on those other screens appear when the user returns. The switch listeners act only
 * on user presses, so the setChecked calls in refreshSwitches neither request admin rights nor
 * write preferences. onCreate must bind the views and set up the policy manager and preferences
 * before onStart calls refreshSwitches.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.ViewUtils;

public class Settings2Activity extends Activity {

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CheckBox deviceAdminSwitch;
    CheckBox hidePatternSwitch;
    TextView mailText;
    boolean hidePattern;

    /**
     * Copies the current state onto the UI. The admin switch comes from DevicePolicyManager and
     * the hide switch from "hidePattern", which defaults to false. The mail text comes from "mail"
     * and shows "-" when unset.
     */
    private void refreshSwitches() {
        hidePattern = prefs.getBoolean("hidePattern",false);
        Log.w("isDeviceAdmin",""+isAdminActive());
        if (isAdminActive()) {
            deviceAdminSwitch.setChecked(true);
        } else {
            deviceAdminSwitch.setChecked(false);
        }
        if (prefs.getBoolean("hidePattern", false)) {
            hidePatternSwitch.setChecked(true);
        } else {
            hidePatternSwitch.setChecked(false);
        }
        mailText.setText(prefs.getString("mail","-"));
    }
    private void bindViews() {
        deviceAdminSwitch = (CheckBox) findViewById(R.id.deviceAdminSwitch);
        hidePatternSwitch = (CheckBox) findViewById(R.id.hidePatternSwitch);
        mailText = (TextView) findViewById(R.id.settings_mail);
    }

    /**
     * Asks the system whether AdminReceiver is currently an active device admin.
     */
    private boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Opens the system dialog to activate AdminReceiver, showing the prevent-uninstall
     * explanation. The switch reflects the real admin state again the next time onStart runs
     * refreshSwitches.
     */
    private void requestAdminPermission() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.prevent_uninstall));
        startActivityForResult(intent, 47);
    }

    /**
     * Started through the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
     */
    public void changeMail(View v) {
        Intent intent = new Intent(getBaseContext(), EmailPopup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    public void changePattern(View v) {
        Intent intent = new Intent(getBaseContext(), ChangePattern.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings2);
        ViewUtils.setupTitleBar(this,findViewById(R.id.reLaTitle),this);
        bindViews();
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // The same component must be used in every admin call, because isAdminActive and
        // removeActiveAdmin are keyed on it.
        adminComponent = new ComponentName(this, AdminReceiver.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        deviceAdminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out changes made by setChecked in refreshSwitches, so only a
                // user's touch turns admin on or off.
                if (deviceAdminSwitch.isPressed()) {
                    if (deviceAdminSwitch.isChecked() == true) {
                        requestAdminPermission();
                    } else {
                        // Deactivation happens directly, while activation goes through the system
                        // dialog.
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                    }
                }
            }
        });
        hidePatternSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the preference that PatternLock reads on its next launch to set stealth
                // mode.
                if (hidePatternSwitch.isPressed()) {
                    if (hidePatternSwitch.isChecked() == true) {
                        prefsEditor.putBoolean("hidePattern", true);
                        prefsEditor.apply();
                    } else {
                        prefsEditor.putBoolean("hidePattern", false);
                        prefsEditor.apply();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing here rather than in onCreate picks up changes made in EmailPopup or in the
        // admin dialog each time the screen becomes visible again.
        refreshSwitches();
    }
}
