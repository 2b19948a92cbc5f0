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

/**
 * Same ring as RoundInfoView1 with a different track colour. The track arc and the progress arc go
 * into a private bitmap, and the centre is cleared afterwards.
 */
public class RoundInfoView2 extends View
{
	private DisplayMetrics		metrics;
	// Sweep angle
	private int					maxSweep				= 360;	
	private int					givenPercentage			= 0;	
	private int					highestPercentageEver	= 0;	
	private RectF				innerRect				= new RectF(2, 2, 2, 2);
	/**
	 * Null until configure() runs, so onDraw skips drawing until then.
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

	private boolean				faulty					= false;

	private boolean				animating				= false;

	private Paint				painter					= new Paint();

	private Paint				auxPaint				= new Paint();

	private Paint				progressPainter			= new Paint();
	private Paint				mPaint					= new Paint();

	private RectF				oval					= new RectF(2, 2, 2, 2);

	private float				size;

	private int					startAngle;
	/*
	 * shown percentage
	 */
	private int					shownPercentage			= 0;
	/**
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

	public RoundInfoView2(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Inflating an instance resets the static phase and delay, which all instances share.
	 */
	public RoundInfoView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		shownPercentage = 0;

		painter = new Paint();

		auxPaint = new Paint();

		progressPainter = new Paint();

		innerRect = new RectF(2, 2, 2, 2);

		oval = new RectF(2, 2, 2, 2);

		mPaint = new Paint();

		sweepAngle = 0;

		startAngle = 0;

		maxSweep = 360;

		size = 0;

		RoundInfoView2.minDelay = 100;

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
		int start, end, delay;
		CharSequence c = text.getText();
		int len = c.length();
		textBuffer = new StringBuilder(len);
		textBuffer.append(c);
		String value = textBuffer.toString();
		String digits = value.replaceAll("[^0-9]", "");
		// Readings of two to four characters, like "5%", "5°C", "45%", "100%" or "45°C", start from
		// their number; any other text starts from 0.
		if (len >= 2 && len <= 4 && digits.length() > 0)
		{
			start = Integer.parseInt(digits);
		} else
		{
			start = 0;
		}

		end = percentage;

		delay = 100;
		// The first frame is checked against the shown value, so the count starts from there.
		shownPercentage = start;

		scheduleAnimation(text, start, end, delay, overview);
	}

	/**
	 * Schedules the animation, and analyses the delay to make it more smooth,
	 * this also recalls itself to keep counting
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
				// A frame whose value is two or more away from the shown value does nothing and
				// posts no follow-up, so that count stops there.
				if (((shownPercentage - current) < 2) && ((shownPercentage - current) > -2))
				{
					if (RoundInfoView2.this.useCelsius == 0)
					{
						if (text.getText() != String.valueOf(current) + "%")
						{
							text.setText(String.valueOf(current) + "%");
						}
					} else
					{
						text.setText(String.valueOf(current) + "\u00b0C");
					}
					// Truncating integer math, e.g. current 50 with maxSweep 270 gives 135
					// degrees.
					sweepAngle = current * maxSweep / 100;
					if (overview != null)
					{
						applyToView(current, overview);
					}
					invalidate();
					// The phase advances 0.02 per frame, so it reaches 1.0 after 50 frames. For
					// ease results between 0 and 1, this yields 90 ms down to 10 ms.
					int new_delay = ((int) (90 - DensityUtils.ease(animationPhase) * 80));
					RoundInfoView2.animationPhase += 0.02;
					// The next delay is never above minDelay, because a value not below it is
					// replaced by minDelay - 1.
					if (RoundInfoView2.minDelay > new_delay)
					{
						RoundInfoView2.minDelay = new_delay;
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
						animationPhase = 0;
					}
					// The next frame is only posted here and runs later, so it sees this value.
					shownPercentage = current;
				}
			}
		};
		// The Handler uses the calling thread's Looper, and each frame runs on that thread.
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
		this.startAngle = startAngle;
		this.maxSweep = sweep;
		float padOuter = DensityUtils.dpToPx(context, 12);
		float padInner = DensityUtils.dpToPx(context, 13);

		this.progressPainter = new Paint();
		this.progressPainter.setStyle(Style.STROKE);
		this.progressPainter.setStrokeWidth(DensityUtils.dpToPx(context, 7));
		this.progressPainter.setAntiAlias(true);
		this.progressPainter.setColor(Color.WHITE);

		this.painter.setAntiAlias(true);
		this.painter.setColor(context.getResources().getColor(R.color.white_grey_light));
		this.painter.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		this.painter.setStyle(Style.STROKE);

		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setAlpha(255);
		// With CLEAR the colour and alpha have no effect; covered pixels become fully transparent.
		mPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		/*
		 * A radius less or equal to 0 marks the view as faulty and falls back
		 * to a 200px bitmap.
		 */
		if (radius <= 0)
		{
			faulty = true;
			radius = 200;
		}
		// Both rects are squares inside 0..radius. The inner one is inset 1 dp more, so clearing
		// it trims the inner half of the 7 dp progress stroke.
		this.oval.set(padOuter, padOuter, (radius - padOuter), (radius - padOuter));
		this.innerRect.set(padInner, padInner, (radius - padInner), (radius - padInner));
		// radius is the side length of the square bitmap, not half of it.
		bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		this.size = radius;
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
			// The centre must be cleared last; it erases the radial lines that useCenter adds to
			// both arcs. The bitmap keeps CLEAR from touching what is behind the view.
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			canvas.drawArc(oval, startAngle, maxSweep, true, painter);
			canvas.drawArc(oval, startAngle, sweepAngle, true, progressPainter);
			canvas.drawArc(innerRect, 0, 360, true, mPaint);
			givenCanvas.drawBitmap(bitmap, 0, 0, this.progressPainter);
		}
		super.onDraw(givenCanvas);
	}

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
		// Set before counting starts, since frames read useCelsius when they run.
		this.useCelsius = celsius;
		this.givenPercentage = percentage;
		animateFromText(percentageIndicator, percentage, overview);
		this.invalidate();
	}

	public void applyToView(int percentage, View overview)
	{

		// Highest value 90 or above scales against 100, e.g. highest 70 gives setPercentage(p,
		// 70). overview must be a ColoredBackgroundView.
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
