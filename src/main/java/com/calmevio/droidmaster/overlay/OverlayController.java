/*
 * Shows the points badge while its text is non-empty and posts a hide for SHOW_TIME ms later. The
 * text the badge held at call time acts as a token that decides whether that delayed hide still
 * applies.
 */
package com.calmevio.droidmaster.overlay;

import android.content.Context;
import android.widget.TextView;

import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.ViewUtils;

/**
 * The points badge on the rank ring: it shows while it holds a gain ("+N") or a new rank ("!")
 * and fades away a few seconds later.
 */
public class OverlayController {

    public static final int SHOW_TIME = 4000;

    public static void showPoints(final Context context, StatsStore stats, final TextView pointsText) {
        // Empty text means there is nothing to show, so the badge is hidden at once and no timer
        // is posted.
        if (pointsText.getText().length() == 0) {
            pointsText.setVisibility(TextView.GONE);
            return;
        }
        pointsText.setVisibility(TextView.VISIBLE);
        final CharSequence shown = pointsText.getText();
        // If the text changes within the 4000 ms, for example to a newer "+N", this runnable
        // leaves it alone and the later call's own runnable hides it.
        pointsText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a newer gain keeps the badge
                if (shown.equals(pointsText.getText())) {
                    pointsText.setText("");
                    ViewUtils.fade(context, pointsText, false);
                }
            }
        }, SHOW_TIME);
    }
}
