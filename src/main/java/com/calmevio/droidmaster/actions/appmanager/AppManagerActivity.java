/*
 * Shows the installed apps in an expandable list that can be filtered by seven tabs, sorted by
 * five tabs and acted on in bulk: stop, mark not suspicious or whitelist. onCreate wires the views
 * and starts LoadAppsTask, which builds an AppInfo per package off the UI thread through
 * createAppEntry; when it finishes, it builds the AppListAdapter and reveals the list. Later
 * changes go through refreshAdapter, which matches the kept list against the packages still
 * installed, while tab clicks only build a new adapter over the current list. The app list, its
 * package map, the sort and filter choices and the permission counter are static, so every
 * instance shares them and they outlive a single instance. The intent extras "privacy" and
 * "whitelist" turn the screen into a privacy advisor or a whitelist editor.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.pnikosis.materialishprogress.ProgressWheel;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.AppKiller;
import com.calmevio.droidmaster.utils.IconLoader;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.calmevio.droidmaster.views.OpenGLView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the click listener of the seven filter tabs; see onClick.
 */
public class AppManagerActivity extends Activity implements View.OnClickListener {

    /**
     * Loaded only by LoadAppsTask in privacy mode, so outside that mode it can stay null, which
     * createAppEntry allows for.
     */
    private static ArrayList<String> notSuspiciousPackages;
    /**
     * Whitelisted packages, read from SettingsStore on each full load; an empty list replaces null
     * so createAppEntry always has a list to search.
     */
    private static ArrayList<String> whitelistPackages;
    private static ImageButton deleteAllButton;

    /**
     * Set only from the "whitelist" intent extra in onCreate; being public and static, it can be
     * read from any class.
     */
    public static boolean whitelistMode;

    protected AppListAdapter adapter;
    protected ExpandableListView appListView;
    /**
     * Static, so it survives the activity; loadAppList uses null to choose between a full build
     * and a match against the installed packages.
     */
    private static List<AppInfo> appList;
    private int savedGroupCount = 0;
    /**
     * Starts true and is cleared in onPause, so onResume refreshes only after a pause, never on
     * the first resume after creation.
     */
    private boolean resumed = true;

    /**
     * Maps package names to the same AppInfo objects held in appList; loadAppList looks entries up
     * here to keep those whose package is still installed.
     */
    private static HashMap<String, AppInfo> appsByPackage;

    private static int pendingCount;
    /**
     * Number of apps with critical permissions that are not marked not suspicious; counted only in
     * privacy mode and shown by updatePermissionCount.
     */
    private static int permissionCount;

    /**
     * Sort index 0 to 4, set by the five sort tabs in tab order.
     */
    private static int sortMode;
    /**
     * Filter index 0 to 6, set by onClick, and also the index of the filter tab that onCreate
     * marks.
     */
    private static int currentFilter = 1;
    private int lastCount = 0;

    /**
     * Set from the "privacy" intent extra; in this mode system apps get no entry and the
     * permission counter is maintained.
     */
    private boolean privacyMode = false;

    /**
     * Group index and top offset saved in onPause and restored in onResume after the rebuild.
     */
    private int savedScrollPosition = 0;
    private int savedScrollOffset = 0;

    
    private LinearLayout selectedAppsButtons;
    private CheckBox checkAll;

    private Spinner filterSpinner;
    private Spinner sorterSpinner;
    private StatsStore settings;

    private Context context;
    private TextView loadedAppsText;
    private ImageView loadedAppsIcon;
    private ImageView loadedAppsIconBig;

    ProgressWheel loadingWheel;
    AnimationDrawable loadingAnimation;

    OpenGLView surfaceView;

    /**
     * Color from the launching intent, used for the divider, the filter tabs and the status bar.
     */
    int accentColor;

    
    private Button firstTab;
    private Button secondTab;
    private Button thirdTab;
    private Button fourthTab;
    private Button fifthTab;
    private Button sixthTab;
    private Button seventhTab;

    private Button sortFirstTab;
    private Button sortSecondTab;
    private Button sortThirdTab;
    private Button sortFourthTab;
    private Button sortFifthTab;

