/*
 * Builds and runs a RAM panel that shows one icon per scanned app, split into a system grid and a
 * user grid, and lets the user stop apps one at a time or all at once. showRamScreen fills the two
 * FlowLayout grids and wires each icon to bindRamItem. bindRamItem fills a single shared details
 * view with that app's name, package, stop count and whitelist state, and handles its start,
 * settings, stop and whitelist buttons. Each icon carries its package name as its view tag, and
 * the Stop all handler reads it back to kill apps, check which still run and rebuild the grids.
 * Both paths chain their steps through Handler delays and record stopped-app counts in AppLists
 * and StatsStore before broadcasting "update".
 */
package com.calmevio.droidmaster.main.ram;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppActions;
import com.calmevio.droidmaster.events.AnalyticsTracker;
import com.calmevio.droidmaster.main.MainActivity;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.AppKiller;
import com.calmevio.droidmaster.utils.AppListFilter;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.calmevio.droidmaster.views.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class creating the RAM panel
 */

public class RamView {

    /**
     * Set from showRamScreen's arguments on each call; being static, one set of these values is
     * shared by the whole process and holds the most recent call's arguments.
     */
    static Context context;
    static AppScanResult appModel;
    static RelativeLayout ramLayout;
    static LinearLayout panel;


    /**
     * Fills the details item ramVitem for one app and wires its buttons. It runs again on each
     * icon tap, so every listener is replaced for the newly chosen app. appList maps package names
     * to stop counts, wl is the live whitelist list that the whitelist button edits in place, and
     * ivAppIcon is the grid icon that is faded out once a stop succeeds.
     */
    public static void bindRamItem(final Context context, final RelativeLayout ramVitem, final ApplicationInfo appInfo,
                                   final Drawable icon, final int count, final ImageView ivAppIcon,
                                   final ArrayList<String> wl, HashMap<String, Integer> appList){

        final ImageButton btnWhitelist = (ImageButton) ramVitem.findViewById(R.id.btnAddToWhitelist);
        final TextView tvAppWasClosedCount = (TextView) ramVitem.findViewById(R.id.tvAppWasClosedCount);
        final ImageView ivRamAppIcon = (ImageView) ramVitem.findViewById(R.id.ivRamTitleAppIcon);
        ivRamAppIcon.setImageDrawable(icon);
        ((TextView) ramVitem.findViewById(R.id.tvAppNameRam)).setText(context.getPackageManager().getApplicationLabel(appInfo));
        final TextView tvPackageNameRam = (TextView) ramVitem.findViewById(R.id.tvPackageNameRam);
        tvPackageNameRam.setText(appInfo.packageName);

        // Stop count for this package, read from appList as loaded by the caller; a count of 3
        // shows as "3x".
        final int appWasClosedCount = AppLists.getCount(appList, appInfo.packageName);
        tvAppWasClosedCount.setText(appWasClosedCount + "x");


        //Whitelist
        if(wl.contains(appInfo.packageName)){
            // The button icon shows the action a tap would take: remove when the package is
            // listed, add otherwise.
            btnWhitelist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_whitelist_remove));
        }else{
            btnWhitelist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_whitelist_add));
        }

        //RAM Button Start App
        ramVitem.findViewById(R.id.btnRamStartApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.animateClick(context, v, true);
                AppActions.launchApp(context, appInfo.packageName);
            }
        });

        // RAM Button More Infos
        ramVitem.findViewById(R.id.btnRamMoreInfos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.animateClick(context, v, true);
                AppActions.openAppSettings(context, appInfo.packageName);
            }
        });

        // RAM Button Stop App
        ramVitem.findViewById(R.id.btnRamStopApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewUtils.animateClick(context, v, true);

                MemoryUtils.refresh(context);

                //Kill the app, then check that it is not still running
                boolean successKill = false;
                // A stop counts as successful only when AppKiller.kill returns true and the
                // package is not running right after. One fixed package name is always treated as
                // not stopped.
                if(AppKiller.kill(context, appInfo.packageName)){
                    if (AppKiller.isStillRunning(context, appInfo.packageName, 0) || appInfo.packageName.equals("com.pace.droid.friend"))
                        successKill = false;
                    else
                        successKill = true;
                }

                if(!successKill){
                    // On failure the error is shown on the icon found in the item's parent and a
                    // toast appears. Nothing is counted or saved in that case.
                    ViewUtils.showError(context, ((RelativeLayout)ramVitem.getParent()).findViewById(R.id.ivRamTitleAppIcon));
                    Toast.makeText(context, context.getString(R.string.not_killed), Toast.LENGTH_SHORT).show();
                    return;

                }else{

                    // Count displayed after this stop, built from the value read at bind time; for
                    // example, 3 becomes "4x".
                    final int newCount = appWasClosedCount + 1;
                    final Runnable updateCount = new Runnable() {
                        @Override
                        public void run() {
                            tvAppWasClosedCount.setText(newCount + "x");
                            ViewUtils.animateClick(context, tvAppWasClosedCount, true);
                        }
                    };

                    // new Handler() binds to the looper of the thread running this click listener,
                    // which is the UI thread. The three runnables therefore run there in time
                    // order: count at 200 ms, close at 500 ms, and icon hidden with stats saved at
                    // 1200 ms.
                    final Handler handler = new Handler();
                    final Runnable closeItem = new Runnable() {
                        @Override
                        public void run() {
                            // The overlay and the stop button are looked up through the item's
                            // parent and a higher ancestor, because they lie outside ramVitem.
                            ViewUtils.fade(context, ((RelativeLayout)ramVitem.getParent()).findViewById(R.id.vBlackRam), false);
                            ViewUtils.fade(context, ((RelativeLayout)ramVitem.getParent().getParent().getParent()).findViewById(R.id.btnRamStopApp), true);
                            ViewUtils.animateOut(context, ramVitem, true);
                        }
                    };

                    final Runnable hideIcon = new Runnable() {
                        @Override
                        public void run() {
                            // The grid icon goes GONE rather than staying VISIBLE. Stop all skips
                            // icons that are not VISIBLE, so this app is not killed or counted
                            // again there.
                            ViewUtils.fade(context, ivAppIcon, false, LinearLayout.GONE);
                            // The global stopped-apps stat is raised by one and saved. The
                            // per-package map is then reloaded from storage instead of reusing
                            // appList, incremented for this package and saved.
                            StatsStore statsStore = new StatsStore(context);
                            statsStore.setStoppedApps(statsStore.getStoppedApps() + 1);
                            statsStore.save(true);
                            AnalyticsTracker.EventBroadcaster.send("update");
                            HashMap<String, Integer> list = AppLists.loadStoppedApps(context);
                            AppLists.increment(list, appInfo.packageName);
                            AppLists.saveStoppedApps(list, context);
                        }
                    };

                    // Update the counter, then close the ram item and hide the app icon
                    handler.postDelayed(updateCount, 200);
                    handler.postDelayed(closeItem, 500 );
                    handler.postDelayed(hideIcon, 1200);
                }

            }
        });

        //Whitelist Button
        btnWhitelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // wl is the same list instance given to every icon in showRamScreen, so a toggle
                // here is seen by later detail views without rereading storage. The whole list is
                // written back after each change.
                if(wl.contains(appInfo.packageName)){
                    wl.remove(appInfo.packageName);
                    btnWhitelist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_whitelist_add));
                    SettingsStore.writeWhitelist(wl, context);
                }else{
                    wl.add(appInfo.packageName);
                    btnWhitelist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_whitelist_remove));
                    SettingsStore.writeWhitelist(wl, context);
                }
            }
        });

    }


    //Show the App-Icons of the apps and if clicked open further details
    public static void showRamScreen(final Context context, final RelativeLayout ramLayout, final LinearLayout panel, AppScanResult appModel) {

        // Stores the arguments in the static fields, then resets the panel. It hides the details
        // view, the result layout and the overlay, and empties both grids so that repeated calls
        // do not stack old icons.
        RamView.context = context;
        RamView.ramLayout = ramLayout;
        RamView.panel = panel;
        RamView.appModel = appModel;
        ViewUtils.animateIn(context, ramLayout, true);
        panel.setVisibility(View.VISIBLE);

        //The FlowLayoutContainers where we add all the ImageViews later ..
        ArrayList<ApplicationInfo> appObjects = appModel.apps;
        final FlowLayout flContainerSystem = (FlowLayout) ramLayout.findViewById(R.id.flLaClosedSystemAppsLayoutContainer);
        final FlowLayout flContainerUser = (FlowLayout) ramLayout.findViewById(R.id.flLaClosedUserAppsLayoutContainer);
        final LinearLayout resultLayout = (LinearLayout) ramLayout.findViewById(R.id.liLaResultCloseApps);
        final TextView tvResult = (TextView) ramLayout.findViewById(R.id.tvResultCache);
        final RelativeLayout additionalInfo = (RelativeLayout) ramLayout.findViewById(R.id.reLaAdditionalAppInfoRam);

        final LinearLayout btnStopAllApps = (LinearLayout) ramLayout.findViewById(R.id.btnStopAllApps);
        final ImageButton btnCloseAppInfosRam = (ImageButton) ramLayout.findViewById(R.id.btnCloseAppInfosRam);

        additionalInfo.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        ramLayout.findViewById(R.id.vBlackRam).setVisibility(View.GONE);

        flContainerSystem.removeAllViews();
        flContainerUser.removeAllViews();

        // Margins, icon size and padding are given in dp and converted to pixels for the current
        // screen density.
        final int marginHorizontal = (int) DensityUtils.dpToPx(context, 6);
        final int marginVertical = (int) DensityUtils.dpToPx(context, 5);
        final int iconSize = (int) DensityUtils.dpToPx(context, 34);
        final int iconPadding = (int) DensityUtils.dpToPx(context, 3);

        // A single LayoutParams object is set on every icon. The iconSize assignments below
        // therefore overwrite the 100 x 100 start size for all of them, and the bottom margin is
        // twice the vertical margin.
        final LinearLayout.LayoutParams llLa = new LinearLayout.LayoutParams(100, 100);
        llLa.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical*2);
        btnStopAllApps.setVisibility(View.VISIBLE);

        // Read once per screen build and shared by every icon's detail view; Stop all reads its
        // own copy at tap time.
        final ArrayList<String> wl = SettingsStore.readWhitelist(context);

        // Sorted in place before the loop, so the icons are added in that order within each grid.
        AppSorter.sortApps(appObjects);

        //Iterate only once through all Apps and put them one by one to the correct system/user category ...
        for(final ApplicationInfo appInfo : appObjects) {
            //Icon view for this app
            final ImageView ivApp = new ImageView(context);
            // The tag holds the package name. "Stop all" reads this tag as the name to kill, to
            // look up in the whitelist and to test with isStillRunning, which all take package
            // names.
            ivApp.setTag(appInfo.packageName);

            // Falls back to a bundled APK drawable when loadIcon returns null.
            final Drawable icon = appInfo.loadIcon(context.getPackageManager());

            if (icon != null) {
                ivApp.setImageDrawable(icon);
            } else {
                ivApp.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_apk_dark));
            }

            ivApp.setLayoutParams(llLa);
            ivApp.getLayoutParams().height = iconSize;
            ivApp.getLayoutParams().width = iconSize;
            ivApp.setPadding(iconPadding, iconPadding/2, iconPadding, 0);


            //Clicking an ImageView will open the Ram-Item-View with all the information of this selected App ......
            ivApp.setOnClickListener(new View.OnClickListener() {
                // Each tap rebinds the single additionalInfo view with a freshly loaded stop map,
                // so the count shown reflects stops saved since the screen was built.
                @Override
                public void onClick(View v) {

                    //Fill the details view with the selected App
                    bindRamItem(context, additionalInfo, appInfo, icon, 1, ivApp, wl, AppLists.loadStoppedApps(context));
                    //Show Black Background while "additionalAppInfo" Layout is showing ...
                    ViewUtils.animateClick(context, ivApp, true);
                    // The overlay and the details view appear 300 ms after the tap, posted on the
                    // UI thread.
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            ViewUtils.fade(context, ramLayout.findViewById(R.id.vBlackRam), true);
                            ViewUtils.fade(context, ramLayout.findViewById(R.id.btnClose), false);

                            // The overlay's listener is set again on every tap. Taps on it are
                            // ignored while ViewUtils.animationRunning is true; otherwise they
                            // close the details view.
                            ramLayout.findViewById(R.id.vBlackRam).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!ViewUtils.animationRunning) {
                                        ViewUtils.animateClick(context, v, true);
                                        ViewUtils.fade(context, ramLayout.findViewById(R.id.vBlackRam), false);
                                        ramLayout.findViewById(R.id.btnClose).setTag("");
                                        ViewUtils.fade(context, ramLayout.findViewById(R.id.btnClose), true);
                                        ViewUtils.animateOut(context, additionalInfo, true);
                                    }

                                }
                            });

                            //Show the Application information with all Buttons
                            additionalInfo.setVisibility(View.VISIBLE);
                            ViewUtils.animateIn(context, additionalInfo, true);
                        }
                    };
                    handler.postDelayed(r, 300);
                }
            });

            //Write into the correct categories (system/user)
            if(AppListFilter.isSystemApp(appInfo)){
                // AppListFilter.isSystemApp decides which grid gets the icon, and each icon is
                // added to exactly one grid.
                flContainerSystem.addView(ivApp);
            }else{
                flContainerUser.addView(ivApp);
            }

            // Set on every loop pass, each time replacing the previous listener with the same
            // behaviour. With an empty app list it is never set.
            btnCloseAppInfosRam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.animateClick(context, v, true);
                    ViewUtils.fade(context, ramLayout.findViewById(R.id.vBlackRam), false);
                    ViewUtils.fade(context, ramLayout.findViewById(R.id.btnClose), true);
                    ViewUtils.animateOut(context, additionalInfo, true);
                }
            });
            //here, we are updating the LayoutParams after the view has been added to it's parent
            ivApp.requestLayout();
        }

        //The "Stop all" Button
        btnStopAllApps.setOnClickListener(new View.OnClickListener() {

            // Returns how many children of fl have a whitelisted tag. Every other child's app is
            // killed. Hidden icons are apps already stopped and are skipped.
            private int countAndKillWhitelisted(FlowLayout fl, ArrayList<String> wl){
                // Example: a grid with five visible icons, two of them whitelisted, returns 2 and
                // calls kill for the other three.
                int notStopped = 0;
                for(int i = 0; i < fl.getChildCount(); i++){

                    // The tag is the package name set in showRamScreen.
                    final String app = (String)fl.getChildAt(i).getTag();
                    if(fl.getChildAt(i).getVisibility() != View.VISIBLE){
                        continue;
                    }
                    if(wl.contains(app)){
                        notStopped+=1;
                    }else{
                        // The result of kill is not checked here; getAndFade later decides what
                        // counts as closed by checking which apps still run.
                        AppKiller.kill(context, app);
                    }
                }
               return notStopped;
            }

            // Returns the names of apps in fl that are no longer running, and schedules a fade to
            // GONE for each of their icons. Hidden icons are apps already stopped and are skipped.
            private ArrayList<String> getAndFade(final FlowLayout fl){
                final ArrayList<String> killed = new ArrayList<>();
                for(int i = 0; i < fl.getChildCount(); i++){
                    final String app = (String)fl.getChildAt(i).getTag();

                    // iFinal captures the index for the delayed fade, and the runnable fetches the
                    // child by that index when it runs.
                    final int iFinal = i;
                    //Only apps that are no longer running count as closed
                    if(fl.getChildAt(i).getVisibility() == View.VISIBLE && !AppKiller.isStillRunning(context, app, 0)){
                        // Any visible icon whose app is not running is collected, whether this
                        // tap's kill stopped it or it had already stopped.
                        killed.add(app);

                        final Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {
                                ViewUtils.fade(context,fl.getChildAt(iFinal), false, View.GONE);
                                fl.postInvalidate();
                            }
                        };
                        // Each fade starts after a random delay of 0 to 799 ms, so the icons
                        // disappear in a scattered order.
                        handler.postDelayed(r, (int)(800 * Math.random()));
                    }
                }
                return killed;
            }

            // Rebuilds both grids with only the icons whose apps still run. Despite the parameter
            // names, each grid keeps its own icons, and icons hidden earlier are dropped because
            // their apps no longer run.
            private void swapAndDecreaseAndFade(final FlowLayout dest, final FlowLayout src){
                final ArrayList<View> swapViewSrcFl = new ArrayList<>();
                final ArrayList<View> swapViewDestFl = new ArrayList<>();

                for(int i = 0; i < src.getChildCount(); i++){
                    final String app = (String)src.getChildAt(i).getTag();
                    if(!AppKiller.isStillRunning(context, app, 0)){
                        // After removeViewAt, the next child shifts down to index i, so i-- makes
                        // the loop test it next. For example, removing child 2 of 5 leaves the old
                        // child 3 at index 2.
                        src.removeViewAt(i);
                        i--;
                    }else{
                        swapViewSrcFl.add(src.getChildAt(i));
                    }
                }

                for(int i = 0; i < dest.getChildCount(); i++){
                    final String app = (String)dest.getChildAt(i).getTag();
                    if(!AppKiller.isStillRunning(context, app, 0)){
                        dest.removeViewAt(i);
                        i--;
                    }else{
                        swapViewDestFl.add(dest.getChildAt(i));
                    }
                }

                // Remove all
                dest.removeAllViews();
                // Clearing both grids detaches the kept views. addView needs this, because a view
                // that still has a parent cannot be added again.
                src.removeAllViews();

                // Refresh
                dest.invalidate();
                src.invalidate();
                dest.refreshDrawableState();
                src.refreshDrawableState();

                //Put the still running apps back into their containers
                for(int i = 0; i < swapViewSrcFl.size(); i++){
                    // The kept icons are re-added in their original order.
                    src.addView(swapViewSrcFl.get(i));
                }

                for(int i = 0; i < swapViewDestFl.size(); i++){
                    dest.addView(swapViewDestFl.get(i));
                }
            }


            @Override
            public void onClick(final View v) {

                // Reread from storage at tap time, so it includes whitelist changes saved by any
                // detail view.
                final ArrayList<String> wl = SettingsStore.readWhitelist(context);
                MemoryUtils.getFreeMemoryPercent(context);

                // The kills run synchronously before anything else here. For example, a system
                // grid with 5 visible icons (2 whitelisted) and a user grid with 3 (1 whitelisted)
                // gives 3 not stopped and 5 kill calls.
                final int notStoppedSystem = countAndKillWhitelisted(flContainerSystem, wl);
                final int notStoppedUser = countAndKillWhitelisted(flContainerUser, wl);

                ViewUtils.fade(context, v, false, View.INVISIBLE);
                ViewUtils.fade(context, v, false);

                final Handler handler1 = new Handler();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        // Collected from both grids once the delay has passed; the fades these
                        // calls schedule run over the following 800 ms.
                        final ArrayList<String> totalApps = new ArrayList<>();

                        //Collect the apps which are no longer running and fade their icons out
                        totalApps.addAll(getAndFade(flContainerSystem));
                        totalApps.addAll(getAndFade(flContainerUser));

                        // The map is loaded, updated for every collected package through countAll,
                        // and saved in one step.
                        HashMap<String, Integer> list = AppLists.loadStoppedApps(context);
                        AppLists.countAll(list, totalApps);
                        AppLists.saveStoppedApps(list, context);

                        // This total, not the number of kill calls, is what the result text and
                        // the stats report.
                        final int totalApplicationsKilled = totalApps.size();

                        //Show the result after 1600 ms
                        Handler handler1 = new Handler();
                        // The result appears 3000 ms after the tap in total (1400 + 1600).
                        Runnable runnable2 = new Runnable() {
                            @Override
                            public void run() {


                                ViewUtils.fade(context, ramLayout.findViewById(R.id.vBlackRam), true);
                                ViewUtils.fade(context, ramLayout.findViewById(R.id.btnClose), false);
                                //Let the Result disappear when clicked somewhere

                                resultLayout.setVisibility(View.VISIBLE);
                                ViewUtils.fade(context, resultLayout, true, LinearLayout.VISIBLE);


                                // With nothing closed, only the all-done text shows. Otherwise the
                                // text reads, for example, 4 closed, 3 whitelisted, and the free
                                // memory percent read at this moment, each on its own line.
                                if(totalApplicationsKilled == 0){
                                    tvResult.setText(context.getString(R.string.all_done));
                                }else{
                                    tvResult.setText(totalApplicationsKilled + " " + context.getString(R.string.apps_closed) + "\n" + context.getString(R.string.not_killed_whitelist_items) + ": " + (notStoppedUser + notStoppedSystem) + "\n" + context.getString(R.string.new_free_memory) + ": " + MemoryUtils.getFreeMemoryPercent(context) + "%");
                                }

                                // The overlay and the result layout share one listener. Tapping
                                // either hides the result, restores the close button and rebuilds
                                // the grids from the apps that still run.
                                View.OnClickListener onClick = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ViewUtils.fade(context, resultLayout, false, LinearLayout.GONE);
                                        ViewUtils.fade(context, ramLayout.findViewById(R.id.vBlackRam), false);
                                        ViewUtils.fade(context, ramLayout.findViewById(R.id.btnClose), true);
                                        //Rebuild the containers with the apps which are still running
                                        swapAndDecreaseAndFade(flContainerSystem, flContainerUser);
                                        MainActivity.setState(500);
                                    }
                                };

                                ramLayout.findViewById(R.id.vBlackRam).setOnClickListener(onClick);
                                resultLayout.setOnClickListener(onClick);

                                // StatsStore is loaded before the total is added, then saved; for
                                // example, 10 stored and 4 closed saves 14.
                                final StatsStore statsStore = new StatsStore(context);
                                statsStore.loadStats();
                                statsStore.setStoppedApps(statsStore.getStoppedApps() + totalApplicationsKilled);
                                statsStore.save(true);
                                AnalyticsTracker.EventBroadcaster.send("update");

                            }
                        };
                        handler1.postDelayed(runnable2, 1600);
                    }
                };
                // Waits 1400 ms after the kills before checking which apps still run, without
                // holding the main thread. The result then appears 1600 ms later.
                handler1.postDelayed(runnable1, 1400);
                // Sent right away at tap time; a second "update" follows when the result appears.
                AnalyticsTracker.EventBroadcaster.send("update");

            }
        });

    }

}
