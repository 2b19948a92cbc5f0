/*
 * Paints its whole area in one colour chosen from a value and a maximum. Until setPercentage is
 * first called it shows a fixed green, and getColor always returns the colour set last.
 */
package com.calmevio.droidmaster.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-size background whose colour follows a value: red when the value is low against its
 * maximum, through yellow, to green when it reaches the maximum.
 */
public class ColoredBackgroundView extends View {

    private int color = 0xFF78D200;

    public ColoredBackgroundView(Context context) {
        super(context);
        setBackgroundColor(color);
    }

    public ColoredBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(color);
    }

    /**
     * A maximum of 0 or less counts as 100.
     */
    public void setPercentage(int value, int max) {
        if (max <= 0) {
            max = 100;
        }
        // The share is clamped to 0..1 and gives the hue. Value 45 of max 90 gives 0.5 and hue 60
        // (yellow); 150 of 100 clamps to 1 (green); a negative value gives red.
        float share = Math.max(0f, Math.min(1f, (float) value / max));
        // hue 0 is red, 60 yellow, 120 green; darkened so white text stays readable
        color = Color.HSVToColor(new float[]{share * 120f, 0.75f, 0.7f});
        setBackgroundColor(color);
    }

    public int getColor() {
        return color;
    }
}
