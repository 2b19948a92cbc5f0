/*
 * Tests of the forgotten-pattern path, run against a local GreenMail SMTPS server. setUp swaps the
 * JVM's default SSLContext, starts the server on a free port, passes its host, port and login
 * through system properties that the mail code reads, and stores the owner's mail, a pattern and a
 * last app. tearDown undoes each of these, so other tests see the JVM defaults again. The tests
 * check that a code is mailed and then accepted or refused, that a failed send is reported, and
 * that MailSender handles both recipient forms.
 */
package com.calmevio.droidmaster.applock;

import static com.calmevio.droidmaster.applock.AppLockTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.LockPatternActivity;
import com.calmevio.droidmaster.applock.vivek.applock.ChangePattern;
import com.calmevio.droidmaster.applock.vivek.applock.ForgetPasswordActivity;
import com.calmevio.droidmaster.applock.vivek.applock.MailSender;
import com.calmevio.droidmaster.applock.vivek.applock.PatternLock;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the local mail server and JavaMail use the JDK's TLS
public class ForgottenPatternTest {
    private GreenMail smtpServer;
    private SSLContext defaultSsl;

    @Before
    public void setUp() throws Exception {
        // the local server's certificate is its own: trust it for this test
        defaultSsl = SSLContext.getDefault();
        SSLContext trusting = SSLContext.getInstance("TLS");
        // The check methods throw nothing, so any certificate chain the local server presents is
        // accepted.
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLContext.setDefault(trusting);
        smtpServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        smtpServer.start();
        // This login and password must match the system properties set next; the second test
        // breaks the password on purpose.
        smtpServer.setUser("lock@mail.example", "lock@mail.example", "lock-secret");
        System.setProperty("droidmaster.smtp.user", "lock@mail.example");
        System.setProperty("droidmaster.smtp.password", "lock-secret");
        System.setProperty("droidmaster.smtp.host", "127.0.0.1");
        System.setProperty("droidmaster.smtp.port", String.valueOf(smtpServer.getSmtps().getPort()));
        prefs().edit().putString("mail", "owner@example.com").putString("pattern", stored(0, 1, 2, 5))
                .putString("lastApp", "com.example.zeta").apply();
    }

    @After
    public void tearDown() {
        smtpServer.stop();
        SSLContext.setDefault(defaultSsl);
        System.clearProperty("droidmaster.smtp.host");
        System.clearProperty("droidmaster.smtp.port");
        System.clearProperty("droidmaster.smtp.user");
        System.clearProperty("droidmaster.smtp.password");
    }

    @Test
    public void theMailedCodeOpensThePatternChangeAndAWrongCodeIsRefused() throws Exception {
        PatternLock patternLock = Robolectric.buildActivity(PatternLock.class).setup().get();
        // PatternLock asks for LockPatternActivity with startActivityForResult, and openForResult
        // builds that request.
        Activity lockScreen = openForResult(patternLock, LockPatternActivity.class);
        View forgot = lockScreen.findViewById(R.id.lockpattern_forgot);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        // The forgot link ends the lock screen as cancelled, and PatternLock then starts
        // ForgetPasswordActivity.
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lockScreen).getResultCode());

        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                nextStarted(ForgetPasswordActivity.class)).setup().get();
        // Up to 20 s are allowed for the first message to arrive.
        assertTrue("no mail arrived", smtpServer.waitForIncomingEmail(20000, 1));
        MimeMessage mail = smtpServer.getReceivedMessages()[0];
        assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("lock@mail.example", mail.getFrom()[0].toString());
        assertEquals(forget.getString(R.string.mail_title), mail.getSubject());
        // The code is found as the confirmation-code text, a space and six digits, and group 1
        // holds the digits.
        Matcher code = Pattern.compile(forget.getString(R.string.your_confirmation_code) + " (\\d{6})")
                .matcher(GreenMailUtil.getBody(mail));
        assertTrue(code.find());

        EditText codeField = forget.findViewById(R.id.code_edit_text);
        codeField.setText("000000");
        forget.okButton(null);
        // A wrong code puts the error text on the field and keeps the activity open.
        assertEquals(forget.getString(R.string.confirmation_code_wrong), String.valueOf(codeField.getError()));
        assertFalse(forget.isFinishing());

        codeField.setText(code.group(1));
        forget.okButton(null);
        assertTrue(forget.isFinishing());
        nextStarted(ChangePattern.class);
    }

    @Test
    public void aMailThatCannotBeSentIsNotShownAsSent() throws Exception {
        // Set after setUp, so the server refuses the login; tearDown clears the property.
        System.setProperty("droidmaster.smtp.password", "wrong");
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        // The toast appears only after the send has failed, so the looper is run until it shows.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(forget.getString(R.string.applock_mail_not_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSenderMailsToTheSingleAddressOrToTheList() throws Exception {
        MailSender sender = new MailSender("lock@mail.example", "lock-secret");
        sender.setSubject("Code");
        sender.setBody("1");
        sender.setToAddress("one@example.com");
        // sendEmail reports success through its return value.
        assertTrue(sender.sendEmail());
        // With the single address cleared, the list is used, so the second message goes to its
        // only entry.
        sender.setToAddress(null);
        sender.setToAddresses(new String[]{"two@example.com"});
        assertTrue(sender.sendEmail());
        assertTrue(smtpServer.waitForIncomingEmail(20000, 2));
        assertEquals("two@example.com", smtpServer.getReceivedMessages()[1].getAllRecipients()[0].toString());
    }
}
