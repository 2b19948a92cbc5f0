/*
 * Draws a dark track and, over it, a fill as wide as fraction of the view's width, in the colour
 * of the next medal. setProgress walks AchievementRanking's thresholds for the current achievement
 * type to find the last medal passed and the next one. It then stores the fraction and colour and
 * asks for a redraw. setAchievementType must come before setProgress, or type 1 is used.
 */
package com.calmevio.droidmaster.ranking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar showing the way from the last medal reached to the next one of an achievement (1 scheduler,
 * 2 junk, 3 stopped apps, 4 auto clean-up). The bar takes the colour of the next medal; once gold
 * is reached it is full and the check icon shows.
 */
public class AchievementBar extends View {

    /**
     * The medal levels as the characters AchievementRanking.getThreshold takes; LEVEL_COLORS holds
     * the colour for the same index.
     */
    private static final char[] LEVELS = {'1', '2', '3'};
    private static final int[] LEVEL_COLORS = {0xFFCD7F32, 0xFFC0C0C0, 0xFFFFC800};

    private int achievementType = 1;
    private float fraction = 0f;
    private int barColor = LEVEL_COLORS[0];
    private final Paint paint = new Paint();

    public AchievementBar(Context context) {
        super(context);
    }

    public AchievementBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAchievementType(int type) {
        this.achievementType = type;
    }

    /** The share of the way to the next medal, 0 to 1. */
    public float getFraction() {
        return fraction;
    }

    public void setProgress(long value, View checkIcon, View titleView) {
        long previous = 0;
        int next = 0;
        // For type 2 (thresholds 100, 1000, 5000) and value 400, the loop stops with next = 1 and
        // previous = 100. So fraction = (400 - 100) / (1000 - 100) ≈ 0.33, drawn in
        // LEVEL_COLORS[1].
        while (next < LEVELS.length && value >= AchievementRanking.getThreshold(achievementType, LEVELS[next])) {
            previous = AchievementRanking.getThreshold(achievementType, LEVELS[next]);
            next++;
        }
        if (next == LEVELS.length) {
            fraction = 1f;
            barColor = LEVEL_COLORS[LEVELS.length - 1];
            if (checkIcon != null) {
                checkIcon.setVisibility(View.VISIBLE);
            }
        } else {
            long goal = AchievementRanking.getThreshold(achievementType, LEVELS[next]);
            fraction = (float) (value - previous) / (goal - previous);
            barColor = LEVEL_COLORS[next];
            if (checkIcon != null) {
                checkIcon.setVisibility(View.GONE);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0x33000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(barColor);
        // fraction scales the fill against the current width, so a resize keeps the same share
        // filled.
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
    }
}
