/*
 * Handles widget update broadcasts by starting AutoCleanService with the widget-update action. The
 * widget ids and the manager are not passed on to the service.
 */
package com.calmevio.droidmaster.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanService;

/**
 * The home-screen widget's provider. Each update runs one auto clean, which resets the widgets.
 */
public class WidgetUpdateService extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, AutoCleanService.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The service is started again on every update, even while an earlier clean may still be
		// running.
		context.startService(intent);
	}
}
