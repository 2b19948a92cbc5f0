/*
 * Draws a ring gauge into its own bitmap and counts the shown value one step at a time toward the
 * target given to setValue. Each step is posted as a Runnable on a Handler. configure must run
 * first, because it creates the geometry, paints and bitmap, and onDraw draws nothing without
 * them. Each step updates the text, the sweep angle, the optional ColoredBackgroundView and the
 * listener, then posts the next step. generation and shownPercentage keep only the newest count
 * running.
 */
package com.calmevio.droidmaster.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;

/**
 * The one-click ring: a percentage ring like RoundInfoView1, with its animation state kept per
 * instance, a listener told of every value the ring shows, and the free/total memory text.
 */
public class RoundInfoView extends View
{
	public interface OnValueListener
	{
		void onValueChanged(int percentage);
	}

	private OnValueListener		valueListener;
	/**
	 * The number of degrees the arc covers at 100%. configure replaces it.
	 */
	private int					maxSweep				= 360;
	/**
	 * Used by applyToView as the maximum for the background colour. From 90 up, 100 is used
	 * instead.
	 */
	private int					highestPercentageEver	= 0;
	/**
	 * Placeholder rectangles until configure sets the real ring bounds.
	 */
	private RectF				innerRect				= new RectF(2, 2, 2, 2);
	private RectF				outerRect				= new RectF(2, 2, 2, 2);
	private Canvas				canvas;
	private Bitmap				bitmap;
	private Context				context;
	/**
	 * Advances by 0.02 per step and feeds DensityUtils.ease to shorten the step delay. It is reset
	 * to 0 when a count reaches its target.
	 */
	private double				animationPhase			= 0;
	private Paint				trackPaint				= new Paint();
	private Paint				progressPaint			= new Paint();
	private Paint				clearPaint				= new Paint();
	private int					startAngle				= 0;
	private int					shownPercentage			= 0;
	private int					sweepAngle				= 0;
	/**
	 * The shortest delay used so far in the current count, so that the delays never grow again.
	 */
	private int					minDelay				= 100;
	/**
	 * 0 shows the value with "%"; any other value shows it with "°C".
	 */
	private int					useCelsius				= 0;
	/*
	 * Grows with every new value, so frames of an earlier count stop
	 */
	private int					generation				= 0;

	public RoundInfoView(Context context)
	{
		super(context);
		this.context = context;
	}

	public RoundInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public void setOnValueListener(OnValueListener listener)
	{
		this.valueListener = listener;
	}

	/**
	 * Counts from the value the text shows now ("5%", "45%", "100%") to the new percentage.
	 */
	private void animateFromText(TextView text, int percentage, View overview)
	{
		// Only digits are kept. "45%" gives 45, and a ring that last showed "21°C" starts from 21;
		// an empty text starts from 0.
		String value = text.getText().toString().replaceAll("[^0-9]", "");
		int start = value.length() > 0 ? Integer.parseInt(value) : 0;
		// Setting shownPercentage to the start value lets the first frame pass its check. Raising
		// generation makes every frame of an earlier count fail it.
		shownPercentage = start;
		generation++;
		scheduleAnimation(text, start, percentage, 100, overview);
	}

	private void scheduleAnimation(final TextView text, final int current, final int target, final int delay, final View overview)
	{
		// A frame runs only if it belongs to the newest count and its value is within 1 of the
		// value shown last. Each count therefore moves by exactly one step per frame.
		final int frameGeneration = generation;
		Runnable frame = new Runnable()
		{
			@Override
			public void run()
			{
				// A frame left over from an earlier count is dropped.
				if (frameGeneration == generation && shownPercentage - current < 2 && shownPercentage - current > -2)
				{
					if (useCelsius == 0)
					{
						text.setText(String.valueOf(current) + "%");
					} else
					{
						text.setText(String.valueOf(current) + "\u00b0C");
					}
					// For example, 45 with maxSweep 360 gives 162 degrees; with maxSweep 270 it
					// gives 12150 / 100 = 121 after integer division.
					sweepAngle = current * maxSweep / 100;
					if (overview != null)
					{
						applyToView(current, overview);
					}
					if (valueListener != null)
					{
						valueListener.onValueChanged(current);
					}
					invalidate();
					// The delay is 90 ms minus 80 times the eased phase, so the count speeds up as
					// the phase grows.
					int newDelay = (int) (90 - DensityUtils.ease(animationPhase) * 80);
					animationPhase += 0.02;
					// When the new delay is not shorter than the shortest so far, one less than
					// that is used, and never below 1 ms. For example, minDelay 40 and a new delay
					// of 45 gives 39.
					if (minDelay > newDelay)
					{
						minDelay = newDelay;
					} else
					{
						newDelay = Math.max(1, minDelay - 1);
					}
					// Recording the shown value lets the next frame's within-1 check pass.
					shownPercentage = current;
					if (current < target)
					{
						scheduleAnimation(text, current + 1, target, newDelay, overview);
					} else if (current > target)
					{
						scheduleAnimation(text, current - 1, target, newDelay, overview);
					} else
					{
						// Reaching the target resets the speed. A count cut off by a newer one
						// never gets here, so the newer count keeps the faster delays.
						animationPhase = 0;
						minDelay = 100;
					}
				}
			}
		};
		// A Handler built without a looper uses the calling thread's looper. setValue must
		// therefore be called on a looper thread such as the main thread.
		new Handler().postDelayed(frame, delay);
	}

