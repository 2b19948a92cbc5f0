/*
 * Handles a forgotten pattern. On creation it picks a random six-digit code and mails it in the
 * background to the address saved under "mail", then waits for the user to type that code. A
 * matching entry opens ChangePattern; anything else shows an error on the field.
 * ConfirmationMailTask shows a progress dialog while sending and a toast if sending failed.
 * Pressing back twice opens the home screen and kills the process.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calmevio.droidmaster.R;

import java.security.SecureRandom;
import java.util.Random;

public class ForgetPasswordActivity extends Activity {


    /**
     * Counts back presses since creation; it is never reset, because the second press ends the
     * process.
     */
    private int backPressCount = 0;
    /**
     * Codes come from SecureRandom rather than a plain seeded Random.
     */
    Random random = new SecureRandom();
    int confirmationCode;
    EditText codeEditText;
    /**
     * Text form of confirmationCode, compared with the typed entry in verifyCode.
     */
    String confirmationCodeText;
    private SharedPreferences prefs;

    /**
     * Raw AsyncTask. onPreExecute first creates the dialog on the UI thread, and doInBackground
     * then sends the mail off the UI thread. onPostExecute passes the String result on to
     * finishSending, where null means failure and dismisses that same dialog.
     */
    class ConfirmationMailTask extends AsyncTask {

        ProgressDialog progressDialog;

        protected void finishSending(String result) {
            progressDialog.dismiss();
            if (result == null)
                Toast.makeText(getApplicationContext(), R.string.applock_mail_not_sent, Toast.LENGTH_LONG).show();
        }

        /**
         * Builds the message with the saved address as recipient, or "none" if unset. The subject
         * and body come from string resources, with the code appended to the body. Any exception
         * while sending is printed and counts as not sent.
         */
        protected String sendConfirmationMail(Void... params) {

            // the mail account: set with the system properties droidmaster.smtp.user and droidmaster.smtp.password
            String account = System.getProperty("droidmaster.smtp.user", "sender@mail.example");
            MailSender mailSender = new MailSender(account, System.getProperty("droidmaster.smtp.password", "YOUR_PASSWORD"));
            mailSender.setToAddresses(new String[]{prefs.getString("mail", "none")});
            mailSender.setToAddress(prefs.getString("mail", "none"));
            mailSender.setSenderAddress(account);
            mailSender.setSubject(getString(R.string.mail_title));
            mailSender.setBody(getString(R.string.your_confirmation_code) + " " + confirmationCode);

            boolean sent = false;
            try {
                sent = mailSender.sendEmail();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Only null versus non-null matters to finishSending; the text itself is never shown.
            return sent ? "You are at PostExecute" : null;

        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ForgetPasswordActivity.this);
            // The user can dismiss the dialog, but that does not stop the sending task.
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            Log.d("PreExceute", "On pre Exceute......");
        }


        protected void onPostExecute(Object obj) {
            finishSending((String) obj);
        }

        protected Object doInBackground(Object... args) {
            return sendConfirmationMail((Void[]) args);
        }
    }
    private void generateCode() {
        // nextInt(900000) gives 0..899999, and adding 100000 yields 100000..999999, so the code
        // always has six digits. For example, 0 becomes 100000 and 899999 becomes 999999.
        confirmationCode = random.nextInt(900000) + 100000;
        confirmationCodeText = "" + confirmationCode;
    }

    private void verifyCode() {
        // Exact string match, so an entry with surrounding spaces fails. finish() only schedules
        // the close, so ChangePattern is still started after it.
        if (codeEditText.getText().toString().equals(confirmationCodeText)) {
            finish();
            startActivity(new Intent(this, ChangePattern.class));
        } else {
            codeEditText.setError(getString(R.string.confirmation_code_wrong));
        }
    }

    private void bindViews() {
        codeEditText = (EditText) findViewById(R.id.code_edit_text);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#97c024")));
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Droid Master</font>"));
        if (actionBar != null) {
            actionBar.setIcon(new ColorDrawable(0xff97c024));

        }
    }


    public void okButton(View v) {
        verifyCode();
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext(), R.string.backbutton_confirmation, Toast.LENGTH_SHORT).show();
        backPressCount++;
        // The first press only shows the toast. The second opens the home screen and then kills
        // this process outright.
        if (backPressCount == 2) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            android.os.Process.killProcess(android.os.Process.myPid());
            super.onDestroy();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.forget_password);

        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintDrawable(new ColorDrawable(0xff97c024));
        setupActionBar();

        bindViews();
        // The code must exist before the task starts, because the background thread reads
        // confirmationCode when it builds the body.
        generateCode();
        // A new code and mail are produced each time the activity is created, including when a
        // configuration change recreates it.
        new ConfirmationMailTask().execute(new Void[0]);
    }
}
