/*
 * Imitates path animation below API 21: PathMeasure samples a fixed number of points along the
 * Path, and the x and y arrays feed two PropertyValuesHolders of one ObjectAnimator. The keyframes
 * are evenly spaced in time and the samples evenly spaced by arc length, so elapsed fraction maps
 * to distance along the path.
 */
package com.calmevio.droidmaster.booster.me.zhanghai.android.materialprogressbar.a;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * Helper class to create an ObjectAnimator that animates along a Path.
 * When the API version is less than 21,
 * approximate the path by fitting it with a poly line.
 */
class ObjectAnimatorCompatBase {

  /**
   * Generates an ObjectAnimator that animates along a Path.
   * @param target             The target of the ObjectAnimator.
   * @param xPropertyName      The property name used for the x positions.
   * @param yPropertyName      The property name used for the y positions.
   * @param path               The {@link Path} to animate values along.
   * @return An ObjectAnimator object that is set up the path animation.
   */
  public static ObjectAnimator ofFloat(Object target, String xPropertyName,
                                 String yPropertyName, Path path) {
    // 500 samples per axis. More points follow curves more closely but enlarge both arrays held by
    // the animator.
    final int POINT_COUNT = 500;
    float[] xPositions = new float[POINT_COUNT];
    float[] yPositions = new float[POINT_COUNT];
    // The arrays are filled in place, and their length sets how many samples are taken.
    calculateXYValues(path, xPositions, yPositions);

    // Both holders sit on one animator, so the x and y keyframes advance with the same fraction.
    return ObjectAnimator.ofPropertyValuesHolder(target,
        PropertyValuesHolder.ofFloat(xPropertyName, xPositions),
        PropertyValuesHolder.ofFloat(yPropertyName, yPositions)
    );
  }

  private static void calculateXYValues(Path path, float[] xPositions, float[] yPositions) {
    // Measure the path length and sample from it to derive coordinates.
    PathMeasure measure = new PathMeasure(path, false);
    // PathMeasure starts at the first contour, so only that contour's length is measured and
    // sampled. forceClosed is false, so the path is not closed first.
    float pathLength = measure.getLength();
    float[] position = new float[2];
    // Taken from the array length rather than the caller's constant, so arrays of any size work.
    final int POINT_COUNT = xPositions.length;
    for (int i = 0; i < POINT_COUNT; ++i) {
      // Samples are spread evenly by arc length and hit both ends. With length 100 and 500 points,
      // i=0 gives 0 and i=499 gives 100. At least two points are needed, since one gives 0/0.
      float distance = (i * pathLength) / (POINT_COUNT - 1);
      // Tangent output is null because only the position is used. The position array is reused and
      // copied into the arrays on each pass.
      measure.getPosTan(distance, position, null);
      xPositions[i] = position[0];
      yPositions[i] = position[1];
    }
  }
}
