/*
 * Draws a circular gauge for a battery reading and counts it up or down to a new value while also
 * updating a TextView and an optional ColoredBackgroundView. configure must run first: it builds
 * the paints, the ring bounds and an offscreen bitmap with its Canvas, and onDraw paints nothing
 * until that Canvas exists. showValue sets the target, reads the start number back from the
 * TextView and posts Handler steps that move one unit at a time, each with a shorter delay. When a
 * count reaches its target it sets the static red, green and blue fields, which configure reads on
 * its next call.
 */
package com.calmevio.droidmaster.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;

public class RoundInfoViewBattery extends View {

	private Canvas canvas;
	/**
	 * Degrees covered by the gray track; a value of 50 with totalAngle 270 sweeps 135 degrees.
	 */
	private int totalAngle = 360;
	private int givenPercentage = 0;
	private int highestPercentage = 0;
	private RectF innerBounds = new RectF(2, 2, 2, 2);
	private boolean faulty = false;
	/**
	 * True while a step is posted; scheduleAnimation ignores calls until that step runs.
	 */
	private boolean animating = false;
	private Paint trackPaint = new Paint();
	private Paint accentPaint = new Paint();
	private Paint progressPaint = new Paint();
	private Paint clearPaint = new Paint();
	private RectF outerBounds = new RectF(2, 2, 2, 2);
	/**
	 * A step only draws when its value is within 1 of this, so a step that is out of line with it
	 * ends the count without drawing.
	 */
	private int lastValue = 0;
	private Bitmap bitmap;
	private float size = 0;
	private int startAngle = 0;
	private int sweepAngle= 0;
	private int unit = 0;	
	/**
	 * Shared by every instance; it grows by 0.02 per step, which shortens later delays, and goes
	 * back to 0 when a count reaches its target.
	 */
	private static double phase = 0;
	private static int minDelay = 100;
	private Context context;
	private DisplayMetrics metrics;
	private StringBuilder textBuffer;
	/**
	 * Static and public, so they are shared by all gauges; only configure turns them into the
	 * progress colour.
	 */
	public static int red = 0xFF;
	public static int green = 0xFF;
	public static int blue = 0xFF;
	private int alpha = 0xFF;

	// Android canonical methods.........................................................................................................

	public RoundInfoViewBattery(Context context) {
		
		super(context);
		
		this.context = context;
	}

	/**
	 * Resets the animation state, with the static phase and delay that every instance shares.
	 * red, green and blue are not reset here.
	 */
	public RoundInfoViewBattery(Context context, AttributeSet attributeSet) {
		
		super(context, attributeSet);
		
		this.context = context;
		
		lastValue = 0;
		trackPaint = new Paint();
		accentPaint = new Paint();
		progressPaint = new Paint();
		innerBounds = new RectF(2, 2, 2, 2);
		outerBounds = new RectF(2, 2, 2, 2);
		clearPaint = new Paint();
		totalAngle = 360;
		startAngle = 0;
		sweepAngle = 0;
		size = 0;
		minDelay = 100;		
		metrics = new DisplayMetrics();
		givenPercentage = 0;
		highestPercentage = 0;
		phase = 0;
		animating = false;
		faulty = false;
		unit = 0;
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		
		// The Canvas is created in configure, so nothing is drawn before that call.
		if (this.canvas != null){
			
			// Clears the whole bitmap so the previous frame's longer or shorter sweep does not
			// stay visible.
			this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);			
			// Order matters: track first, progress over it, then the inner circle punched out with
			// CLEAR so that only a ring remains and the radii that useCenter adds to the wedges
			// are erased.
			this.canvas.drawArc(outerBounds, startAngle, totalAngle, true, trackPaint);
			this.canvas.drawArc(outerBounds, startAngle, sweepAngle, true, progressPaint);
			this.canvas.drawArc(innerBounds, 0, 360, true, clearPaint);
			
			canvas.drawBitmap(bitmap, 0, 0, progressPaint);
		}
		