    private LinearLayout backgroundLayout;
    private HorizontalScrollView filterScroll;
    private LinearLayout sortLayout;
    
	/**
	 * Returns the shared list, building it in full when it is null. Otherwise it keeps only
	 * entries whose package is still installed, in the order of the fresh package list, and stores
	 * the summed APK size of all installed packages. Packages with no existing entry get none
	 * here. For example, kept entries A, B and C with B uninstalled become [A, C].
	 */
	private List<AppInfo> loadAppList() {

		long before = System.currentTimeMillis();

		if(appList == null){
			appList = new ArrayList<AppInfo>();
			appsByPackage = new HashMap<String, AppInfo>();

			PackageManager pm = getPackageManager();

			List<PackageInfo> packages = AppActions.getInstalledPackages(this);

            whitelistPackages = SettingsStore.readWhitelist(this);
            if(whitelistPackages == null) whitelistPackages = new ArrayList<String>();

			permissionCount = 0;

			// createAppEntry adds each entry to appList and appsByPackage itself; the returned
			// icon is not used here.
			for (PackageInfo packageInfo : packages) {
				createAppEntry(packageInfo, pm, 0);
			}

			// Outside privacy mode the stored used space is reset to 0 and the stats are marked
			// not stale.
			if(!privacyMode){
				settings.setUsedSpace(0);
				settings.setStale(false);
			}

		} else {

			List<PackageInfo> packages =  AppActions.getInstalledPackages(this);
			// The new list and map are filled first and swapped in at the end, so the old map can
			// still be searched during the loop.
			List<AppInfo> appListNew = new ArrayList<AppInfo>();
			HashMap<String, AppInfo> appsByPackageNew = new HashMap<String, AppInfo>(); 

			long usedSpace = 0;

			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				boolean exists = appsByPackage.containsKey(packageInfo.packageName);

				if(exists){
					// The existing AppInfo object is reused, so its selection and permission data
					// carry over.
					appListNew.add(appsByPackage.get(packageInfo.packageName));
					appsByPackageNew.put(packageInfo.packageName, appsByPackage.get(packageInfo.packageName));
				}

				// The size sum covers every installed package, kept or not; File.length() gives 0
				// for a file that does not exist.
				File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
				usedSpace += apkFile.length();
			}

			// In privacy mode the counter is recomputed from the kept entries. It counts apps with
			// critical permissions that are not marked not suspicious, the rule of createAppEntry.
			if(privacyMode){
				permissionCount = 0;
				for (AppInfo appInfo : appListNew) {
					if(notSuspiciousPackages.contains(appInfo.getPackageName())) appInfo.setNotSuspicious(true);
					if(appInfo.getCriticalIndices() != null && appInfo.getCriticalIndices().size() > 0 && !appInfo.isNotSuspicious()) permissionCount++;
				}
				updatePermissionCount();
			}

			// The map and the list are replaced together, so both hold the same entries.
			appsByPackage = appsByPackageNew;
			appList = appListNew;

			// This local StatsStore shadows the settings field.
			StatsStore settings = new StatsStore(this);
			settings.setUsedSpace(usedSpace);
			settings.setStale(false);
		}

