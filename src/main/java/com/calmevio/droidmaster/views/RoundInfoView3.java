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
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;

/**
 * Ring view like RoundInfoView1, with adjustLayout() to switch colours and square up its width.
 * The arcs go to a private bitmap whose centre is cleared.
 */
public class RoundInfoView3 extends View
{
	/**
	 * Stays null until configure(); onDraw draws nothing before that.
	 */
	private Canvas				canvas;
	private Bitmap				bitmap;
	private DisplayMetrics		metrics;
	private int					maxSweep				= 360;	
	private int					givenPercentage			= 0;	
	private int					highestPercentageEver	= 0;	
	private RectF				innerRect				= new RectF(2, 2, 2, 2);
	private Context				context;
	/*
	 * Faulty state of the view
	 */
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
	 * Animation phase of the entering view. This is used to make the animation smoother
	 */
	private static double		animationPhase			= 0;
	/*
	 * String builder used to get the strings easily
	 */
	private StringBuilder		textBuffer;
	
	/**
	 * Sweep and shown value of this ring
	 */
	private int					sweepAngle;
	
	private int					shownPercentage			= 0;
	
	/*
	 * Smallest delay reached so far by the animation, in ms
	 */
	private static int			minDelay				= 100;
	/*
	 * Non-zero when the value is shown in celsius degrees
	 */
	private int					useCelsius				= 0;

	/**
	 * Does not reset the shared static phase and delay; the AttributeSet constructor does.
	 */
	public RoundInfoView3(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Resets the static phase and delay for every instance of this class.
	 */
	public RoundInfoView3(Context context, AttributeSet attrs)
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

		RoundInfoView3.minDelay = 100;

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
				// Only a value within one of the shown value is drawn and advanced. Any other
				// frame ends the count without posting another.
				if (((shownPercentage - current) < 2) && ((shownPercentage - current) > -2))
				{
					if (RoundInfoView3.this.useCelsius == 0)
					{
						if (text.getText() != String.valueOf(current) + "%")
						{
							text.setText(String.valueOf(current) + "%");
						}
					} else
					{
						text.setText(String.valueOf(current) + "\u00b0C");
					}
					// Integer result, e.g. 33 * 360 / 100 = 118 degrees.
					sweepAngle = current * maxSweep / 100;
					if (overview != null)
					{
						applyToView(current, overview);
					}
					invalidate();
					// 50 steps of 0.02 bring the phase to 1.0; ease values from 0 to 1 map to 90
					// ms to 10 ms.
					int new_delay = ((int) (90 - DensityUtils.ease(animationPhase) * 80));
					RoundInfoView3.animationPhase += 0.02;
					// The delay never rises above minDelay. minDelay is static, so a fast delay
					// reached once persists for later counts.
					if (RoundInfoView3.minDelay > new_delay)
					{
						RoundInfoView3.minDelay = new_delay;
					} else
					{
						new_delay = RoundInfoView3.minDelay - 1;
					}
					if (current < givenPercentage)
					{
						scheduleAnimation(text, current + 1, target, new_delay, overview);
					} else if (current > givenPercentage)
					{
						scheduleAnimation(text, current - 1, target, new_delay, overview);
					} else
					{
						// Only the phase is reset when the target is reached.
						animationPhase = 0;
					}
					shownPercentage = current;
				}
			}
		};
		// Needs a thread with a Looper; frames run there.
		new Handler().postDelayed(frame, delay);
	}

	/**
	 * Switches to the green and grey colours and makes this view and its
	 * parent as wide as this view is high
	 * 
	 * @param percentageIndicator
	 */
	public void adjustLayout(final TextView percentageIndicator)
	{
		// Must run after layout, since getHeight() is 0 before the first pass. The view needs
		// layout params and a RelativeLayout parent, or the cast throws. Colours set here are lost
		// if configure() runs later, because it replaces progressPainter and recolours painter.
		progressPainter.setColor(this.getResources().getColor(R.color.sebi_green));
		painter.setColor(Color.GRAY);
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = getHeight();
		setLayoutParams(params);
		RelativeLayout parentLayout = (RelativeLayout) getParent();
		ViewGroup.LayoutParams parentParams = parentLayout.getLayoutParams();
		parentParams.width = getHeight();
		parentLayout.setLayoutParams(parentParams);
	}

	/**
	 * Configures the handler with the proper data to work with
	 * 
	 * @param radius
	 * @param startAngle
	 * @param sweep
	 * @param auxWidth
	 */
	public void configure(int radius, int startAngle, int sweep, double auxWidth)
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
		this.painter.setColor(context.getResources().getColor(R.color.white_tt));
		this.painter.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		this.painter.setStyle(Style.STROKE);

		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setAlpha(255);
		// CLEAR makes covered pixels transparent regardless of colour.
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
		// radius is the square's side. Both rects are inset from 0..radius, with innerRect 1 dp
		// further in than oval.
		this.oval.set(padOuter, padOuter, (radius - padOuter), (radius - padOuter));
		this.innerRect.set(padInner, padInner, (radius - padInner), (radius - padInner));
		// ARGB_8888 keeps the alpha needed for the cleared centre.
		bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		this.size = radius;
	}

	public int getGivenPercentage()
	{
		return givenPercentage;
	}

	public int getHighestPercentageEver()
	{
		return highestPercentageEver;
	}

	@Override
	protected void onDraw(Canvas givenCanvas)
	{

		if (canvas != null)
		{
			// The order is track, progress, then clear centre. Clearing last removes the radial
			// wedge lines, and working in the bitmap limits CLEAR to this ring.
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
	public void setValue(int percentage, final TextView percentageIndicator, final View overview, final int celsius)
	{
		this.useCelsius = celsius;
		this.givenPercentage = percentage;
		animateFromText(percentageIndicator, percentage, overview);
		this.invalidate();
	}

	public void applyToView(int percentage, View overview)
	{
		// Scale is 100 once the highest value is 90 or more, else the highest value, e.g. 40 gives
		// setPercentage(p, 40). overview must be a ColoredBackgroundView.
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
