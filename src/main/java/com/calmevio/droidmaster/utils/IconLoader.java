/*
 * Loads a package's icon for the app lists; the package manager supplies the icon, and the default
 * activity icon stands in when the PackageInfo has no ApplicationInfo.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class IconLoader {

	/** The app's icon, or the system's default icon when the package has none. */
	public static Drawable loadIcon(PackageInfo packageInfo, Context context, PackageManager pm) {
		if (packageInfo.applicationInfo == null)
			return pm.getDefaultActivityIcon();
		return packageInfo.applicationInfo.loadIcon(pm);
	}
}
