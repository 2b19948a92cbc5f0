package com.calmevio.droidmaster.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;

/**
 * A percentage ring. A track arc and a white progress arc are drawn into a private bitmap, and the
 * centre is then cleared so only a band remains. The value counts one step per posted frame, and a
 * TextView and an optional ColoredBackgroundView follow it.
 */
public class RoundInfoView1 extends View
{
	private DisplayMetrics		metrics;
	/*
	 * Sweep angle
	 */
	private int					maxSweep				= 360;	
	/*
	 * Given value set by user in percents
	 */
	private int					givenPercentage			= 0;	
	/*
	 * Highest value ever reached by this view
	 */
	private int					highestPercentageEver	= 0;	
	/*
	 * Inner bounds that are cleared to leave only a ring
	 */
	private RectF				innerRect				= new RectF(2, 2, 2, 2);
	/**
	 * The offscreen canvas and bitmap stay null until configure() runs, and onDraw draws nothing
	 * until then.
	 */
	private Canvas				canvas;
	private Bitmap				bitmap;
	private Context				context;
	/*
	 * String builder used to get the strings easily
	 */
	private StringBuilder		textBuffer;
	/*
	 * Animation phase of the entering view. This is used to make the animation smoother
	 */
	private static double		animationPhase			= 0;
	/*
	 * Faulty state of the view
	 */
	private boolean				faulty					= false;
	
	private boolean				animating				= false;
	/*
	 * Track paint for track lines
	 */
	private Paint				trackPaint				= new Paint();
	/*
	 * Auxiliary paint
	 */
	private Paint				auxPaint				= new Paint();
	/*
	 * Paint for the progress arc
	 */
	private Paint				progressPaint			= new Paint();
	/*
	 * Paint that clears the inner circle of the ring
	 */
	private Paint				clearPaint				= new Paint();

	private RectF				outerRect				= new RectF(2, 2, 2, 2);
	/*
	 * Size of the image.
	 */
	private float				size					= 0;
	/*
	 * Start angle of the arcs in degrees
	 */
	private int					startAngle				= 0;	
	/*
	 * Currently shown percentage
	 */
	private int					shownPercentage			= 0;
	/*
	 * Sweep angle of the arc to draw in degrees
	 */
	private int					sweepAngle;
	/*
	 * Smallest delay reached so far by the animation, in ms
	 */
	private static int			minDelay				= 100;

	/*
	 * Non-zero when the value is shown in celsius degrees
	 */
	private int					useCelsius				= 0;

	/**
	 * This constructor leaves the static delay and phase as they are; only the AttributeSet
	 * constructor resets them.
	 */
	public RoundInfoView1(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Inflating any instance resets the static delay and phase, which every instance of this
	 * class shares.
	 */
	public RoundInfoView1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		shownPercentage = 0;

		trackPaint = new Paint();

		auxPaint = new Paint();

		progressPaint = new Paint();

		innerRect = new RectF(2f, 2f, 2f, 2f);

		outerRect = new RectF(2f, 2f, 2f, 2f);

		clearPaint = new Paint();

		sweepAngle = 0;

		startAngle = 0;

		maxSweep = 360;

		size = 0;

		RoundInfoView1.minDelay = 100;

		metrics = new DisplayMetrics();

		givenPercentage = 0;

		highestPercentageEver = 0;

		animationPhase = 0;

		animating = false;

		faulty = false;

		useCelsius = 0;

	}

	/**
	 * This will analyse the given percentage and draw the required things to
	 * make it animated and fancy
	 * 
	 * @param text
	 *            TextView given upon setValue
	 * @param percentage
	 */
	private void animateFromText(TextView text, int percentage, View overview)
	{
		@SuppressWarnings("unused")
		int start, end, delay;
		CharSequence c = text.getText();
		int len = c.length();
		textBuffer = new StringBuilder(len);
		textBuffer.append(c);
		String value = textBuffer.toString();
		String digits = value.replaceAll("[^0-9]", "");
		// A reading of two to four characters, such as "5%", "5°C", "45%", "100%" or "45°C", starts
		// the count at its number; any other text starts from 0.
		if (len >= 2 && len <= 4 && digits.length() > 0)
		{
			start = Integer.parseInt(digits);
		} else
		{
			start = 0;
		}

		end = percentage;

		// The first frame waits 100 ms; later frames use the eased delay.
		delay = 100;
		// The first frame is checked against the shown value, so the count starts from there.
		shownPercentage = start;

		scheduleAnimation(text, start, end, delay, overview);
	}

