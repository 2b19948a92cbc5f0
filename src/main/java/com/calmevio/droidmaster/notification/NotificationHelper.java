/*
 * Posts a low-importance notification titled with the app name, whose text expands in a big-text
 * style, and cancels it by id. The caller picks the id, so posting again with the same id replaces
 * the earlier notification instead of adding one.
 */
package com.calmevio.droidmaster.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calmevio.droidmaster.R;

/**
 * Posts and cancels the app's status-bar notifications (one channel on API 26 and later).
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "droidmaster_actions";

	public static void showNotification(Context context, int id, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// This runs on every post; for an id that already exists the system keeps the channel
			// and the user's settings for it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= 16)
			builder.setStyle(new Notification.BigTextStyle().bigText(text));
		// build() exists from API 16 on; older releases only offer getNotification().
		manager.notify(id, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
