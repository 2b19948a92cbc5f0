/*
 * Static helpers with no shared state: unit conversion, an easing curve, size text from the system
 * formatter, and opening store pages. openStorePage tries the store app first and falls back to
 * the web listing.
 */
package com.calmevio.droidmaster.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.TypedValue;

/**
 * Small helpers: dp to px, easing, size text, store pages.
 */
public class DensityUtils {
	/** The capture app that the brag button offers (the same id as RecommendDialog's link). */
	private static final String SNAP_PACKAGE = "com.example.capture.free";

	public static float dpToPx(Context context, float dp) {
		// The value is multiplied by the display density: 16 dp on a screen with density 2.0 gives
		// 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Smooth ease in and out: 0 gives 0, 0.5 gives 0.5, 1 gives 1. */
	public static double ease(double phase) {
		double p = Math.max(0, Math.min(1, phase));
		// Out-of-range phases are clamped first. A phase of 0.25 gives (1 - cos(π/4)) / 2 ≈ 0.146,
		// so motion starts slowly.
		return (1 - Math.cos(Math.PI * p)) / 2;
	}

	/** A size in bytes as the system formats it. */
	public static String format(Context context, long amount) {
		return Formatter.formatFileSize(context, amount);
	}

	/** The entry a new whitelist starts with: the app itself. */
	public static String getDefaultWhitelistEntry(Context context) {
		return context.getPackageName();
	}

	/** The achievement number (1 to 4) that StatsStore.setNewAchievement stored. */
	public static int getNewAchievementIndex(long stat) {
		return (int) stat;
	}

	public static int toInt(long value) {
		// A plain narrowing cast: values beyond the int range wrap around.
		return (int) value;
	}

	public static boolean isSnapInstalled(Context context) {
		try {
			// A package counts as installed when the package manager returns its info;
			// NameNotFoundException means it is absent.
			context.getPackageManager().getPackageInfo(SNAP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openSnapPage(Context context) {
		openStorePage(context, SNAP_PACKAGE);
	}

	/** Opens this app's store page to rate it. */
	public static void openRatePage(Context context, int appType) {
		openStorePage(context, context.getPackageName());
	}

	/** RecommendDialog's "get the PC optimizer" link; a placeholder address, like the dialog's own page links. */
	public static void openWinOptimizerPage(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://optimizer.example/windows")));
	}

	/** The store app's market: link first, the web listing if no activity handles it. */
	private static void openStorePage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// NEW_TASK lets this start from a non-activity context. The same intent, flag included, is
		// reused for the fallback.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no activity takes the web address either, the ActivityNotFoundException reaches
			// the caller.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(intent);
		}
	}
}
