// Stand-in for the lock-pattern library's LockPatternActivity in create mode: the user draws a new pattern of at
// least MIN_CELLS dots, draws it again to confirm, and it is returned in extra EXTRA_PATTERN as PatternUtils' SHA-1 text (char[]).
package com.calmevio.droidmaster.applock.haibison.android.lockpattern;

import android.content.Intent;
import android.os.Bundle;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.LockPatternView;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget.PatternUtils;

import java.util.List;

public class LockPatternCreateActivity extends LockPatternActivity {
    /** Action: create a new pattern. */
    public static final String ACTION_CREATE_PATTERN = LockPatternCreateActivity.class.getName() + ".create_pattern";

    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoText.setText(R.string.lockpattern_draw_new);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        String drawn = PatternUtils.patternToSha1(pattern);
        if (firstPattern == null) {
            if (pattern.size() < MIN_CELLS) {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                infoText.setText(R.string.lockpattern_too_short);
                return;
            }
            firstPattern = drawn;
            patternView.clearPattern();
            infoText.setText(R.string.lockpattern_confirm);
        } else if (drawn.equals(firstPattern)) {
            // Here the pattern is returned as soon as the second drawing matches the first,
            // whereas the library's create mode waits for the user to press its Confirm button
            // before finishing.
            Intent data = new Intent();
            data.putExtra(EXTRA_PATTERN, drawn.toCharArray());
            setResult(RESULT_OK, data);
            finish();
        } else {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            infoText.setText(R.string.lockpattern_not_matching);
        }
    }
}