	/**
	 * Schedules the animation, and analyses the delay to make it more smooth,
	 * this also recalls itself to keep counting, and it'll finally stop when the animation has ended.
	 * 
	 * @param text
	 *            TextView that holds the percentage
	 * @param current
	 *            Current value of the animation
	 * @param target
	 *            Desired value; frames count toward givenPercentage, the value set last
	 * @param delay
	 *            Delay in ms
	 */
	private void scheduleAnimation(final TextView text, final int current, final int target, final int delay, final View overview)
	{
		// While a frame is pending no second count starts; the running one takes the new value.
		if (animating)
			return;
		animating = true;
		Runnable frame = new Runnable()
		{
			@Override
			public void run()
			{
				animating = false;
				// A frame acts only while its value is within one of the shown value. Otherwise it
				// does nothing and posts no further frame, which ends that count.
				if (shownPercentage - current < 2 && shownPercentage - current > -2)
				{
					if (RoundInfoView1.this.useCelsius == 0)
					{
						if (text.getText() != String.valueOf(current) + "%")
						{
							text.setText(String.valueOf(current) + "%");
						}
					} else
					{
						text.setText(String.valueOf(current) + "\u00b0C");
					}
					// Integer division truncates, e.g. current 45 with maxSweep 270 gives 12150 /
					// 100 = 121 degrees.
					sweepAngle = current * maxSweep / 100;
					if (overview != null)
					{
						applyToView(current, overview);
					}
					invalidate();
					// The phase grows by 0.02 per frame, reaching 1.0 after 50 frames. For ease
					// results from 0 to 1, the delay falls from 90 ms to 10 ms.
					int new_delay = (int) (90 - DensityUtils.ease(animationPhase) * 80);
					RoundInfoView1.animationPhase += 0.02;
					// The delay passed on never exceeds minDelay, because a value not below the
					// smallest so far becomes minDelay - 1. minDelay is static, so this carries
					// over between animations and instances.
					if (RoundInfoView1.minDelay > new_delay)
					{
						RoundInfoView1.minDelay = new_delay;
					} else
					{
						new_delay= minDelay-1;
					}
					if (current < givenPercentage)
					{
						scheduleAnimation(text, current + 1, target, new_delay, overview);
					} else if (current > givenPercentage)
					{
						scheduleAnimation(text, current - 1, target, new_delay, overview);
					} else
					{
						// Reaching the target resets the phase but not minDelay.
						animationPhase = 0;
					}
					// This is recorded after the next frame is posted. That frame runs later and
					// checks its value against this one.
					shownPercentage = current;
				}
			}
		};
		// new Handler() binds to the calling thread's Looper, so this needs a thread with a
		// Looper, and frames run on that thread.
		new Handler().postDelayed(frame, delay);
	}

	/**
	 * Here is where the view is configured and all the view's stuff is prepared
	 * 
	 * @param radius
	 * @param startAngle
	 * @param sweep
	 * @param width
	 */
	public void configure(int radius, int startAngle, int sweep, double width)
	{
		// radius is used as the side of a square: the bitmap is radius x radius pixels and both
		// rects are inset from 0..radius. E.g. radius 300 with 12 dp at 24 px gives outerRect
		// 24..276.
		this.startAngle = startAngle;
		this.maxSweep = sweep;
		float padOuter = DensityUtils.dpToPx(context, 12);
		float padInner = DensityUtils.dpToPx(context, 13);

		this.progressPaint = new Paint();
		this.progressPaint.setStyle(Style.STROKE);
		this.progressPaint.setStrokeWidth(DensityUtils.dpToPx(context, 7));
		this.progressPaint.setAntiAlias(true);
		this.progressPaint.setColor(Color.WHITE);

		this.trackPaint.setAntiAlias(true);
		this.trackPaint.setColor(context.getResources().getColor(R.color.white_tt));
		this.trackPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		this.trackPaint.setStyle(Style.STROKE);

		clearPaint.setStrokeCap(Cap.ROUND);
		clearPaint.setStyle(Style.FILL);
		clearPaint.setAntiAlias(true);
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setAlpha(255);
		// CLEAR zeroes the target pixels whatever the paint colour or alpha.
		clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		/*
		 * A radius less or equal to 0 marks the view as faulty and falls back
		 * to a 200px bitmap.
		 */
		if (radius <= 0)
		{
			faulty = true;
			radius = 200;
		}
		this.outerRect.set(padOuter, padOuter, (radius - padOuter), (radius - padOuter));
		// innerRect sits 1 dp inside outerRect. Clearing it removes the radial lines drawn with
		// useCenter and the inner part of the 7 dp progress stroke centred on outerRect.
		this.innerRect.set(padInner, padInner, (radius - padInner), (radius - padInner));
		// ARGB_8888 keeps an alpha channel, so the cleared centre stays transparent when the
		// bitmap is drawn onto the view.
		bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		size = radius;
	}

