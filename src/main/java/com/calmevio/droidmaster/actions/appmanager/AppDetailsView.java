/*
 * Populates an inflated app details view for one AppInfo: showDetails refreshes the app's services
 * and, unless listID is 4, its requested permissions from PackageManager, and writes them onto the
 * AppInfo. It then renders text rows, a collapsible services list, permissions shown either openly
 * with a critical-permission summary or behind a toggle, and action buttons. Button handlers
 * delegate to AppActions, AppUtils, AppKiller and AppLists, and all of them read the static
 * context field set at the start of each call. Results are visible only through the view and the
 * changed AppInfo.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.dialogs.CriticalPermissionsDialog;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fills an inflated app details view from an AppInfo; its buttons act on that app.
 */
public class AppDetailsView {
	
	/**
	 * Holds the result of the latest successful lookup; if the lookup throws, the value from an
	 * earlier call stays.
	 */
	private static PackageInfo packageInfo = new PackageInfo();
	/**
	 * Shared by every listener set up below; they read it when clicked, so all of them use the
	 * Context of the most recent showDetails call.
	 */
	static Context context;
	
	/**
	 * A requiredPermissionsListID of 4 shows permissions openly with the critical summary, any
	 * other value hides them behind a toggle, and a listID of 3 adds the stop button.
	 */
	public static void showDetails(View v, AppInfo app, int listID, int requiredPermissionsListID)
	{		
		context = v.getContext();
		PackageManager pm = context.getPackageManager();
		try {
			// If any lookup in this block throws NameNotFoundException, the rest of it is skipped
			// and the views below show whatever services and permissions app already held.
			packageInfo = pm.getPackageInfo(app.getPackageName(), 0);
			if (listID != 4)
			{	// Save requested permissions to the properties of the app object.
				PackageInfo tempPackageInfo = pm.getPackageInfo(packageInfo.applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
				app.setRequestedPermissions(tempPackageInfo.requestedPermissions);
			}
			// Save the list of services
			PackageInfo servicesPackageInfo = pm.getPackageInfo(packageInfo.applicationInfo.packageName,PackageManager.GET_SERVICES);
			ServiceInfo[] services = servicesPackageInfo.services; 
			app.setServices(services);		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		TextView tvPackageName, tvFirstInstallTime, tvLastUpdateTime, tvVersionName, tvPackageSize, tvCacheSize, tvUsedSpace;
		tvPackageName = ((TextView) v.findViewById(R.id.tvPackageName));
		tvFirstInstallTime =((TextView) v.findViewById(R.id.tvFirstInstallTime));
		tvLastUpdateTime = ((TextView) v.findViewById(R.id.tvLastUpdateTime));
		tvVersionName = ((TextView) v.findViewById(R.id.tvVersionName));
		tvPackageSize =((TextView) v.findViewById(R.id.tvPackageSize));
		
		tvPackageName.setText(context.getString(R.string.package_name)+": "+app.getPackageName());
		// Install and update times go to Date as epoch milliseconds and are printed with Date's
		// default text form.
		tvFirstInstallTime.setText(context.getString(R.string.install_time)+": "+new Date(app.getInstallTime()));
		tvLastUpdateTime.setText(context.getString(R.string.last_update)+": "+new Date(app.getUpdateTime()));
		tvVersionName.setText(context.getString(R.string.version)+": "+app.getVersionName());
		tvPackageSize.setText(context.getString(R.string.package_size)+": "+app.getCodeSizeText());
		
		// Zero is treated as not supplied, leaving the row at whatever visibility the layout gives
		// it.
		if(app.getCacheSize() != 0){	// if cache size has been submitted
			tvCacheSize =((TextView) v.findViewById(R.id.tvCacheSize));
			tvCacheSize.setVisibility(View.VISIBLE);
			tvCacheSize.setText(context.getString(R.string.cache_size)+": "+app.getCacheSizeText());
		}
		if(app.getDataSize() != 0){	// if used space has been submitted
			tvUsedSpace = ((TextView) v.findViewById(R.id.tvUsedSpace));
			tvUsedSpace.setVisibility(View.VISIBLE);
			tvUsedSpace.setText(context.getString(R.string.used_space)+": "+app.getDataSizeText());
		}		
		
		ServiceInfo[] services = app.getServices();
		// Services is null when the package declares none or no lookup stored any; then the
		// services button keeps its layout visibility.
		if (services != null)
		{
			final Button btnServices = ((Button) v.findViewById(R.id.btnServices));
			final TextView tvServices = ((TextView) v.findViewById(R.id.tvServices));
			final ServiceInfo[] innerServices = services;
			
			btnServices.setVisibility(View.VISIBLE);
			String result = "";
			// Each name is followed by two newlines, so services A and B give A, newline, newline,
			// B, newline, newline.
			for (int i = 0; i < services.length; i++)
				result += (services[i].name+"\n\n");
			tvServices.setText(result);
			// The list starts collapsed; the click handler reads this visibility as its only
			// state, with arr11 marking collapsed and arr13 expanded, and a count such as (3)
			// stays in the label either way.
			tvServices.setVisibility(View.GONE);
			
			btnServices.setText(context.getString(R.string.button_show_services)+" ("+services.length+")");
			btnServices.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr11, 0, 0, 0);
			
			btnServices.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if (tvServices.getVisibility() == View.VISIBLE){
						tvServices.setVisibility(View.GONE);
						btnServices.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr11, 0, 0, 0);
						btnServices.setText(context.getString(R.string.button_show_services)+" ("+innerServices.length+")");	
					}
					else{
						tvServices.setVisibility(View.VISIBLE);
						btnServices.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr13, 0, 0, 0);
						btnServices.setText(context.getString(R.string.button_hide_services)+" ("+innerServices.length+")");
					}						
				}
			});				
		}
			
		
		// Null when the package requests no permissions, or when listID was 4 and app held no
		// earlier value.
		final String[] permissions = app.getRequestedPermissions();
		if (permissions != null)
		{
			// Show the permissions directly, without a toggle button
			if (requiredPermissionsListID == 4)
			{				
				TextView tvPermissions = ((TextView) v.findViewById(R.id.tvPermissions));
				v.findViewById(R.id.tvPermissionsTitle).setVisibility(View.VISIBLE);
				tvPermissions.setVisibility(View.VISIBLE);
				
				// Each critical index selects the same position in two parallel string-array
				// resources, so every index must lie within both arrays; for indices 2 and 5 the
				// row lists entries 2 and 5 one per line, while the dialog text pairs each with
				// its explanation after a dash and ends it with a blank line.
				if (app.getCriticalIndices() != null && app.getCriticalIndices().size() > 0) { // if the permissions contain at least one critical one
					
					TextView tvCriticalPermissions = (TextView) v.findViewById(R.id.tvPermissionsCritical);
					RelativeLayout rlCriticalPermissions = (RelativeLayout) v.findViewById(R.id.reLaCriticalPermissions);
					Button btnWarning = (Button) v.findViewById(R.id.btnWarning);
					v.findViewById(R.id.tvPermissionsCriticalTitle).setVisibility(View.VISIBLE);
					rlCriticalPermissions.setVisibility(View.VISIBLE);
					tvCriticalPermissions.setVisibility(View.VISIBLE);
					ArrayList<Integer> criticalPermissions = app.getCriticalIndices();
					String[] arrayCriticalPermissions = context.getResources().getStringArray(R.array.array_critical_permissions);
					String[] arrayCriticalPermissionsExpl = context.getResources().getStringArray(R.array.array_critical_permissions_explained);
					String tvText = "";
					String dialogText = "";
					for (Integer permID : criticalPermissions) {
						tvText += arrayCriticalPermissions[permID]+"\n";
						dialogText += arrayCriticalPermissions[permID]+"\n- "+arrayCriticalPermissionsExpl[permID]+"\n\n";
					}
					tvCriticalPermissions.setText(tvText);
					// Copied to a final local so the anonymous listener can capture the finished
					// text.
					final String rowPermissionsText = dialogText;
					// Make details button clickable
					View.OnClickListener openDialog = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showCriticalPermissionsDialog(context, app.getIcon(), app.getLabel(), rowPermissionsText);
						}
					};
					// The whole row and the warning button open the same dialog.
					rlCriticalPermissions.setOnClickListener(openDialog);
					btnWarning.setOnClickListener(openDialog);
				}
				
				String result = "";
				// Every requested permission is listed here, whether or not it is critical.
				for (int i = 0; i < permissions.length; i++)
					result += (permissions[i]+"\n");
				tvPermissions.setText(result);
				
			} else {	// The permissions are hidden behind a toggle button
				final Button btnPermissions = ((Button) v.findViewById(R.id.btnPermissions));
				final TextView tvPermissions = ((TextView) v.findViewById(R.id.tvPermissions));
			
				// Collapsed by default; as with services, the handler keys off this visibility.
				tvPermissions.setVisibility(View.GONE);
				btnPermissions.setVisibility(View.VISIBLE);
			
				String result = "";
				for (int i = 0; i < permissions.length; i++)
					result += (permissions[i]+"\n");
				tvPermissions.setText(result);
			
				btnPermissions.setText(context.getString(R.string.button_show_permissions)+" ("+permissions.length+")");
				btnPermissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr11, 0, 0, 0);
			
				btnPermissions.setOnClickListener(new View.OnClickListener() {
									
					@Override
					public void onClick(View v) {
						ViewUtils.animateClick(context, v, true);
						if (tvPermissions.getVisibility() == View.VISIBLE){
							btnPermissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr11, 0, 0, 0);
							tvPermissions.setVisibility(View.GONE);
							btnPermissions.setText(context.getString(R.string.button_show_permissions)+" ("+permissions.length+")");							
						}
						else{
							btnPermissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arr13, 0, 0, 0);
							tvPermissions.setVisibility(View.VISIBLE);
							btnPermissions.setText(context.getString(R.string.button_hide_permissions)+" ("+permissions.length+")");
							
						}
					}
				});
		
				tvPermissions.setText(result);
			}
		}
		
		
		ImageButton btnUninstall = (ImageButton) v.findViewById(R.id.btnUninstall);
		btnUninstall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				ViewUtils.animateClick(context, v, true);
				// startActivity only hands the request to the system, so handleUninstall runs
				// before the user has confirmed or cancelled the removal.
				AppActions.uninstallPackage(context, app.getPackageName());
				com.calmevio.droidmaster.utils.AppUtils.handleUninstall(app.getPackageName(), context, app);
			}
		});
		
		ImageButton btnMoreInfos = (ImageButton) v.findViewById(R.id.btnMoreInfos);
		btnMoreInfos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				ViewUtils.animateClick(context, v, true);
				AppActions.openAppSettings(context, app.getPackageName());
			}
		});
		
		ImageButton btnStartApp = (ImageButton) v.findViewById(R.id.btnStartApp);
		btnStartApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				ViewUtils.animateClick(context, v, true);
				AppActions.launchApp(context, app.getPackageName());
			}
		});
		
		// For list 3, show the stop button that kills the app
		if(listID == 3)
		{
			ImageButton btnStopApp = (ImageButton) v.findViewById(R.id.btnStopApp);
			btnStopApp.setVisibility(View.VISIBLE);
			btnStopApp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					ViewUtils.animateClick(context, v, true);
					// Only a successful kill is counted: the stored map is loaded, this package's
					// entry is passed to AppLists.increment, and the map is saved back, so counts
					// carry over between calls.
					if (com.calmevio.droidmaster.utils.AppKiller.kill(context, app.getPackageName()))
					{
						Toast.makeText(context, context.getResources().getString(R.string.killed), Toast.LENGTH_SHORT).show();
						HashMap<String, Integer> list = AppLists.loadStoppedApps(context);
						AppLists.increment(list, app.getPackageName());
						AppLists.saveStoppedApps(list, context);
					}
					else
						Toast.makeText(context, context.getResources().getString(R.string.not_killed), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}	
	
	private static void showCriticalPermissionsDialog(Context c, Drawable app_icon, String app_label, String app_explanation)
	{
    	CriticalPermissionsDialog criticalPermissionsDialog = new CriticalPermissionsDialog(c);
    	criticalPermissionsDialog.show();
    	criticalPermissionsDialog.populate(app_icon, app_label, app_explanation);
	}
}
