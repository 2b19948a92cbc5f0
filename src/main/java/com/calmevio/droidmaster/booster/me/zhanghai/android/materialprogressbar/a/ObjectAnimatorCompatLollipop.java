/*
 * On API 21 and later, passes straight to the framework's ObjectAnimator.ofFloat(target, x, y,
 * path). @TargetApi only quiets lint, so callers must check the API level first, as
 * ObjectAnimatorCompat does.
 */
package com.calmevio.droidmaster.booster.me.zhanghai.android.materialprogressbar.a;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Path;

/**
 * Helper class to create an ObjectAnimator that animates along a Path.
 * Takes advantage of the path support of ObjectAnimator in API 21.
 */
@TargetApi(21)
class ObjectAnimatorCompatLollipop {

    public static ObjectAnimator ofFloat(Object target, String xPropertyName,
                                   String yPropertyName, Path path) {
        // Uses the framework's Path-based ofFloat, which takes x and y from the path itself
        // without sampling it here.
        return ObjectAnimator.ofFloat(target, xPropertyName, yPropertyName, path);
    }
}
