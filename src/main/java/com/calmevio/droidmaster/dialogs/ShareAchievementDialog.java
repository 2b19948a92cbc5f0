/*
 * Dialog that turns an achievement into a shareable card and sends it as a PNG through the system
 * chooser. The constructor stores the stats, the achievement type and the scan result. On every
 * window focus change, setupShare swaps in a fresh ShareCardView sized from the dialog layout,
 * sets the title for the type, and wires one listener to both the share button and the card.
 * addRankAchievement adds a rank image and caption when the ranking reports that rank as achieved.
 */
package com.calmevio.droidmaster.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.calmevio.droidmaster.views.ShareCardView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAchievementDialog extends Dialog {


  private TextView titleView;
  private StatsStore achievementData;
  private ShareCardView shareView;
  private Context context;
  /**
   * Passed to ShareCardView and used to choose the title: 5 shows the brag text, 6 the share text,
   * and any other value congratulations.
   */
  private int achievementType = 0;
  private AppScanResult achievementInfo;

  public ShareAchievementDialog(Context context, StatsStore achievementData, int achievementType,
                                AppScanResult achievementInfo) {
    super(context);
    this.achievementData = achievementData;
    this.context = context;
    this.achievementType = achievementType;
    this.achievementInfo = achievementInfo;

  }

  /**
   * Uses views from the dialog layout, so call it after onCreate; when the rank is not achieved,
   * nothing is added. The image goes into the outer relative layout and the caption into the same
   * linear layout that holds the share card.
   */
  public void addRankAchievement(Context context, AchievementRanking ranking) {
    if (AchievementRanking.isRankAchieved(context, ranking)) {
      ImageView rankImageView = new ImageView(context);
      TextView rankTextView = new TextView(context);
      rankTextView.setText(context.getString(R.string.last_rank_achieved));
      RelativeLayout rlSuper = (RelativeLayout) findViewById(R.id.reLaSuper);
      rlSuper.addView(rankImageView);

      LinearLayout liLaSharePicAndTv = (LinearLayout)
          findViewById(R.id.liLaSharePicAndTv);
      liLaSharePicAndTv.addView(rankTextView);

      rankImageView.setImageDrawable(ranking.getRankDrawable());
      ViewUtils.applyImageStyle(context, rankImageView);
    }


  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The no-title feature has to be requested before setContentView below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_share_achievement);
    setCanceledOnTouchOutside(true);
    setTitle(R.string.app_name);
  }

  /**
   * setupShare runs on every focus change, both when focus is gained and when it is lost; each
   * run replaces the card the last one added.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    setupShare(context, achievementData);
  }

  public void setupShare(final Context context, StatsStore achievementData) {

    titleView = (TextView) findViewById(R.id.tvTitleView);
    Button shareButton = (Button) findViewById(R.id.btnShare);
    // getWidth and getHeight return 0 until the view has been laid out. The card gets a fixed 500
    // as its second argument, plus the layout's current height and width.
    float width = findViewById(R.id.reLaDia).getWidth();
    ((LinearLayout) findViewById(R.id.liLaSharePicAndTv)).removeView(shareView);
    shareView = new ShareCardView(context,
        500, findViewById(R.id.reLaDia).getHeight(),
        achievementType, achievementData, width,
        achievementInfo);

    ((LinearLayout) findViewById(R.id.liLaSharePicAndTv)).addView(
        shareView);


    if (achievementType == 5) {
      titleView.setText(context.getString(R.string.brag_about_it));
    } else if (achievementType == 6) {
      titleView.setText(context.getString(R.string.share));
    } else
      titleView.setText(context.getString(R.string.congratulations));

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewUtils.animateClick(context, v, true);

        // The bitmap is taken at click time from whichever card is current then; if it is null,
        // nothing is shared and the dialog is only cancelled.
        Bitmap shareBmp = shareView.getShareAchievementBitmap();

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        SettingsStore settingsStore = new SettingsStore();
        settingsStore.loadSettings(context);

        if (shareBmp != null) {
          sendIntent.setType("image/png");
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          // Compresses to PNG at quality 100 in memory, then writes the bytes to a new temporary
          // file with a unique name in the app's external cache directory, closing the stream in
          // finally even when the write fails.
          shareBmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
          try {
            File filesDir = context.getExternalCacheDir();
            File tmpFile = File.createTempFile("ash_do_shared", ".png", filesDir);
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
              fos.write(byteArrayOutputStream.toByteArray());
            } finally {
              fos.close();
            }

            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tmpFile.toString()));
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                context.getString(R.string.see_what_i_have_done));

            String download = context.getString(R.string.get_droid_optimizer1);
            String downloadMarketUrl =
                "https://play.google.com/store/apps/details?id=com.calmevio.droidmaster";

            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                context.getString(R.string.can_you_do_better) + " " + download + ": " +
                    downloadMarketUrl);
            context.startActivity(
                Intent.createChooser(sendIntent, context.getString(R.string.share)));

          } catch (IOException e) {
            // A failed file creation or write only prints the trace; no chooser is started, but
            // the dialog is still cancelled below.
            e.printStackTrace();
          }
        }
        ShareAchievementDialog.this.getDialog().cancel();
      }
    };

    shareButton.setOnClickListener(onClickListener);
    shareView.setOnClickListener(onClickListener);

  }


  /**
   * Returns the dialog itself, which gives the anonymous listener a short way to reach it.
   */
  public Dialog getDialog() {
    return this;
  }
}
