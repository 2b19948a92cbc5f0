/*
 * Gives each icon a 300 ms scale-up about its own centre, staggered by 100 ms per index. For
 * example, icon 3 starts at 300 ms and ends at 600 ms.
 */
package com.calmevio.droidmaster.main.dashboard;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * Entrance animation of the dashboard's shortcut icons: each icon grows from nothing, one after
 * another.
 */
public class ShortcutAnimator {

    public static void animate(Context context, View[] icons) {
        for (int i = 0; i < icons.length; i++) {
            ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            grow.setDuration(300);
            // The offset grows linearly, so the last of n icons ends at 100·(n−1)+300 ms.
            grow.setStartOffset(100 * i);
            icons[i].startAnimation(grow);
        }
    }
}
