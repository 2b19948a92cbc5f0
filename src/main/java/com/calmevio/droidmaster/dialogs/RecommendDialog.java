/*
 * Promotional dialog with tappable entries for sharing the app as text, opening a social page,
 * rating the app, opening another app's page and getting a capture app from the store. onCreate
 * stores the dialog context and sets the title icon and layout, then bindViews attaches one action
 * per entry. The helper methods all launch activities through that stored context.
 */
package com.calmevio.droidmaster.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.ThemeUtils;
import com.calmevio.droidmaster.utils.ViewUtils;

public class RecommendDialog extends Dialog {


  private TextView recommendView;
  private TextView facebookView;
  private TextView rateUsView;
  private TextView winOptimizerView;
  private Button snapButton;
  /**
   * Set only in onCreate from getContext(), so the helper methods cannot be used before the dialog
   * has been created.
   */
  private Context context;

  public RecommendDialog(Context context) {
    super(context);
  }

  private void openAppPage() {
    DensityUtils.openWinOptimizerPage(context);

  }

  private void openFacebookPage() {

    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
        .parse("https://social.example/app-page"));
    context.startActivity(browserIntent);
  }

  /**
   * Tries the store app's market URI first; if no activity handles it, the same intent is reused
   * with the web store address.
   */
  private void openSnapStore() {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.example.capture.free"));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.capture.free"));
      context.startActivity(intent);
    }
  }

  private void rateApp() {
    DensityUtils.openRatePage(context, ThemeUtils.getAppType(context));
  }

  /**
   * Sends plain text with a subject from resources and a body that puts a blank line before and
   * after the message and ends with a store link built from the app type's store path.
   */
  private void shareApp() {
    String extraText =
        "https://play.google.com/store/apps/" + ThemeUtils
            .getStorePath(ThemeUtils.getAppType(context));
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_SUBJECT, context.getResources()
        .getString(R.string.try_this_subject));
    share.putExtra(Intent.EXTRA_TEXT,
        "\n" + context.getResources().getString(R.string.try_this_text) + "\n\n" + extraText +
            "\n\n");
    context.startActivity(share);
  }

  protected void onCreate(Bundle savedInstanceState) {

    context = getContext();
    int appType = ThemeUtils.getAppType(context);
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call has to come before the
    // layout is set below.
    requestWindowFeature(Window.FEATURE_LEFT_ICON);
    setCanceledOnTouchOutside(true);
    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher_2);
    setContentView(R.layout.dialog_like);
    setTitle(ThemeUtils.getAppName(context, appType));

    bindViews();
  }


  public void bindViews() {
    recommendView = (TextView) findViewById(R.id.tvRecommend);
    facebookView = (TextView) findViewById(R.id.tvFacebook);
    rateUsView = (TextView) findViewById(R.id.tvRateUs);
    winOptimizerView = (TextView) findViewById(R.id.tvGetWinOptimizer);
    snapButton = (Button) findViewById(R.id.btnGetSnap);

    recommendView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewUtils.animateClick(context, v, true);
        shareApp();
      }
    });

    facebookView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewUtils.animateClick(context, v, true);
        openFacebookPage();
      }
    });

    rateUsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewUtils.animateClick(context, v, true);
        rateApp();
      }
    });

    snapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewUtils.animateClick(context, v, true);
        openSnapStore();
      }
    });

    // Unlike the other entries, this one opens its page without the click animation.
    winOptimizerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openAppPage();
      }

    });
  }

  /**
   * Reveals a view inside the dialog layout, so it only works after onCreate has set the content
   * view.
   */
  public void showRecommendNowView() {
    findViewById(R.id.tvRecommendNow).setVisibility(View.VISIBLE);
  }

}
