/*
 * Answers every question about the app's flavour with fixed values. Each method ignores its type
 * or context argument, and getAppType always returns 0.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;

import com.calmevio.droidmaster.R;

/**
 * The app's flavour: one type (0), its name, icon and store path.
 */
public class ThemeUtils {
	private static final String PACKAGE = "com.calmevio.droidmaster";

	public static int getAppType(Context context) {
		return 0;
	}

	public static String getAppName(Context context, int type) {
		return context.getString(R.string.app_name);
	}

	public static int getAppIcon(int type) {
		return R.drawable.ic_launcher;
	}

	/** The part of the store link after "https://play.google.com/store/apps/". */
	public static String getStorePath(int type) {
		// The path is built from the fixed package constant, not from the running context's
		// package name.
		return "details?id=" + PACKAGE;
	}
}
