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
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;

/**
 * Draws a ring gauge into an offscreen bitmap. It steps the shown number one unit per posted step
 * toward a target, updating a TextView and, if one is given, a ColoredBackgroundView.
 */
public class RoundInfoView4 extends View {

	private Canvas canvas;
	private int totalAngle = 360;
	private int givenPercentage = 0;
	private int highestPercentage = 0;
	private RectF innerBounds = new RectF(2, 2, 2, 2);
	private boolean faulty = false;
	private boolean animating = false;
	private Paint trackPaint = new Paint();
	private Paint accentPaint = new Paint();
	private Paint progressPaint = new Paint();
	private Paint clearPaint = new Paint();
	private RectF outerBounds = new RectF(2, 2, 2, 2);
	/**
	 * Last value shown by this gauge. The two-argument constructor resets it to 0.
	 */
	private int lastValue = 0;
	private Bitmap bitmap;
	private float size = 0;
	private int startAngle = 0;
	private int sweepAngle= 0;
	private int unit = 0;	
	private static double phase = 0;
	/**
	 * Static and shared, like phase. It is reset only in the constructor, so later animations keep
	 * the shortest delay reached so far.
	 */
	private static int minDelay = 100;
	private Context context;
	private DisplayMetrics metrics;
	private StringBuilder textBuffer;

	// Android canonical methods.........................................................................................................

	public RoundInfoView4(Context context) {
		
		super(context);
		
		this.context = context;
	}

	public RoundInfoView4(Context context, AttributeSet attributeSet) {
		
		super(context, attributeSet);
		
		this.context = context;
		
		// Resets the shared static phase and delay, so inflating another instance also restarts
		// them for any instance already on screen.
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
		
		// Nothing is drawn until configure has created the offscreen canvas and bitmap.
		if (this.canvas != null){
			
			// Clears the bitmap each frame; otherwise sweeps from earlier frames would stay
			// visible.
			this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);			
			this.canvas.drawArc(outerBounds, startAngle, totalAngle, true, trackPaint);
			this.canvas.drawArc(outerBounds, startAngle, sweepAngle, true, progressPaint);
			// clearPaint uses the CLEAR xfermode. It erases the disc inside innerBounds, removing
			// the radial lines that useCenter=true strokes toward the centre, so only the arcs
			// remain.
			this.canvas.drawArc(innerBounds, 0, 360, true, clearPaint);
			
			// The bitmap is composited with progressPaint, so that paint's alpha also applies to
			// the whole ring.
			canvas.drawBitmap(bitmap, 0, 0, progressPaint);
		}
		