		super.onDraw(canvas);		
	}

	// Android public methods.............................................................................................................
	
	public void configure(int size, int startAngle, int totalAngle, double width) {
		
		this.startAngle = startAngle;
		this.totalAngle = totalAngle;
		// The 7 dp progress stroke is centred on the oval 12 dp in, so it spans 8.5 to 15.5 dp
		// from the edge; the clearing circle 13 dp in removes the inner 2.5 dp of it.
		float margin = DensityUtils.dpToPx(context, 12);
		float padding = DensityUtils.dpToPx(context, 13);		
		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(DensityUtils.dpToPx(context, 7));
		progressPaint.setAntiAlias(true);
		// Takes the colour left by the last finished count, or full white before any count has
		// finished.
		progressPaint.setARGB(alpha, red, green, blue);		
		trackPaint.setAntiAlias(true);
		trackPaint.setColor(context.getResources().getColor(R.color.white_tt));
		trackPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		trackPaint.setStyle(Paint.Style.STROKE);				
		clearPaint.setStrokeCap(Paint.Cap.ROUND);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setAntiAlias(true);
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setAlpha(0xFF);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		// A non-positive size falls back to a 200 px bitmap and sets faulty.
		if(size > 0){		
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);			
		}else{
			size = 200; 
			faulty = true;
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		// Example: size 300 and a 1:1 dp ratio give an outer oval from 12 to 288 px and an inner
		// one from 13 to 287 px.
		outerBounds.set(margin, margin, size - margin, size - margin);
		innerBounds.set(padding, padding, size - padding, size - padding);		
		// Binding the Canvas to the bitmap makes onDraw paint into the bitmap and then copy it to
		// the screen.
		canvas = new Canvas();
		canvas.setBitmap(bitmap);		
		this.size = size;		
	}

	public View getInstance() {

		return this;
	}

	public int getGivenPercentage() {
		
		return givenPercentage;
	}

	public int getHighestPercentageEver() {
		
		return highestPercentage;
	}

	public void setFaulty(boolean faulty) {
		
		this.faulty = faulty;
	}

	public void setGivenPercentage(int givenPercentage) {
		
		this.givenPercentage = givenPercentage;
	}

	public void setHighestPercentageEver(int highestPercentage) {
		
		this.highestPercentage = highestPercentage;
	}

	/**
	 * Stores the unit (0 for percent, any other value for °C) and the target before the count
	 * starts, because each step reads both fields when it runs.
	 */
	public void showValue(int newValue, TextView indicator, View view, int unit) {
		
		this.unit = unit;
		this.givenPercentage = newValue;
		animateFromText(indicator, newValue, view);
		invalidate();
	}

	// Internal methods............................................................................................................................

	private void animateFromText(TextView indicator, int newValue, View view) {

		CharSequence text = indicator.getText();		
		textBuffer = new StringBuilder(text.length());
		textBuffer.append(text);

		int value = 0;
		String readValue = textBuffer.toString();
		int length = readValue.length();
		
		// Starts from the number in text such as "5%", "5°C", "42%" or "100%". Any other text
		// starts from 0.
		if(length >= 2 && length <= 4){
			String part = readValue.replaceAll("[^0-9]", "");
			if(part.length() > 0) value = Integer.parseInt(part);
			
		}
		// The first step is checked against lastValue, so the count starts from there.
		lastValue = value;
		scheduleAnimation(indicator, value, newValue, 100, view);
	}

	/**
	 * Steps toward givenPercentage, the value set last. While a step is pending no second count
	 * starts.
	 */
	private void scheduleAnimation(final TextView indicator, final int value, final int target, int wait, final View view) {

		// If a count is already posted it goes on and still reaches the new value, since each step
		// compares against givenPercentage and not against target.
		if (!animating){
			animating = true;		
			Runnable runnable = new Runnable() {			 

			    @Override
			    public void run() {

			    	animating = false;
			    	if( lastValue - value < 2 && lastValue - value > -2){
			    		
			    		if(unit == 0){
			    			if( indicator.getText() != String.valueOf(value) + "%") indicator.setText(String.valueOf(value) + "%");
			    		}else{			    			
			    			indicator.setText(String.valueOf(value) + "°C"); 
			    		}			    		
			    		
				    	// Integer math: value 33 with totalAngle 360 gives 118 degrees.
				    	sweepAngle = value*totalAngle/100;
				    	if(view != null) updateBackground(value, view);
			    		invalidate();
				    	int timer = 90;			    	
				    	// The delay falls as ease(phase) rises; for example, an ease result of 0.5
				    	// gives 90 - 40 = 50 ms.
				    	timer = (int)(timer-DensityUtils.ease(phase)*80.0);
				    	phase += 0.02;			    	
				    	// The delay is the smaller of timer and minDelay-1. minDelay is lowered
				    	// only when timer beats it.
				    	timer = minDelay > timer ? minDelay = timer : minDelay-1;
				    	// Moves one unit toward givenPercentage and passes the shortened delay on
				    	// to the next step.
				    	if(value < givenPercentage) {				    		
				    		scheduleAnimation(indicator, value+1, target, timer, view);				    		
				    	}else{
				    		if(value > givenPercentage) {				    			
				    			scheduleAnimation(indicator, value-1, target, timer, view);				    			
				    		}else{				    			
				    			phase = 0;
				    			
				    			// The colour band comes from lastValue, which this step sets only
				    			// below: up to 15, 16 to 60, or above 60.
				    			if(lastValue <= 15){				    				
				    				red = 0xFF;
				    				green = 0x27;
				    				blue = 0x27;
				    				
				    			}else if(lastValue <= 60){
				    				
				    				red = 0xDE;
				    				green = 0xDE;
				    				blue = 0x4C;
				    			}
				    			
				    			if(lastValue > 60){
				    				red = 0x78;
				    				green = 0xD2;
				    				blue = 0x00;		    				
				    			}				    			
				    		}				    		
				    	}
				    	// Recorded last, so the next step, one unit away, passes the check above.
				    	lastValue = value;
			    	}
			    }
			};
			// A Handler built without a Looper argument binds to the calling thread's Looper, so
			// the steps run on that thread and touch the views there.
			new Handler().postDelayed(runnable, wait);
		}
	}

	public void updateBackground(int value, View view) {
		
		// When highestPercentage is 90 or more, the background uses a fixed scale of 100 instead.
		if(90-highestPercentage <= 0){
			((ColoredBackgroundView)view).setPercentage(value, 100);
		}else{
			((ColoredBackgroundView)view).setPercentage(value, highestPercentage);
		}		
	}    
}