	/**
	 * Gets the given percentage
	 * 
	 * @return
	 */
	public int getGivenPercentage()
	{
		return givenPercentage;
	}

	/**
	 * Gets the highest percentage ever reached
	 * 
	 * @return
	 */
	public int getHighestPercentageEver()
	{
		return highestPercentageEver;
	}

	/**
	 * Gets called when we're gonna render this view
	 */
	@Override
	protected void onDraw(Canvas givenCanvas)
	{
		/*
		 * Clear before drawing
		 */
		if (canvas != null)
		{
			// Drawing into the private bitmap means CLEAR erases only this ring, not what lies
			// under the view. The order is track, then progress, then centre, so the clear removes
			// the wedge lines both arcs draw.
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			canvas.drawArc(outerRect, startAngle, maxSweep, true, trackPaint);
			canvas.drawArc(outerRect, startAngle, sweepAngle, true, progressPaint);
			canvas.drawArc(innerRect, 0, 360, true, clearPaint);
			givenCanvas.drawBitmap(bitmap, 0, 0, this.progressPaint);
		}
		super.onDraw(givenCanvas);
	}

	/**
	 * Sets the faulty state of the view
	 * 
	 * @param newState
	 */
	public void setFaulty(boolean newState)
	{
		this.faulty = newState;
	}

	/**
	 * Sets the highest percentage this view reached
	 * 
	 * @param percentage
	 */
	public void setHighestPercentageEver(int percentage)
	{
		this.highestPercentageEver = percentage;
	}

	/**
	 * Sets a variable percentage to this view
	 * 
	 * @param percentage
	 *            percentage to set
	 */
	public void setGivenPercentage(int percentage)
	{
		this.givenPercentage = percentage;
	}

	/**
	 * Sets the value shown by this view and animates towards it
	 * 
	 * @param percentage
	 *            percentage to show
	 * @param percentageIndicator
	 *            TextView that shows the value
	 * @param overview
	 *            ColoredBackgroundView to update, may be null
	 * @param celsius
	 *            non-zero to show the value in celsius degrees
	 */
	public void setValue(int percentage, TextView percentageIndicator, View overview, int celsius)
	{
		// useCelsius is set before the count starts because each frame reads it when it runs.
		this.useCelsius = celsius;
		this.givenPercentage = percentage;
		animateFromText(percentageIndicator, percentage, overview);
		this.invalidate();
	}

	/**
	 * Formats both sizes with MemoryUtils.formatStorageSize and shows them in the two TextViews.
	 */
	public void showSizes(TextView free, TextView total, long freeBytes, long totalBytes)
	{
		String freeText = MemoryUtils.formatStorageSize(freeBytes);
		String totalText = MemoryUtils.formatStorageSize(totalBytes);
		free.setText(freeText);
		total.setText(totalText);
	}

	public void applyToView(int percentage, View overview)
	{
		// The background scale is 100 once the highest value is 90 or more, otherwise that highest
		// value. E.g. highest 60 gives setPercentage(p, 60) and highest 95 gives setPercentage(p,
		// 100). overview must be a ColoredBackgroundView or the cast throws ClassCastException.
		if ((90 - highestPercentageEver) <= 0)
		{
			((ColoredBackgroundView) overview).setPercentage(percentage, 100);
		} else
			((ColoredBackgroundView) overview).setPercentage(percentage, highestPercentageEver);
	}

	public View getInstance()
	{
		return this;
	}
}
