/*
 * A menu screen with two buttons that open AutoCleanUpActivity and SchedulerManagerActivity. Each
 * button passes on the status bar colour extra only when this screen's own intent carries it.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.autocleanup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerManagerActivity;
import com.calmevio.droidmaster.utils.ViewUtils;

public class AutoCleanersActivity extends Activity {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auto_actions);
        context = this;
        findViewById(R.id.btnStartAutoCleanUpActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AutoCleanUpActivity.class);
                // Checking hasExtra means the 0 default is never sent. The next screen therefore
                // uses its own default colour rather than 0.
                if(getIntent().hasExtra("com.example.droid.optimizer.color")){
                    intent.putExtra("com.example.droid.optimizer.color", getIntent().getIntExtra("com.example.droid.optimizer.color", 0));
                }
                context.startActivity(intent);
            }
        });
        findViewById(R.id.btnStartSchedulersActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SchedulerManagerActivity.class);
                if(getIntent().hasExtra("com.example.droid.optimizer.color")){
                    intent.putExtra("com.example.droid.optimizer.color", getIntent().getIntExtra("com.example.droid.optimizer.color", 0));
                }
                context.startActivity(intent);
            }
        });
        // Must follow setContentView, because it looks up reLaTitle in the loaded layout.
        ViewUtils.setupTitleBar(this, findViewById(R.id.reLaTitle), this);
    }
}