		super.onDraw(canvas);		
	}

	// Android public methods.............................................................................................................
	
	public void adjustLayoutToHeight(TextView output) {
		// Makes this view and its parent square, both as wide as this view's current height. The
		// view must already be laid out, and the parent must be a RelativeLayout or the cast
		// throws.
		progressPaint.setColor(getResources().getColor(R.color.sebi_green));
		trackPaint.setColor(Color.GRAY);		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = this.getHeight();
		this.setLayoutParams(params);
		
		RelativeLayout card = (RelativeLayout) this.getParent();
		ViewGroup.LayoutParams cardParams = card.getLayoutParams();
		cardParams.width = this.getHeight();
		card.setLayoutParams(cardParams);	
	}

	/**
	 * size is in pixels. With density 2 and size 300, margin is 24 px and padding 26 px, so
	 * outerBounds is 24..276 and innerBounds is 26..274.
	 */
	public void configure(int size, int startAngle, int totalAngle, double width) {
		this.startAngle = startAngle;
		this.totalAngle = totalAngle;
		float margin = DensityUtils.dpToPx(context, 12);
		float padding = DensityUtils.dpToPx(context, 13);		
		// progressPaint is replaced here, so a colour set earlier by adjustLayoutToHeight is lost.
		// That call has to come after configure.
		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(DensityUtils.dpToPx(context, 7));
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(Color.WHITE);		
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
		outerBounds.set(margin, margin, size - margin, size - margin);
		innerBounds.set(padding, padding, size - padding, size - padding);		
		canvas = new Canvas();
		canvas.setBitmap(bitmap);		
		// Stored after the fallback, so this holds 200 in that case.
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
	 * unit 0 shows values as "N%"; any other unit shows "N°C".
	 */
	public void showValue(int newValue, TextView indicator, View layout, int unit) {
		
		this.unit = unit;
		this.givenPercentage = newValue;
		animateFromText(indicator, newValue, layout);
		invalidate();
	}

	// Internal methods............................................................................................................................

	private void animateFromText(TextView indicator, int newValue, View layout) {

		CharSequence text = indicator.getText();		
		textBuffer = new StringBuilder(text.length());
		textBuffer.append(text);

		int value = 0;
		String readValue = textBuffer.toString();
		int length = readValue.length();
		
		// Starts from the number in text such as "5%", "5°C", "42%", "100%" or "42°C". Any other
		// text starts from 0.
		if(length >= 2 && length <= 4){
			String part = readValue.replaceAll("[^0-9]", "");
			if(part.length() > 0) value = Integer.parseInt(part);
			
		}
		// The first step is checked against lastValue, so the count starts from there.
		lastValue = value;
		scheduleAnimation(indicator, value, newValue, 100, layout);
	}

	/**
	 * Posts a single step. Each step that runs re-posts itself with value moved by 1 toward
	 * givenPercentage, the value set last. While a step is pending no second count starts.
	 */
	private void scheduleAnimation(final TextView indicator, final int value, final int target, int wait, final View layout) {

		if (!animating){
			animating = true;		
			Runnable runnable = new Runnable() {			 

			    @Override
			    public void run() {

			    	animating = false;
			    	// A step runs only if value is within 1 of the last value shown. With
			    	// lastValue 40, a step for 41 runs and a step for 45 is dropped, which ends
			    	// that chain.
			    	if( lastValue - value < 2 && lastValue - value > -2){
			    		
			    		if(unit == 0){
			    			if( indicator.getText() != String.valueOf(value) + "%") indicator.setText(String.valueOf(value) + "%");
			    		}else{			    			
			    			indicator.setText(String.valueOf(value) + "°C"); 
			    		}			    		
			    		
				    	// Integer arithmetic truncates: value 33 with totalAngle 270 gives
				    	// 8910/100 = 89 degrees.
				    	sweepAngle = value*totalAngle/100;
				    	if(layout != null) updateBackground(value, layout);
			    		invalidate();
				    	int timer = 90;			    	
				    	// The delay shrinks from 90 ms as phase grows by 0.02 each step.
				    	timer = (int)(timer-DensityUtils.ease(phase)*80.0);
				    	phase += 0.02;			    	
				    	// The delay becomes the smaller of timer and minDelay-1. minDelay is
				    	// lowered only when timer beats it. Example: minDelay 100 and timer 90
				    	// give 90; a later timer of 95 then gives 89.
				    	timer = minDelay > timer ? minDelay = timer : minDelay-1;
				    	if(value < givenPercentage) {
				    		scheduleAnimation(indicator, value+1, target, timer, layout);
				    	}else{
				    		if(value > givenPercentage) {
				    			scheduleAnimation(indicator, value-1, target, timer, layout);
				    		}else{
				    			// Resetting phase makes the next animation start with long delays
				    			// again.
				    			phase = 0;
				    		}			    		
				    	}			    	

				    	// Set after the next step is posted. That step runs later and compares its
				    	// value against this one.
				    	lastValue = value;
				    }
			    }
			};
			// Handler is bound to the calling thread's Looper, so this must run on a thread that
			// has one.
			new Handler().postDelayed(runnable, wait);
		}
	}

	public void updateBackground(int value, View layout) {
		
		// A highestPercentage of 90 or more scales against 100; otherwise against
		// highestPercentage. layout must be a ColoredBackgroundView, or the cast throws.
		if(90-highestPercentage <= 0){
			((ColoredBackgroundView)layout).setPercentage(value, 100);
		}else{
			((ColoredBackgroundView)layout).setPercentage(value, highestPercentage);
		}		
	}    
}