		return appList;
	}


	/**
	 * Builds the AppInfo for one package, registers it in appList and appsByPackage, and returns
	 * its icon. In privacy mode system apps return early without an entry, and each added app is
	 * checked for critical permissions to update permissionCount.
	 */
	private Drawable createAppEntry(PackageInfo packageInfo, PackageManager pm, long space){
		Drawable icon = IconLoader.loadIcon(packageInfo, getBaseContext(), getPackageManager());
		String label = (String) pm.getApplicationLabel(packageInfo.applicationInfo);
		String packageName = packageInfo.applicationInfo.packageName;
		long lastUpdated = packageInfo.lastUpdateTime;
		long firstInstalled = packageInfo.firstInstallTime;
		String versionName = packageInfo.versionName;

		// notSuspiciousPackages is loaded only in privacy mode, so it may still be null here.
		boolean notSuspicious = notSuspiciousPackages != null ? notSuspiciousPackages.contains(packageName) : false;
		boolean onWhitelist = whitelistPackages.contains(packageName);
		boolean packageInstalledOnStorage = AppActions.isInstalledOnStorage(packageInfo.applicationInfo);
		// An app counts as a system app if it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP, so an
		// updated system app is a system app too.
		boolean systemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? true : false;

		// The check comes after the icon load, so a skipped system app still hands its icon to the
		// caller.
		if(privacyMode && systemApp) {
			return icon;
		}

		File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
		long apkSize = apkFile.length();

		AppInfo appInfo = new AppInfo(context, adapter, appList.size() - 1, icon, label, packageName, firstInstalled, lastUpdated, versionName, null, null, apkSize, 0, onWhitelist, packageInstalledOnStorage, systemApp, notSuspicious);
		appList.add(appInfo);

		if(privacyMode) {
			// The critical indices are read after highlightCriticalPermissions, and apps marked
			// not suspicious are left out of the count.
			appInfo.highlightCriticalPermissions(null, getSelf());
			if(appInfo.getCriticalIndices() != null && appInfo.getCriticalIndices().size() > 0 && !notSuspicious) permissionCount++;
		}

		// Registering by package name lets a later loadAppList keep this entry while the package
		// stays installed.
		appsByPackage.put(packageName, appInfo);

		return icon;
	}

	/**
	 * Turns the title bar into the privacy advisor header: the title, the permission counter, and
	 * a button that marks the selected apps not suspicious and then rebuilds the list.
	 */
	private void setupPrivacyHeader(){

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.privacy_advisor));

		ImageView btnNotSuspiciousApp = (ImageView) findViewById(R.id.btnNotSuspiciousApp);
		btnNotSuspiciousApp.setVisibility(View.VISIBLE);

		updatePermissionCount();

		btnNotSuspiciousApp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ArrayList<String> selectedPackages = adapter.getSelectedPackages();
				// Fully qualified because the imported AppActions is the utils class of the same
				// simple name.
				com.calmevio.droidmaster.actions.appmanager.AppActions.markNotSuspicious(selectedPackages, getSelf(), notSuspiciousPackages, adapter.getApps());
				// refreshAdapter runs loadAppList again, and in privacy mode its reconcile branch
				// recounts permissionCount and updates the counter view.
				refreshAdapter();
				// setChecked(false) fires the check-all listener only if the box was checked; the
				// listener then deselects every app of the newly built adapter.
				checkAll.setChecked(false);
			}
		});


		refreshAdapter();
	}

	/**
	 * Resets all five sort tabs to tab_selected, then gives tab_focused to the tab passed in; a
	 * button that is not a sort tab leaves all five reset.
	 */
	public void updateTabHighlight(Button tab){
		sortFirstTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		sortSecondTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		sortThirdTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		sortFourthTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		sortFifthTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		
		if(tab.equals(sortFirstTab)) sortFirstTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_focused));
		if(tab.equals(sortSecondTab)) sortSecondTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_focused));
		if(tab.equals(sortThirdTab)) sortThirdTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_focused));
		if(tab.equals(sortFourthTab)) sortFourthTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_focused));
		if(tab.equals(sortFifthTab)) sortFifthTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_focused));
	}
	
	/**
	 * Starts on sort 0 and gives each sort tab a listener that sets sortMode from 0 to 4 in tab
	 * order and builds a new adapter over the current appList with the current filter, without
	 * reloading packages.
	 */
	private void setupSortTabs(){
		updateTabHighlight(sortFirstTab);
		sortMode = 0;
		sortFirstTab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateTabHighlight(sortFirstTab);
				sortMode = 0;
				// A new adapter is built because the sort mode is passed to the adapter's
				// constructor.
				adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
				appListView.setAdapter(adapter);
			}
		});
		
		sortSecondTab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateTabHighlight(sortSecondTab);
				sortMode = 1;
				adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
				appListView.setAdapter(adapter);
			}
		});
		
		sortThirdTab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateTabHighlight(sortThirdTab);
				sortMode = 2;
				adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
				appListView.setAdapter(adapter);
			}
		});
		
		sortFourthTab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateTabHighlight(sortFourthTab);
				sortMode = 3;
				adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
				appListView.setAdapter(adapter);
			}
		});
		sortFifthTab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updateTabHighlight(sortFifthTab);
				sortMode = 4;
				adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
				appListView.setAdapter(adapter);
			}

		});
	}
	
	/**
	 * Shows permissionCount in the privacy header: style_circle above 0 and style_circle_green at
	 * 0. The singular label is used only for exactly 1, so 1 gives the singular text and 0 or 2
	 * the plural.
	 */
	private void updatePermissionCount(){
		TextView labelNotSuspicious = (TextView) findViewById(R.id.tvPermissionCount);
		TextView countValueView = (TextView) findViewById(R.id.tvPermissionCountValue);

		countValueView.setText(""+permissionCount);

		if(permissionCount > 0){
			countValueView.setBackgroundResource(R.drawable.style_circle);
		} else {
			countValueView.setBackgroundResource(R.drawable.style_circle_green);
		}

		if(permissionCount == 1) labelNotSuspicious.setText(R.string.permission_count_singular);
		else labelNotSuspicious.setText(R.string.permission_count);
		labelNotSuspicious.setVisibility(View.VISIBLE);
		countValueView.setVisibility(View.VISIBLE);
	}

    private void onAppListChanged(List<AppInfo> appList) {

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the window feature is requested before setContentView, the views are looked
     * up before setupSortTabs and the listeners use them, and the loader starts only after
     * appListView and the mode flags are set, since onPostExecute reads them.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// FULLSCREEN
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        setContentView(R.layout.app_manager);
        // The extra supplies the accent color; without it the parsed default is used.
        accentColor = getIntent().getIntExtra("com.example.droid.optimizer.color", Color.parseColor("#2196F3"));
        
        findViewById(R.id.divider).setBackgroundDrawable(new ColorDrawable(accentColor));
        
        surfaceView = (OpenGLView) findViewById(R.id.surfaceView);

        settings = new StatsStore(this);

        backgroundLayout = (LinearLayout) findViewById(R.id.lilaback);
        
        loadingWheel = (ProgressWheel) findViewById(R.id.launcher_loading_progress);

        filterScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        sortLayout = (LinearLayout) findViewById(R.id.sortlila);
        
        selectedAppsButtons = (LinearLayout) findViewById(R.id.liLaButtonsForSelectedApps);

        loadedAppsIcon = (ImageView) findViewById(R.id.ivLoadedApps);
		// The animation is taken from the icon's background, so the background must be set first.
		loadedAppsIcon.setBackgroundResource(R.drawable.animation_loading);
		loadingAnimation = (AnimationDrawable) loadedAppsIcon.getBackground();
		loadingAnimation.start();
		loadedAppsIconBig = (ImageView) findViewById(R.id.ivLoadedAppsBig);
        loadedAppsText = (TextView) findViewById(R.id.tvLoadedApps);

        sorterSpinner = (Spinner) findViewById(R.id.spinnerSorter);
        filterSpinner = (Spinner) findViewById(R.id.spinnerFilter);
        
        firstTab = (Button) findViewById(R.id.tab1);
        secondTab = (Button) findViewById(R.id.tab2);
        thirdTab = (Button) findViewById(R.id.tab3);
        fourthTab = (Button) findViewById(R.id.tab4);
        fifthTab = (Button) findViewById(R.id.tab5);
        sixthTab = (Button) findViewById(R.id.tab6);
        seventhTab = (Button) findViewById(R.id.tab7);
        
        firstTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        secondTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        thirdTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        fourthTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        fifthTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        sixthTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        seventhTab.setBackgroundDrawable(new ColorDrawable(accentColor));
        
        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        thirdTab.setOnClickListener(this);
        fourthTab.setOnClickListener(this);
        fifthTab.setOnClickListener(this);
        sixthTab.setOnClickListener(this);
        seventhTab.setOnClickListener(this);
        
        sortFirstTab = (Button) findViewById(R.id.sorttab1);
        sortSecondTab = (Button) findViewById(R.id.sorttab2);
        sortThirdTab = (Button) findViewById(R.id.sorttab3);
        sortFourthTab = (Button) findViewById(R.id.sorttab4);
        sortFifthTab = (Button) findViewById(R.id.sorttab5);
        
        setupSortTabs();
        
		// Stop all asks the adapter to send its stop command, then rebuilds the list and clears
		// the check-all box.
		Button btnStopAll = (Button) selectedAppsButtons.findViewById(R.id.btnStopAll);
		btnStopAll.setEnabled(true);
		
		loadedAppsIconBig.setVisibility(View.GONE);

		btnStopAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				adapter.sendStopCommand();
				refreshAdapter();
				checkAll.setChecked(false);
			}
		});
		
		checkAll = (CheckBox) findViewById(R.id.chkboxCheckAll);
		// Check-all sets each app's selected flag and keeps the adapter's selected package list in
		// step. A name is added only if absent, so there are no duplicates, and invalidateViews
		// redraws the rows.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(adapter.getApps() != null){
					for (AppInfo appInfo : adapter.getApps()) {
						appInfo.setSelected(isChecked);
						if(isChecked){
							if(!adapter.getSelectedPackages().contains(appInfo.getPackageName())) adapter.getSelectedPackages().add(appInfo.getPackageName());
						} else {
							adapter.getSelectedPackages().remove(appInfo.getPackageName());
						}

					}
				}
				appListView.invalidateViews();
			}
		});

		appListView = (ExpandableListView) findViewById(R.id.listInstalledApps);
        
        // whitelistMode is static, so it is reset on each create before the extras choose the
        // mode; if both extras are present, privacy wins.
        whitelistMode = false;
        if(getIntent().hasExtra("privacy")){
        	privacyMode = true;
        	// The privacy list is sort 4 with filter 1 (see refreshAdapter); the tabs start from it.
        	updateTabHighlight(sortFifthTab);
        	sortMode = 4;
        	currentFilter = 1;
        } else if(getIntent().hasExtra("whitelist")){
        	whitelistMode = true;
        	// The tabs are hidden here, so a filter left by an earlier visit must not narrow the list.
        	currentFilter = 1;
        }
        // The tab of the filter in use is marked from the start, as a click on it marks it.
        ((Button) ((LinearLayout) filterScroll.getChildAt(0)).getChildAt(currentFilter)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);

        // The loader fills the shared list in the background, and its onPostExecute builds the
        // first adapter.
        loadTask = new LoadAppsTask();
        loadTask.execute();

        // The status bar color can be set only above KITKAT_WATCH, which matches the TargetApi on
        // setStatusBarColor.
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){	
        	setStatusBarColor(accentColor);
        }
        
        // Returning true consumes the click, so the list's own toggle does not run after this one;
        // expanding is animated.
        appListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
				if(parent.isGroupExpanded(groupPosition)){
					parent.collapseGroup(groupPosition);
					// With filter 3 (running apps), collapsing an app that is no longer running fades
					// its row out. The click on the fourth tab then rebuilds the list with the same filter,
					// so the row drops out.
					if(currentFilter == 3 && (!AppKiller.isStillRunning(getSelf(), adapter.getAppInfo(groupPosition).getPackageName(), 0))) {
						v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_shrink_fade_out_from_bottom));
						fourthTab.performClick();
					}
				}
				else {
					parent.expandGroup(groupPosition, true);
				}
				return true;
			}
		});
	}

	LoadAppsTask loadTask;

	/**
	 * Runs the full package load off the UI thread and reports each package with its position out
	 * of the total; on the UI thread it then builds the adapter and reveals the list.
	 */
	private class LoadAppsTask extends AsyncTask<Void, AppEntry, Void> {

		@Override
		protected void onPreExecute() {

		}

		protected Void doInBackground(Void... values) {

			loadInstalledApps();

			return null;
		}

		/**
		 * Always starts from new collections, unlike loadAppList, so a list kept from an earlier
		 * instance is rebuilt in full.
		 */
		private void loadInstalledApps(){
			appList = new ArrayList<AppInfo>();
			appsByPackage = new HashMap<String, AppInfo>();

			PackageManager pm = getPackageManager();

			List<PackageInfo> packages = AppActions.getInstalledPackages(getSelf());

			whitelistPackages = SettingsStore.readWhitelist(getSelf());
			if(whitelistPackages == null) whitelistPackages = new ArrayList<String>();

			// The not-suspicious list must be loaded before the loop because createAppEntry reads
			// it for each package; a missing file leaves an empty list.
			if(privacyMode){
				try {
					notSuspiciousPackages = SettingsStore.readNotSuspiciousList(context);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(notSuspiciousPackages == null) notSuspiciousPackages = new ArrayList<String>();
			}

			int count = packages.size();
			// i counts from 1, so the first of 120 packages is reported as "1 / 120".
			int i = 1;

			permissionCount = 0;

			for (PackageInfo packageInfo : packages) {

				AppEntry appEntry = new AppEntry(createAppEntry(packageInfo, pm, 0), i + " / " + count);

				publishProgress(appEntry);

				i++;
			}

			if(!privacyMode){
				StatsStore settings = new StatsStore(getSelf());
				settings.setUsedSpace(0);
				settings.setStale(false);
			}
		}
		
		@Override
		protected void onProgressUpdate(AppEntry... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and shows only the first entry of each batch.
			loadedAppsText.setText("Loading Apps " + values[0].getLabel());
		}

		@Override
		protected void onPostExecute(Void result) {

			// Clearing only FLAG_FULLSCREEN with AND NOT keeps every other window flag; the
			// loading screen was fullscreen, but the list is not.
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			
			backgroundLayout.setBackgroundColor(getResources().getColor(R.color.white_grey));
			surfaceView.invalidate();
			surfaceView.destroyDrawingCache();
			surfaceView.setVisibility(View.GONE);
			loadingAnimation.stop();
			
			(findViewById(R.id.lilawrapper)).setVisibility(View.GONE);
			loadingAnimation.stop();
			
			// The adapter is built here rather than in onCreate so that it sees the full list;
			// onResume skips its refresh until this task has finished.
			adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
			appListView.setAdapter(adapter);
			loadedAppsIcon.setVisibility(View.GONE);
			loadedAppsText.setVisibility(View.GONE);
			loadedAppsIconBig.setVisibility(View.GONE);
			
			sortLayout.setVisibility(View.VISIBLE);
			filterScroll.setVisibility(View.VISIBLE);
			// In normal mode the spinners are hidden and the tabs take their place; privacy mode
			// keeps the spinners and sets up the header.
			if(!privacyMode) {
				filterSpinner.setVisibility(View.GONE);
				sorterSpinner.setVisibility(View.GONE);
				onAppListChanged(appList);
			} else {
				setupPrivacyHeader();
			}

			appListView.setVisibility(View.VISIBLE);
			selectedAppsButtons.setVisibility(View.VISIBLE);
			findViewById(R.id.reLaTitle).setVisibility(View.VISIBLE);
			ViewUtils.setupTitleBar(getSelf(), findViewById(R.id.reLaTitle), getSelf());


			// Highlight Whitelist button if in Whitelist Mode
			deleteAllButton = (ImageButton) selectedAppsButtons.findViewById(R.id.btnDeleteAll);

			// Whitelist mode shows a hint toast, hides the filter and sort controls, and turns the
			// delete-all button into an add-to-whitelist button.
			if(whitelistMode){
		         LayoutInflater inflater = getLayoutInflater();
		         
		         
		         View layout = inflater.inflate(R.layout.custom_toast_2 ,
		                        (ViewGroup)(findViewById(R.id.lele)));

		         
		         
		         Context applicationContext = getApplicationContext();
		         Toast toast = new Toast(applicationContext);

		         
		         
		         toast.setDuration(10000);
		         toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		         toast.setView(layout);
		         toast.show();
		         
		         
				(findViewById(R.id.clcl)).setVisibility(View.GONE);
				(findViewById(R.id.horizontalScrollView)).setVisibility(View.GONE);
				(findViewById(R.id.sortlila)).setVisibility(View.GONE);
				(findViewById(R.id.divider)).setVisibility(View.GONE);
				deleteAllButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_whitelist_add));
				
				deleteAllButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						ViewUtils.animateClick(getSelf(), v, true);
						deleteAllButton.setEnabled(false);
						ArrayList<String> selectedPackages = adapter.getSelectedPackages();
						// Fully qualified AppActions, as in setupPrivacyHeader; the rebuild that
						// follows shows the whitelist change.
						com.calmevio.droidmaster.actions.appmanager.AppActions.markWhitelisted(selectedPackages, getSelf(), whitelistPackages, adapter.getApps());
						refreshAdapter();

					}
				});

				sorterSpinner.setVisibility(View.INVISIBLE);
				filterSpinner.setVisibility(View.INVISIBLE);



				TextView tvPrivacy = (TextView) findViewById(R.id.tvTitle);
				tvPrivacy.setText(context.getString(R.string.whitelist));
			}


		}
	}
	


	/**
	 * Saves the scroll state before onResume may replace the adapter; with no adapter yet, the
	 * previous values stay.
	 */
	@Override
	protected void onPause() {

		if(adapter != null){
			savedScrollPosition = adapter.getSelectedGroup();
			savedScrollOffset = adapter.getSelectedGroupTop();
			savedGroupCount = adapter.getGroupCount();
		}

		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the loader still fills the shared list, its onPostExecute builds the adapter.
		if(!resumed && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			refreshAdapter();
			appListView.scrollTo(0, savedScrollPosition);
			// setSelectionFromTop restores the saved group at its saved top offset on the new
			// adapter.
			appListView.setSelectionFromTop(savedScrollPosition, savedScrollOffset);
		}
	}

	/**
	 * Matches the shared list against the installed packages, then builds a new adapter. Privacy
	 * mode always uses sort 4 and filter 1 and ignores the tabs; the other modes use the current
	 * sortMode and currentFilter.
	 */
	@SuppressWarnings("unchecked")
	public void refreshAdapter() {
		loadAppList();

		if(privacyMode)
			adapter = new AppListAdapter(getSelf(), appList, 4, 1, whitelistPackages, selectedAppsButtons);
		else
			adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);

		appListView.setAdapter(adapter);
	}

	/**
	 * Handles the seven filter tabs: each underline goes back to line, the clicked tab gets line1,
	 * and its index from 0 to 6 becomes currentFilter, so the fourth tab gives 3. The new adapter
	 * reuses appList without a reload.
	 */
	@Override
	public void onClick(View v) {

		
		firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		fifthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		sixthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		seventhTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line);
		
		if(v.equals(firstTab)) firstTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
		
		// Stays 0 for the first tab, which none of the later checks match.
		int position = 0;
		
		if(v.equals(secondTab)){
			secondTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 1;
		}
		if(v.equals(thirdTab)) {
			thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 2;
		}
		if(v.equals(fourthTab)) {
			fourthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 3;
		}
		if(v.equals(fifthTab)) {
			fifthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 4;
		}
		if(v.equals(sixthTab)) {
			sixthTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 5;
		}
		if(v.equals(seventhTab)) {
			seventhTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.line1);
			position = 6;
		}
		
		currentFilter = position;
		adapter = new AppListAdapter(getSelf(), appList, sortMode, currentFilter, whitelistPackages, selectedAppsButtons);
		appListView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Cancelling with interrupt true keeps the loader from running onPostExecute after
		// destruction; a task that has already finished is not affected.
		if(loadTask != null) loadTask.cancel(true);

	}

	/**
	 * Gives the anonymous listeners and the loader the activity, since this inside them refers to
	 * the listener or the task.
	 */
	private AppManagerActivity getSelf(){
		return this;
	}
 
	/**
	 * setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
	 * FLAG_TRANSLUCENT_STATUS cleared, hence the two flag calls; the caller checks the API level
	 * first.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(int color) {
	     Window window = getWindow();
	     window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	     window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	     window.setStatusBarColor(color);
	}

	

}
