// Stand-in for the lock-pattern library's util.Randoms (random numbers used by PatternUtils).
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.util;

import java.security.SecureRandom;
import java.util.Random;

public class Randoms {
    private static final Random RANDOM = new SecureRandom();

    /** A random number in [0, n). */
    public static int randomInt(int n) {
        return RANDOM.nextInt(n);
    }

    /** The numbers 0 to n - 1 in random order. */
    public static int[] randomIntArray(int n) {
        return randomIntArrayInRange(0, n);
    }

    /** The numbers start to end - 1 in random order; empty when end <= start. */
    public static int[] randomIntArrayInRange(int start, int end) {
        int[] result = new int[Math.max(0, end - start)];
        for (int i = 0; i < result.length; i++) {
            int j = RANDOM.nextInt(i + 1);
            result[i] = result[j];
            result[j] = start + i;
        }
        return result;
    }
}
