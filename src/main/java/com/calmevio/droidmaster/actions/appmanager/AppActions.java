/*
 * Static helpers that act on installed apps: markPackages adds package names to a caller-owned
 * list, flags matching loaded AppInfo entries and persists the whole list through SettingsStore,
 * with two thin wrappers choosing the target list, while the rest build system intents to
 * uninstall, launch or show settings for one package.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class AppActions {
	
	// setID 0: whitelist, setID 1: not suspicious list
	public static void markPackages(ArrayList<String> packages, Context c, ArrayList<String> markedPackages, 
			List<AppInfo> lastLoadedApps, int setID)
	{
		// Names already in markedPackages are skipped, so duplicates neither repeat in the list
		// nor re-flag apps; each new name also deselects every loaded AppInfo with that package.
		for (String pkg : packages) {
			if(!markedPackages.contains(pkg))
			{
				markedPackages.add(pkg);	
				for (AppInfo appInfo : lastLoadedApps)
				{
					if(appInfo.getPackageName().equals(pkg)){
						if(setID == 0)
							appInfo.setOnWhitelist(true);
						if(setID == 1)
							appInfo.setNotSuspicious(true);
						appInfo.setSelected(false);
					}
				}
			}		
		}		
		// The full list is written after the loop, even when nothing was added; a setID other than
		// 0 or 1 writes nothing.
		switch (setID) {
		case 0:
			SettingsStore.writeWhitelist(markedPackages, c);
			break;
		case 1:
			SettingsStore.writeNotSuspiciousList(markedPackages, c);
			break;
		}
	}
	
	public static void markNotSuspicious(ArrayList<String> packages, Context c, ArrayList<String> markedPackages,
			List<AppInfo> lastLoadedApps){
		
		markPackages(packages, c, markedPackages, lastLoadedApps, 1);
	}
	
	public static void markWhitelisted(ArrayList<String> packages, Context c, ArrayList<String> markedPackages,
			List<AppInfo> lastLoadedApps){
		
		markPackages(packages, c, markedPackages, lastLoadedApps, 0);
	}
	
	public static void uninstallPackage(Context c, String packageName)
	{		
		Intent uninstall = new Intent("android.intent.action.DELETE");
		uninstall.setData(Uri.parse("package:"+packageName));
		c.startActivity(uninstall);
	}
	
	public static void launchApp(Context c, String packageName)
	{		
		// Any exception from resolving or starting the launch intent becomes a long toast instead
		// of propagating.
		try {
			Intent i = c.getPackageManager().getLaunchIntentForPackage(packageName);
			c.startActivity(i);
		} catch (Exception e) {
			  Toast.makeText(c, c.getResources().getString(R.string.cannot_launch_app), Toast.LENGTH_LONG).show();
		}		
		
	}
	
	public static void openAppSettings(Context c, String packageName){
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.parse("package:"+packageName));
		c.startActivity(i);
	}
}
