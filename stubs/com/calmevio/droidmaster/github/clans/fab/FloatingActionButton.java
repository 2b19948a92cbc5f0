// Stand-in for the FloatingActionButton of the Clans "FloatingActionButton" library (AAR only, no jar):
// a round image button; clicks, long clicks and the image come from ImageButton.
package com.calmevio.droidmaster.github.clans.fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setScaleType(ScaleType.CENTER_INSIDE);
		// A background given in the layout is kept; otherwise the button gets a round one.
		if (attrs != null && attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") != null)
			return;
		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		// The library's layout attributes, such as fab_colorNormal and fab_size, are not read in
		// this stub, and the colour is fixed; the library takes these values from the layout.
		round.setColor(0xFFE91E63);
		setBackgroundDrawable(round);
	}
}
