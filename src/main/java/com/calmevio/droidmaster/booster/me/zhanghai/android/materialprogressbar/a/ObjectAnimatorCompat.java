/*
 * Returns an ObjectAnimator that moves two float properties along a Path. It uses the framework's
 * Path overload on API 21 and later, and a sampled fallback below that.
 */
package com.calmevio.droidmaster.booster.me.zhanghai.android.materialprogressbar.a;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.os.Build;

/**
 * Utility functions for some Animator features.
 */
public class ObjectAnimatorCompat {

  /**
   * Both branches return an animator with the x and y values set. The caller still sets the
   * duration and starts it.
   */
  public static ObjectAnimator ofFloat(Object target, String xPropertyName,
                                 String yPropertyName, Path path) {
    // On API 21 and later ObjectAnimator takes a Path directly. Earlier releases use a polyline
    // sampled from the path.
    if (Build.VERSION.SDK_INT >= 21) {
      return ObjectAnimatorCompatLollipop.ofFloat(target, xPropertyName, yPropertyName,
          path);
    } else {
      return ObjectAnimatorCompatBase.ofFloat(target, xPropertyName,
          yPropertyName, path);
    }
  }
}
