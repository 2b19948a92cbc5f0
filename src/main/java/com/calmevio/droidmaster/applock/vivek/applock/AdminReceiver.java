package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.admin.DeviceAdminReceiver;

/*
 * Device administrator of the app lock; while it is active the app cannot be uninstalled.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
