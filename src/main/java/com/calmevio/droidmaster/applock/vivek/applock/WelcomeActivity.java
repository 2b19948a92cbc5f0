/*
 * First-run welcome screen, shown while setup is unfinished; it plays a staged intro and its start
 * button leads on to CreatePattern. The lock icon and its text slide in at once, the two slogan
 * lines follow after 1200 ms and the start button after 2400 ms, each through Runnables posted to
 * a Handler created in onCreate. On KitKat and later the status bar is made translucent, and both
 * system bars are tinted with one color.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WelcomeActivity extends Activity {
	/**
	 * Loaded once in loadAnimations, which must run before startIntroAnimations starts them.
	 */
	Animation slideDownAnim, slideUpAnim, slideFromLeftAnim,
			slideFromRightAnim, slideDownLogoTextAnim;

	Handler handler;

	private void loadAnimations() {
		slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down);
		slideDownLogoTextAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_down_logo_text);
		slideFromLeftAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_from_left);
		slideFromRightAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_from_right);
		slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up);
	}

	private void startIntroAnimations() {
		ImageView lockIcon = (ImageView) findViewById(R.id.welcome_lock_icon);
		TextView lockIconText = (TextView) findViewById(R.id.welcome_lock_icon_text);

		// Each view is made visible together with the start of its animation, so it comes into
		// view through the slide.
		lockIcon.startAnimation(slideDownAnim);
		lockIconText.startAnimation(slideDownLogoTextAnim);
		lockIcon.setVisibility(View.VISIBLE);
		lockIconText.setVisibility(View.VISIBLE);

		// Both delays count from this moment, not one after the other, so the button appears 1200
		// ms after the slogans.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TextView sloganLine1 = (TextView) findViewById(R.id.app_slogan_line1);
				TextView sloganLine2 = (TextView) findViewById(R.id.app_slogan_line2);

				sloganLine1.setVisibility(View.VISIBLE);
				sloganLine2.setVisibility(View.VISIBLE);

				sloganLine1.startAnimation(slideFromLeftAnim);
				sloganLine2.startAnimation(slideFromRightAnim);
			}
		}, 1200);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Button startButton = (Button) findViewById(R.id.start_button);
				startButton.setVisibility(View.VISIBLE);
				startButton.startAnimation(slideUpAnim);

			}
		}, 2400);
	}

	/**
	 * The public void method taking a View has the signature a layout's onClick attribute
	 * requires.
	 */
	public void continueButton(View view) {
		Intent intent = new Intent(getBaseContext(), CreatePattern.class);
		// NEW_TASK is needed because the activity is started from the application context, and
		// finish drops the welcome screen from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// The handler must exist before startIntroAnimations posts its delayed steps to it.
		handler = new Handler();

		loadAnimations();
		startIntroAnimations();

		// The translucent status flag exists only from KitKat on, and it lets the tint drawn below
		// show behind the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
		// The tint manager colors the status and navigation bars with the single drawable set
		// below.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintDrawable(new ColorDrawable(Color
				.parseColor("#2daa65")));

	}
}
