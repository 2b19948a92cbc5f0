// Stand-in for the lock-pattern library's collect.Lists (list factory used by PatternUtils).
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.collect;

import java.util.ArrayList;

public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
