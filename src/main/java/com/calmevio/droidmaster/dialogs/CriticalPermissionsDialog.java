/*
 * Dialog without a title bar that shows one app's icon, name and a permissions text from a fixed
 * layout; it closes on a touch outside it or a tap anywhere on its root layout.
 */
package com.calmevio.droidmaster.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;

public class CriticalPermissionsDialog extends Dialog {

  private ImageView appIconView;
  private TextView appNameView;
  private TextView permissionsView;
  private RelativeLayout rootLayout;

  public CriticalPermissionsDialog(Context context) {
    super(context);

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_critical_permissions);

    setCanceledOnTouchOutside(true);

  }

  /**
   * Looks up its views in the layout set in onCreate, so it must run after the dialog has been
   * created, for example after show(); the views are fetched again on each call.
   */
  public void populate(Drawable appIcon, String appName, String permText) {
    appIconView = (ImageView) findViewById(R.id.ivAppIcon);
    appNameView = (TextView) findViewById(R.id.tvAppName);
    permissionsView = (TextView) findViewById(R.id.tvPermissions);
    rootLayout = (RelativeLayout) findViewById(R.id.reLaAll);

    appIconView.setImageDrawable(appIcon);
    appNameView.setText(appName);
    permissionsView.setText(permText);

    rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Goes through the dialog's back handling, which cancels it the same way the back key
        // would.
        onBackPressed();
      }

    });

  }

}