	public void configure(int radius, int startAngle, int sweep, double width)
	{
		this.startAngle = startAngle;
		this.maxSweep = sweep;
		// innerRect lies 1 dp inside outerRect. Clearing it in onDraw wipes the wedge's radius
		// lines and the inner part of the strokes, which leaves a ring.
		float padOuter = DensityUtils.dpToPx(context, 12);
		float padInner = DensityUtils.dpToPx(context, 13);
		// radius is the side length of the square bitmap. With 200 px and 12 dp = 24 px, outerRect
		// spans 24 to 176.
		if (radius <= 0)
		{
			radius = 200;
		}
		this.outerRect.set(padOuter, padOuter, radius - padOuter, radius - padOuter);
		this.innerRect.set(padInner, padInner, radius - padInner, radius - padInner);

		this.progressPaint = new Paint();
		this.progressPaint.setStyle(Style.STROKE);
		this.progressPaint.setStrokeWidth(DensityUtils.dpToPx(context, 7));
		this.progressPaint.setAntiAlias(true);
		this.progressPaint.setColor(Color.WHITE);

		this.trackPaint.setAntiAlias(true);
		this.trackPaint.setColor(context.getResources().getColor(R.color.white_tt));
		this.trackPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		this.trackPaint.setStyle(Style.STROKE);

		clearPaint.setStyle(Style.FILL);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		// A new bitmap is made on every call, so a second configure also replaces the canvas that
		// onDraw uses.
		bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	protected void onDraw(Canvas givenCanvas)
	{
		if (canvas != null)
		{
			// The bitmap is cleared to full transparency first, so nothing of the previous frame's
			// arc remains.
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			canvas.drawArc(outerRect, startAngle, maxSweep, true, trackPaint);
			canvas.drawArc(outerRect, startAngle, sweepAngle, true, progressPaint);
			canvas.drawArc(innerRect, 0, 360, true, clearPaint);
			// The bitmap is drawn at 0,0 without scaling, so the view should be at least radius
			// pixels square.
			givenCanvas.drawBitmap(bitmap, 0, 0, progressPaint);
		}
		super.onDraw(givenCanvas);
	}

	public void setHighestPercentageEver(int percentage)
	{
		this.highestPercentageEver = percentage;
	}

	/**
	 * The celsius flag is stored before the count starts, so every frame of this count uses the
	 * same unit.
	 */
	public void setValue(int percentage, TextView percentageIndicator, View overview, int celsius)
	{
		this.useCelsius = celsius;
		animateFromText(percentageIndicator, percentage, overview);
		invalidate();
	}

	/**
	 * Shows free and total memory, both given in KB.
	 */
	public void showMemory(TextView free, TextView total, long freeKB, long totalKB)
	{
		// The values are multiplied by 1024 so that formatSize receives bytes.
		free.setText(MemoryUtils.formatSize(freeKB * 1024));
		total.setText(MemoryUtils.formatSize(totalKB * 1024));
	}

	public void applyToView(int percentage, View overview)
	{
		// When highestPercentageEver is 90 or more, 100 is the maximum. Otherwise it is the
		// highest value itself: highest 60 and value 30 give yellow. A highest value of 0 is
		// passed on as max 0, which ColoredBackgroundView counts as 100. The overview view must be
		// a ColoredBackgroundView, or the cast throws.
		if ((90 - highestPercentageEver) <= 0)
		{
			((ColoredBackgroundView) overview).setPercentage(percentage, 100);
		} else
			((ColoredBackgroundView) overview).setPercentage(percentage, highestPercentageEver);
	}
}
