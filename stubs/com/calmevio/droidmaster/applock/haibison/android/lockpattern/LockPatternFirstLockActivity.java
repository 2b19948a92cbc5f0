// Stand-in for the lock-pattern library variant that the unlock screen uses: compares like LockPatternActivity
// and answers with its own result codes.
package com.calmevio.droidmaster.applock.haibison.android.lockpattern;

public class LockPatternFirstLockActivity extends LockPatternActivity {
    public static final int RESULT_PASSED = 1240673;
    public static final int RESULT_FAILED = 1240674;
    public static final int RESULT_CANCELLED = 1240676;
    public static final int RESULT_BACK = 1240677;

    @Override
    protected int passedResult() {
        return RESULT_PASSED;
    }

    @Override
    protected int cancelResult() {
        return RESULT_CANCELLED;
    }

    @Override
    protected int backResult() {
        return RESULT_BACK;
    }

    @Override
    protected void onWrongPattern() {
        finishWithResult(RESULT_FAILED);
    }
}
