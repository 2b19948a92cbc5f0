// Stand-in for the ProgressWheel of the "materialish-progress" library (AAR only, no jar): an arc that
// keeps turning while the view is shown.
package com.calmevio.droidmaster.pnikosis.materialishprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float angle = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		// The library's matProg_ attributes, such as matProg_barColor and matProg_barWidth, are
		// not read in this stub; the bar is always white, 4dp wide and spinning.
		paint.setColor(0xFFFFFFFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = paint.getStrokeWidth();
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, angle, 270, false, paint);
		angle = (angle + 8) % 360;
		if (getVisibility() == VISIBLE) postInvalidateDelayed(16);
	}
}
