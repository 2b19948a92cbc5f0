/*
 * Guides the user through access steps in a dialog: the constructor's askWhat picks which step
 * showStep renders once onCreate has bound the views. Each step styles the usage-stats row and the
 * permissions row as current, pending or hidden, and installs one click action shared by the next
 * button and the permissions layout. The two usage-stats steps open the system usage-access
 * settings, the last step reads the permission list from PermissionRegistry, and every action
 * dismisses the dialog afterwards.
 */
package com.calmevio.droidmaster.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.PermissionRegistry;
import com.calmevio.droidmaster.utils.ThemeUtils;
import com.calmevio.droidmaster.utils.ViewUtils;

public class PermissionDialog extends Dialog {

  private TextView usageStatsTextView;
  private TextView permissionsTextView;
  private Button nextButton;
  private ImageView permissionsActiveView;
  private ImageView usageStatsActiveView;
  private ImageView allDoneView;

  private LinearLayout permissionsLayout;
  Context context;
  /**
   * Step number passed to showStep from onCreate; showStep handles 0, 1 and 2.
   */
  int askWhat;


  public PermissionDialog(Context context, int askWhat) {
    super(context);
    this.context = context;
    this.askWhat = askWhat;
  }

  /**
   * Mode 0 marks a row as the current step (black text, next icon), 1 as still pending (grey text,
   * warning icon), and 2 hides both views; the shared text and view styling then runs for every
   * mode, hidden views included.
   */
  private void applyStepStyle(int altColorNo, TextView textView, ImageView imageView) {

    switch (altColorNo) {
      case 0:
        textView.setTextColor(context.getResources().getColor(
            R.color.black));

        imageView.setImageDrawable(context.getResources().getDrawable(
            R.drawable.ic_next_white));
        break;

      case 1:
        textView.setTextColor(context.getResources().getColor(
            R.color.white_grey));

        imageView.setImageDrawable(context.getResources().getDrawable(
            R.drawable.ic_permission_warning));
        break;

      case 2:
        textView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    ViewUtils.applyTextStyle(getContext(), textView, true);
    ViewUtils.applyViewStyle(getContext(), imageView);
  }

  private void bindViews() {
    usageStatsTextView = (TextView) findViewById(R.id.tvUsageStats);
    permissionsTextView = (TextView) findViewById(R.id.tvPermissions);
    allDoneView = (ImageView) findViewById(R.id.imgAllDone);
    permissionsActiveView = (ImageView) findViewById(R.id.imgPermissionsActive);
    usageStatsActiveView = (ImageView) findViewById(R.id.imgUsageStatsActive);
    nextButton = (Button) findViewById(R.id.btnNext);

    permissionsLayout = (LinearLayout) findViewById(R.id.liLaPermissions);

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setCanceledOnTouchOutside(false);
    setContentView(R.layout.dialog_permission);

    // The title always uses app type 0, not the device's app type.
    setTitle(ThemeUtils.getAppName(context, 0));


    bindViews();
    showStep(askWhat);

  }

  /**
   * Needs bindViews to have run. Step 0 shows usage stats as current and permissions as pending;
   * step 1 shows usage stats as current and hides the permissions row; step 2 hides usage stats
   * and shows permissions as current. Any other number sets no listener and leaves both rows as
   * the layout defines them.
   */
  public void showStep(int stepNo) {
    Log.d("%%%", "askWhat = " + stepNo);
    if (stepNo == 0) {

      applyStepStyle(0, usageStatsTextView, usageStatsActiveView);
      applyStepStyle(1, permissionsTextView, permissionsActiveView);

      setActionListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          Intent controlsIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
          context.startActivity(controlsIntent);
          PermissionDialog.this.dismiss();
        }
      });

    } else if (stepNo == 1) {
      applyStepStyle(0, usageStatsTextView, usageStatsActiveView);
      applyStepStyle(2, permissionsTextView, permissionsActiveView);

      setActionListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          Intent controlsIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

          getContext().startActivity(controlsIntent);
          PermissionDialog.this.dismiss();
        }
      });

    } else if (stepNo == 2) {
      applyStepStyle(2, usageStatsTextView, usageStatsActiveView);
      applyStepStyle(0, permissionsTextView, permissionsActiveView);

      setActionListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Copies the registry's collection into an array of the same size; a null registry field
          // is only logged, and the dialog is dismissed either way.
          if (PermissionRegistry.requestedPermissions != null) {
            String[] permissionsAsArray = new String[PermissionRegistry.requestedPermissions.size()];

            PermissionRegistry.requestedPermissions.toArray(permissionsAsArray);
            Log.d("%%%", "asking now= " + permissionsAsArray);

          } else {
            Log.d("%%%", "asking .. no. is null");
          }
          PermissionDialog.this.dismiss();
        }
      });

    }
    // The all-done image is hidden for every step number.
    allDoneView.setVisibility(View.GONE);

  }


  /**
   * Sends taps on the button and on the whole permissions layout to the same listener, replacing
   * any listener set earlier.
   */
  public void setActionListener(View.OnClickListener onCLickListener) {
    ViewUtils.applyViewStyle(getContext(), nextButton);

    permissionsLayout.setOnClickListener(onCLickListener);
    nextButton.setOnClickListener(onCLickListener);
  }
}
