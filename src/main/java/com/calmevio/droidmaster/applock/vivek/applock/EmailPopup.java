/*
 * Lets the user change the recovery e-mail stored under the "mail" preference, the address
 * ForgetPasswordActivity sends confirmation codes to. onCreate binds the field and fills it with
 * the saved address. If none is saved, it uses the last device account name that looks like an
 * e-mail. It then wires both Enter and the OK button to saveMail. saveMail rejects blank input;
 * otherwise it saves the text and closes the screen. The screen reuses the setup-wizard layout and
 * hides that layout's third step indicator.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevio.droidmaster.R;

import java.util.regex.Pattern;

public class EmailPopup extends Activity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    EditText mailEditText;

    /**
     * On KitKat and later the status bar is made translucent, and then both status and navigation
     * bars are tinted with the materialgreen_color resource.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applySystemBarTint() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.materialgreen_color));
    }

    private void setKeyListener() {
        mailEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean enterPressed = false;

                // Only the key-down of Enter triggers a save. Returning true consumes the key, so
                // the field gets no newline; all other keys return false and pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mailEditText.getApplicationWindowToken(), 0);
                    saveMail();
                    enterPressed = true;
                }
                return enterPressed;
            }
        });
    }

    private void saveMail() {
        if (mailEditText.getText().toString().trim().equalsIgnoreCase("")) {
            mailEditText.setError(getString(R.string.empty_edittext_error));
        }
        if (!mailEditText.getText().toString().trim().equals("")) {
            prefsEditor.putString("mail", mailEditText.getText().toString());
            prefsEditor.apply();
            System.out.println("mail set to: " + mailEditText.getText().toString());
            finish();
        }
    }

    private void bindMailField() {
        mailEditText = (EditText) findViewById(R.id.mail_edittext);
    }

    private void loadSavedMail() {
        // findDeviceEmail runs on every call, even when a saved address exists, because Java
        // evaluates the default argument before getString.
        mailEditText.setText(prefs.getString("mail", findDeviceEmail()));
    }

    public String findDeviceEmail() {
        String deviceEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                deviceEmail = account.name;
            }
        }
        return deviceEmail;
    }

    public void okButton(View v) {
        saveMail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        setContentView(R.layout.activity_setup_wizard);
        findDeviceEmail();
        bindMailField();
        loadSavedMail();
        setKeyListener();
        // The layout is shared with SetEmail; here the third step indicator is removed from the
        // layout entirely with GONE.
        ImageView stepbar_3 = (ImageView) findViewById(R.id.stepbar_3);
        stepbar_3.setVisibility(View.GONE);
        applySystemBarTint();
    }

    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

}
