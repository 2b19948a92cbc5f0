/*
 * Asks for the recovery e-mail as the step after CreatePattern. The field is prefilled with the
 * last device account name that looks like an e-mail. Enter or the OK button runs saveMail, which
 * rejects blank and malformed input. It then stores the address under "mail" and opens
 * AppListViewActivity with the colour extra. Back must be pressed twice: the first press warns,
 * and the second goes to the home screen and closes this screen.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calmevio.droidmaster.R;

import java.util.regex.Pattern;

public class SetEmail extends Activity {

    SharedPreferences prefs;
    /**
     * Counts back presses; it is reset to 0 after the second press.
     */
    private int backPressCount = 0;
    SharedPreferences.Editor prefsEditor;
    EditText mailEditText;
    private void setupEnterKey() {
        mailEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean enterPressed = false;

                // Only the key-down of Enter saves, and it is consumed; other keys pass through
                // with false.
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
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(String.valueOf(mailEditText.getText().toString())).matches()) {
            mailEditText.setError("Please Enter Valid Email address");
            return;
        }
        if (!mailEditText.getText().toString().equals("")) {
            // A stored "mail" is what FirstLock later takes as the sign that setup finished.
            prefsEditor.putString("mail", mailEditText.getText().toString());
            prefsEditor.apply();
            System.out.println("mail set to: " + mailEditText.getText().toString());
            Intent intent = new Intent(getBaseContext(), AppListViewActivity.class);
            // The colour extra comes from CreatePattern; if getExtras() returned null, this line
            // would throw.
            intent.putExtra("com.example.droid.optimizer.color",getIntent().getExtras().getInt("com.example.droid.optimizer.color"));
            startActivity(intent);
            finish();
        }
    }

    private void bindMailField() {
        mailEditText = (EditText) findViewById(R.id.mail_edittext);
    }

    private void prefillEmail() {
        mailEditText.setText(findDeviceEmail());
    }

    /**
     * Returns the last account name that matches the e-mail pattern, or an empty string when none
     * match.
     */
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
    public void onBackPressed() {
        backPressCount++;
        // On the first press the count becomes 1 and a toast is shown. On the second press it
        // opens the home screen, finishes and resets the count to 0.
        if(backPressCount == 2){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
            backPressCount = 0;
        }else
        Toast.makeText(getApplicationContext(), R.string.backbutton_confirmation_pattern, Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup_wizard);
        findDeviceEmail();
        bindMailField();
        prefillEmail();
        setupEnterKey();
    }

    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

}
