/*
 * Holds one installed app's details for the app manager list: label, icon, version, install and
 * update times, requested permissions, services, sizes with preformatted text, and flags such as
 * system, whitelisted and not suspicious. Most values arrive through the constructor.
 * highlightCriticalPermissions reloads the permission list from the PackageManager and fills
 * criticalIndices with the CRITICAL_PERMISSIONS positions that the app requests, optionally
 * colouring a row. The list adapter reads the getters to draw rows and details, and it can later
 * change the whitelist flag, selection and permission data through the setters.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.MemoryUtils;

import java.util.ArrayList;

public class AppInfo {
    private boolean selected=false;
    private String label;
    private String packageName = "";
    private String versionName="";
    private String [] requestedPermissions;
    private long installTime;
    private long updateTime;
    private ServiceInfo[] services;
    private long codeSize;
    private String codeSizeText;
    private long cacheSize;
    private String cacheSizeText;
    private Drawable icon;
    private long dataSize;
    private String dataSizeText;
    private boolean onStorage;
    private boolean system=false;
    /**
     * When true, an app with critical permissions gets the light dialog colour instead of the red
     * background.
     */
    private boolean notSuspicious=false;
    private boolean onWhitelist;
    private int sortKey=0;
    private AppListAdapter adapter;
    /**
     * Positions into CRITICAL_PERMISSIONS found among the requested permissions; starts empty and
     * is only replaced by highlightCriticalPermissions.
     */
    private ArrayList<Integer> criticalIndices = new ArrayList<Integer>();



    /**
     * Matched by substring rather than equality, so each entry covers any permission name
     * containing it, whatever its prefix.
     */
    private static final String[] CRITICAL_PERMISSIONS = {
            "MANAGE_ACCOUNTS",
            "ACCESS_FINE_LOCATION",
            "READ_CONTACTS",
            "WRITE_CONTACTS",
            "CALL_PHONE",
            "WRITE_SECURE_SETTINGS",
            "WRITE_HISTORY_BOOKMARKS",
            "READ_LOGS",
            "SEND_SMS",
            "PROCESS_OUTGOING_CALLS",
            "launcher.permission.INSTALL_SHORTCUT",
            "READ_SOCIAL_STREAM"
    };

    /**
     * The size text fields are formatted once here with MemoryUtils.formatSize, so the text
     * getters return these stored strings; key becomes the sortKey.
     */
    public AppInfo( Context context, AppListAdapter adapter, int key, Drawable icon, String label,
                    String packageName, long installTime, long updateTime, String versionName,
                   String [] permissions, ServiceInfo [] services, long codeSize, long dataSize,
                   boolean onWhitelist, boolean onStorage, boolean system, boolean notSuspicious) {

        this.adapter=adapter;
        this.label = label;
        this.packageName = packageName;
        this.installTime = installTime;
        this.updateTime=updateTime;
        this.versionName=versionName;
        this.requestedPermissions=permissions;
        this.services=services;
        this.onWhitelist=onWhitelist;
        this.codeSizeText= MemoryUtils.formatSize(codeSize);
        this.codeSize = codeSize;
        this.sortKey = key;
        this.icon = icon;
        this.dataSize = dataSize;
        this.cacheSizeText = MemoryUtils.formatSize(cacheSize);
        this.dataSizeText = MemoryUtils.formatSize(dataSize);
        this.onStorage = onStorage;
        this.system=system;
        this.notSuspicious=notSuspicious;


    }

    /**
     * Fetches the package's current permissions, overwriting those given to the constructor, then
     * records which critical permissions are present and, if a layout is passed, colours it.
     * Passing null only computes the indices, as the adapter does before filtering or sorting.
     * System apps, DroidMaster's own packages and apps with no permissions leave criticalIndices
     * as it was. An unknown package name is only logged, and the old indices stay.
     */
    public void highlightCriticalPermissions(RelativeLayout background, Context context){

        PackageManager packageManager = context.getPackageManager();
        try {
            this.setRequestedPermissions(packageManager.getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions);


            //skip system apps and DroidMaster itself
            if (!this.isSystem() && !this.packageName.contains("com.calmevio.droidmaster") && this.requestedPermissions!=null) {

                // Rebuilt on each call so that repeated calls do not pile up indices from earlier
                // runs.
                criticalIndices = new ArrayList<Integer>();

                // Each permission is tested against every entry, so an index is added once per
                // matching permission and may repeat. For example,
                // android.permission.READ_CONTACTS adds index 2, and a second permission
                // containing READ_CONTACTS would add 2 again.
                for (String permission:requestedPermissions){
                for (int i = 0; i < CRITICAL_PERMISSIONS.length; i++) {
                    if (permission.contains(CRITICAL_PERMISSIONS[i])) {
                        criticalIndices.add(i);
                    }
                }
                }

                // A single match is enough; with no match the background is left untouched.
                if (criticalIndices.size() > 0) {
                    //change background; apps marked not suspicious get the light dialog colour
                    if (this.notSuspicious) {
                        if (background != null) {
                            background.setBackgroundColor(context.getResources().getColor(R.color.dialog_text_light));
                        }
                    } else {
                        if (background != null) {
                            background.setBackgroundColor(context.getResources().getColor(R.color.critical_red_bg));
                        }
                    }
                }


            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list rather than a copy; it only reflects this app once
     * highlightCriticalPermissions has run.
     */
    public ArrayList<Integer> getCriticalIndices() {
        return criticalIndices;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public String getCacheSizeText() {
        return cacheSizeText;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getInstallTime() {
        return installTime;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getCodeSize() {
        return codeSize;
    }

    public String getCodeSizeText() {
        return codeSizeText;
    }

    public String[] getRequestedPermissions() {
        return requestedPermissions;
    }

    public ServiceInfo[] getServices() {
        return services;
    }

    public long getDataSize() {
        return dataSize;
    }

    public String getDataSizeText() {
        return dataSizeText;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isOnStorage() {
        return onStorage;
    }

    public boolean isNotSuspicious() {
        return notSuspicious;
    }

    public boolean isOnWhitelist() {
        return onWhitelist;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNotSuspicious(boolean notSuspicious) {
        this.notSuspicious = notSuspicious;
    }

    public void setOnWhitelist(boolean onWhitelist) {
        this.onWhitelist = onWhitelist;
    }

    public void setRequestedPermissions(String[] requestedPermissions) {
        this.requestedPermissions = requestedPermissions;
    }

    public void setServices(ServiceInfo[] services) {
        this.services = services;
    }

}
