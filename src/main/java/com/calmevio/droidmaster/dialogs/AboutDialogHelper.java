package com.calmevio.droidmaster.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.ThemeUtils;

public class AboutDialogHelper {

  /**
   * Reads versionName from the PackageInfo of the app's own package, queried with no extra flags;
   * a NameNotFoundException is only printed to the stack trace.
   */
  private static String getVersionName(Context context) {
    PackageInfo mPackageInfo = null;
    try {
      mPackageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return mPackageInfo.versionName;
  }

  public static boolean show(Context context) {
    String realAppName = ThemeUtils.getAppName(context, ThemeUtils
        .getAppType(context));

    return showWithName(context, realAppName);
  }

  public static boolean showWithName(Context context, String name) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(ThemeUtils.getAppIcon(
        ThemeUtils.getAppType(context)));
    builder.setTitle(R.string.about);
    builder.setInverseBackgroundForced(true);
    String versionName = AboutDialogHelper.getVersionName(context);

    // Linkify scans this text for web URLs and turns them into spans; setting LinkMovementMethod
    // on the TextView is what makes those spans respond to taps.
    final SpannableString s = new SpannableString(name + " " + versionName + "\n" +
        "Copyright \u00a9 1999-2015 \n" +
        "Sample Studio\n");

    final TextView tv = new TextView(context);
    Linkify.addLinks(s, Linkify.WEB_URLS);
    tv.setPadding(20, 20, 20, 20);
    tv.setText(s);
    tv.setMovementMethod(LinkMovementMethod.getInstance());

    builder.setView(tv);

    builder.setPositiveButton(R.string.close_btn_txt, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    builder.show();
    // Shows the dialog and returns false in every case, so callers learn nothing from the result.
    return false;
  }
}
