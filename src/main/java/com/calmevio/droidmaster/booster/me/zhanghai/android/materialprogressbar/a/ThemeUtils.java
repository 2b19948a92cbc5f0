/*
 * Resolves one theme attribute through obtainStyledAttributes on the context's theme. It returns 0
 * when the attribute is absent and always recycles the TypedArray.
 */
package com.calmevio.droidmaster.booster.me.zhanghai.android.materialprogressbar.a;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Utility function to get certain value from the current theme.
 */
public class ThemeUtils {

  /**
   * Reads one theme attribute as a color. Returns 0 when the theme does not define it.
   */
  public static int getColorFromAttrRes(int resId, Context context) {
    // The attribute array has one element, so the value is read at index 0. The second argument is
    // the fallback.
    TypedArray array = context.obtainStyledAttributes(new int[]{resId});
    try {
      return array.getColor(0, 0);
    } finally {
      // Recycled in finally so the TypedArray is released even if reading throws.
      array.recycle();
    }
  }

  /**
   * Same lookup for a float attribute, also defaulting to 0.
   */
  public static float getFloatFromAttrRes(int resId, Context context) {
    TypedArray array = context.obtainStyledAttributes(new int [] {resId});
    try {
      return array.getFloat(0, 0);
    } finally {
      array.recycle();
    }
  }
}
