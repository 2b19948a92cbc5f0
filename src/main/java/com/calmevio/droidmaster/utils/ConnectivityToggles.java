/*
 * Each code-returning setter reads the current state first and returns early when nothing would
 * change. Only a real switch yields the digit, so repeated scheduler runs do not report changes
 * that never happened. The Bluetooth and auto-sync setters return nothing and act without that
 * check.
 */
package com.calmevio.droidmaster.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Switches the connections a scheduler task may change. The setters that take a Context return the
 * task's code digit for their connection ("2" airplane mode, "3" Wi-Fi, "4" mobile data) when they
 * changed its state, and "" when it already was as asked or could not be changed.
 */
public class ConnectivityToggles {

	public static String setWifiEnabled(Context context, boolean enabled) {
		// The application context is used because a WifiManager taken from an activity context can
		// hold on to that activity on older releases.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.isWifiEnabled() == enabled) {
			return "";
		}
		// setWifiEnabled returns false when the system does not let the app switch Wi-Fi, as on
		// newer releases.
		return wifi.setWifiEnabled(enabled) ? "3" : "";
	}

	public static String setMobileDataEnabled(Context context, boolean enabled) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// isDataEnabled and setDataEnabled are public from API 26 on, so earlier releases always
		// get "".
		if (telephony == null || Build.VERSION.SDK_INT < 26) {
			return "";
		}
		try {
			if (telephony.isDataEnabled() == enabled) {
				return "";
			}
			telephony.setDataEnabled(enabled);
			// The state is read again after the call, so "4" is returned only when the switch took
			// effect.
			return telephony.isDataEnabled() == enabled ? "4" : "";
		} catch (SecurityException e) {
			// Only system apps may switch mobile data.
			return "";
		}
	}

	/**
	 * @param state 1 = on, 0 = off
	 */
	public static String setAirplaneMode(Context context, int state) {
		ContentResolver resolver = context.getContentResolver();
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				if (Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == state) {
					return "";
				}
				Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, state);
			} else {
				if (Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) == state) {
					return "";
				}
				Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, state);
			}
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The "state" extra carries the new state as a boolean, the form that receivers of
			// this broadcast read.
			intent.putExtra("state", state == 1);
			context.sendBroadcast(intent);
			return "2";
		} catch (SecurityException e) {
			// Only system apps may write this setting from API 17 on.
			return "";
		}
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void setBluetoothEnabled(boolean enabled) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return;
		}
		if (enabled) {
			// enable and disable only start the change; the adapter reaches its new state later,
			// so isBluetoothEnabled may still show the old one right after.
			adapter.enable();
		} else {
			adapter.disable();
		}
	}

	public static boolean isAutoSyncEnabled() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static void setAutoSyncEnabled(boolean enabled) {
		ContentResolver.setMasterSyncAutomatically(enabled);
	}
}
