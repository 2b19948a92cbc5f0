/*
 * Runs short, one-off view animations for the screens. Each helper builds a fresh Animation per
 * call from alpha, scale or panelAnimation. animateIn and animateOut also raise the shared static
 * animationRunning flag through markRunning, and a timer on the main thread clears it 300 ms
 * later. No helper sets fillAfter, so each view returns to its normal drawing state once its
 * animation ends.
 */
package com.calmevio.droidmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small view animations. Each helper sets the view's end state (visibility) at once and plays its
 * animation on top, so the end state is right whether or not the animation gets drawn. A view
 * that is set GONE or INVISIBLE while its animation runs is still drawn by its parent until the
 * animation ends.
 */
public class ViewUtils {
	/**
	 * SHORT and MEDIUM are durations in milliseconds, as Animation.setDuration takes them.
	 */
	private static final int SHORT = 120;
	private static final int MEDIUM = 300;
	/**
	 * The handler is created on the first markRunning call and is always bound to the main looper.
	 */
	private static Handler mainHandler;

	/** True while animateIn or animateOut moves a panel. */
	public static boolean animationRunning = false;

	/**
	 * One shared Runnable instance, so that removeCallbacks in markRunning can find and cancel a
	 * clear that is still pending.
	 */
	private static final Runnable animationDone = new Runnable() {
		@Override
		public void run() {
			animationRunning = false;
		}
	};

	/** Click feedback: the view shrinks a little and springs back (strong) or dims briefly. */
	public static void animateClick(Context context, View view, boolean strong) {
		// The strong variant scales to 90% around the view's centre, because both pivots are 0.5
		// relative to the view itself.
		Animation animation = strong
				? new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
				: new AlphaAnimation(1f, 0.5f);
		animation.setDuration(SHORT);
		// One reverse repeat plays the animation forward and then back. A click therefore lasts 2
		// × 120 = 240 ms and ends at full size and opacity.
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}

	/** Shows the view (VISIBLE), fading in and, when slide is true, sliding up into place. */
	public static void animateIn(Context context, View view, boolean slide) {
		// The view is made VISIBLE before the animation starts, so the fade-in is actually drawn.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(panelAnimation(true, slide));
		markRunning();
	}

	/** Takes the view out: it fades out and, when slide is true, slides down; it ends GONE. */
	public static void animateOut(Context context, View view, boolean slide) {
		view.startAnimation(panelAnimation(false, slide));
		view.setVisibility(View.GONE);
		markRunning();
	}

	/** Fades the view in (ends VISIBLE) or out (ends GONE). */
	public static void fade(Context context, View view, boolean in) {
		// With in=true the view ends VISIBLE; with in=false it ends GONE.
		fade(context, view, in, in ? View.VISIBLE : View.GONE);
	}

	/** Fades the view in or out and leaves it at endVisibility. */
	public static void fade(Context context, View view, boolean in, int endVisibility) {
		Animation animation = alpha(in);
		// Passing INVISIBLE as endVisibility together with in=false keeps the view's space in the
		// layout after the fade-out.
		if (in) {
			view.setVisibility(endVisibility);
			view.startAnimation(animation);
		} else {
			view.startAnimation(animation);
			view.setVisibility(endVisibility);
		}
	}

	/** Error feedback: the view shakes sideways. */
	public static void showError(Context context, View view) {
		// CycleInterpolator(3) follows a sine wave, so the view swings between +8 dp and -8 dp
		// three times within 300 ms and ends where it started.
		TranslateAnimation shake = new TranslateAnimation(0, DensityUtils.dpToPx(context, 8), 0, 0);
		shake.setDuration(MEDIUM);
		shake.setInterpolator(new CycleInterpolator(3));
		view.startAnimation(shake);
	}

	/** A tap on the title bar closes the activity. */
	public static void setupTitleBar(Context context, View titleBar, final Activity activity) {
		// The listener finishes the activity it was given, not the view's context. finish is
		// called at once, without waiting for the 240 ms dim.
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateClick(v.getContext(), v, false);
				activity.finish();
			}
		});
	}

	/** Plays a fade of the title (in or out) without changing its visibility. */
	public static void updateTitleView(Context context, View titleView, boolean in) {
		// No fillAfter is set, so after a fade-out the title is drawn fully opaque again. The fade
		// only plays an effect.
		titleView.startAnimation(alpha(in));
	}

	/** Draws attention to a changed text: when emphasize is true, it fades in. */
	public static void applyTextStyle(Context context, TextView textView, boolean emphasize) {
		// When emphasize is false, nothing is played.
		if (emphasize)
			textView.startAnimation(alpha(true));
	}

	/** The view grows into its size. */
	public static void applyViewStyle(Context context, View view) {
		// The view grows from 80% to full size around its centre over 300 ms.
		view.startAnimation(scale(0.8f, MEDIUM));
	}

	/** The image pops in from nothing. */
	public static void applyImageStyle(Context context, ImageView imageView) {
		imageView.startAnimation(scale(0f, MEDIUM));
	}

	/** A fade in (0 to 1) or out (1 to 0) of MEDIUM length. */
	private static Animation alpha(boolean in) {
		Animation animation = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		animation.setDuration(MEDIUM);
		return animation;
	}

	private static Animation scale(float from, int duration) {
		ScaleAnimation animation = new ScaleAnimation(from, 1f, from, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		return animation;
	}

	private static Animation panelAnimation(boolean in, boolean slide) {
		// Passing true makes the set share one interpolator across its children. The fade and the
		// slide therefore move in step.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(alpha(in));
		if (slide) {
			// The y offsets are fractions of the view's own height. A 200 px panel coming in
			// starts 40 px low and rises to 0; going out, it sinks from 0 to 40 px.
			set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, in ? 0.2f : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : 0.2f));
		}
		// The set's duration is applied to its children, so the fade and the slide each last 300
		// ms.
		set.setDuration(MEDIUM);
		return set;
	}

	/** animationRunning stays true for one animation's length; a main-thread timer clears it. */
	private static void markRunning() {
		animationRunning = true;
		// The handler is bound to the main looper, so the flag is cleared on the main thread
		// whichever thread called markRunning.
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
		// Cancelling the pending clear restarts the window. A second call 200 ms after the first
		// clears the flag at 500 ms, not at 300 ms.
		mainHandler.removeCallbacks(animationDone);
		mainHandler.postDelayed(animationDone, MEDIUM);
	}
}
