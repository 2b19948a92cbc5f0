// Stand-in for the lock-pattern library's LockPatternActivity in compare mode: the user draws on a 3x3 grid and
// the drawn pattern (as PatternUtils' SHA-1 text) is compared with the char[] pattern the caller passes.
package com.calmevio.droidmaster.applock.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.util.Settings;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.LockPatternView;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.PatternUtils;

import java.util.List;

/**
 * The intent's action is never read here, so every start compares; the library's activity also
 * creates patterns and verifies captchas, chosen by that action.
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {
    private static final String CLASSNAME = LockPatternActivity.class.getName();
    /** Action: compare the drawn pattern with extra {@link #EXTRA_PATTERN}. */
    public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".compare_pattern";
    /** Extra: the pattern (char[]); given to compare against, returned after creation. */
    public static final String EXTRA_PATTERN = CLASSNAME + ".pattern";
    /** Result extra: how many wrong patterns were drawn (int). */
    public static final String EXTRA_RETRY_COUNT = CLASSNAME + ".retry_count";
    /** Extra: an Intent started by the "forgot pattern" button (the button shows only when it is given). */
    public static final String EXTRA_INTENT_FORGOT_PATTERN = CLASSNAME + ".intent_forgot_pattern";
    /** Fewest dots of a new pattern. */
    public static final int MIN_CELLS = 4;

    protected LockPatternView patternView;
    protected TextView infoText;
    protected int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockpattern_screen);
        infoText = (TextView) findViewById(R.id.lockpattern_info);
        infoText.setText(R.string.lockpattern_draw);
        patternView = (LockPatternView) findViewById(R.id.lockpattern_view);
        patternView.setInStealthMode(Settings.Display.isStealthMode(this));
        patternView.setOnPatternListener(this);
        findViewById(R.id.lockpattern_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(cancelResult());
            }
        });
        final Intent forgotIntent = getIntent().getParcelableExtra(EXTRA_INTENT_FORGOT_PATTERN);
        View forgotButton = findViewById(R.id.lockpattern_forgot);
        forgotButton.setVisibility(forgotIntent != null ? View.VISIBLE : View.GONE);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(forgotIntent);
                finishWithResult(cancelResult());
            }
        });
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        char[] savedPattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (savedPattern != null && PatternUtils.patternToSha1(pattern).equals(new String(savedPattern))) {
            finishWithResult(passedResult());
        } else {
            // Wrong patterns are counted without limit here and the screen stays open, whereas the
            // library's activity finishes with a failed result once its retry maximum is reached.
            retryCount++;
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            infoText.setText(R.string.lockpattern_wrong);
            onWrongPattern();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult(backResult());
    }

    /** Result code of a pattern that matches. */
    protected int passedResult() {
        return RESULT_OK;
    }

    /** Result code of the cancel button. */
    protected int cancelResult() {
        return RESULT_CANCELED;
    }

    /** Result code of the back key. */
    protected int backResult() {
        return RESULT_CANCELED;
    }

    /** After a wrong pattern the user may draw again. */
    protected void onWrongPattern() {
    }

    protected void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RETRY_COUNT, retryCount);
        setResult(resultCode, data);
        finish();
    }
}
