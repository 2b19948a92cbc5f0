/*
 * Shows the installed launchable apps in a filterable list and starts the app-lock service, first
 * sending the user to usage-access settings on API 21 and later when that access seems to be
 * missing. onCreate wires up the views, preferences, theme color and search, then runs
 * LoadAppsTask. That task scans and sorts the apps in the background and, back on the UI thread,
 * installs the adapter and replaces the splash screen with the list. The search view filters that
 * adapter once it exists. The enable-all checkbox stores a master on/off flag under
 * masterSwitchState in the default shared preferences.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.melnykov.fab.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppListViewActivity extends ListViewActivity implements SearchView.OnQueryTextListener {
    FloatingActionButton fab;
    public int themeColor;
    ImageView loadingImage;
    TextView loadedAppsText;
    AnimationDrawable loadingAnimation;
    boolean usageAccessRequested = false;

    private AppListAdapter appAdapter = null;
    private PackageManager packageManager = null;
    private TextView disabledIndicator;
    private SearchView searchView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    // ================================================================================
    // determine whether we have usage access rights
    // ================================================================================
    private boolean hasForegroundApp() {
        // "noInfo" is the value getForegroundPackage returns when the usage query gives no
        // entries. Any real package name is taken to mean that usage access has been granted.
        String foregroundApp = getForegroundPackage();
        if (!foregroundApp.equals("noInfo")) {
            return true;
        }
        return false;
    }

    public void startLockService() {
        if (Build.VERSION.SDK_INT >= 21) { //workflow for lollipop devices, since they have to grant permission to use app usage history
            if (hasForegroundApp()) { // if the user has already enabled the feature, go ahead
                startService(new Intent(getApplicationContext(), ApplicationLockService.class));
                // Once access is confirmed, the service that watches for the permission grant is
                // no longer needed and is stopped.
                stopService(new Intent(getApplicationContext(), CheckUsageStatsPermissionService.class));
            } else {
                try {
                    if (!usageAccessRequested) { // Ask only if we didn't already ask during this session
                        // The permission-watching service is started before the settings screen
                        // opens, and this activity finishes so the user lands in usage-access
                        // settings.
                        startService(new Intent(this, CheckUsageStatsPermissionService.class));
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.grant_permission_to_use),
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        finish();
                        usageAccessRequested = true; //but only once
                    }
                } catch (Exception e) { // this is a fallback in case something went horribly wrong
                    Log.e("Usage permissions ", "issue");
                    startService(new Intent(getApplicationContext(), ApplicationLockService.class));
                }
                // On this path the lock service is started whether or not the request above ran or
                // failed.
                startService(new Intent(getApplicationContext(), ApplicationLockService.class));
            }
        } else { // For devices below API 21, standard workflow, as they don't need permissions for that

            startService(new Intent(getApplicationContext(), ApplicationLockService.class));
        }
    }

    /**
     * Initialize the UI, including the items.
     */
    private void bindViews() {

        disabledIndicator = (TextView) findViewById(R.id.disabled_indicator);
        searchView = (SearchView) findViewById(R.id.AppSearchView);
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        // The second call wins, so the search view ends up iconified until focusToSearch expands
        // it.
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search_hint));
    }

    /**
     * Expanding the search hides the floating button. onBackPressed reverses both steps.
     */
    public void focusToSearch(View view) {
        searchView.setVisibility(View.VISIBLE);
        searchView.onActionViewExpanded();
        fab.hide();
        fab.setVisibility(View.GONE);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackage() {
        String topPackageName="noInfo";
        UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Only the last five seconds of usage are queried, which keeps the result focused on the
        // app in use now.
        List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                time - 5000, time);


        if (stats != null) {
            // Keying by last-used time makes lastKey the most recently used package. Entries with
            // the same timestamp overwrite each other, and the later one in the list stays.
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(),
                        usageStats);
            }
            if (!runningTask.isEmpty()) {
                topPackageName = runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }
        return topPackageName;
    }

    public void showAppList() {
        FrameLayout applistlayout = (FrameLayout) findViewById(R.id.applist);
        applistlayout.setVisibility(View.VISIBLE);


        LinearLayout fulllayout = (LinearLayout) findViewById(R.id.applist_full);
        TextView loading = (TextView) findViewById(R.id.loading_text);
        // hide splashscreen
        loading.setVisibility(View.GONE);

        fulllayout.setBackgroundColor(getResources().getColor(R.color.background_material_light));
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search and brings the floating button back. Only a second
        // press, with search iconified, finishes the activity.
        if (!searchView.isIconified()) {
            searchView.setVisibility(View.GONE);
            searchView.onActionViewCollapsed();
            fab.setVisibility(View.VISIBLE);
            fab.show();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyStatusBarColor(int color) {
        Window window = getWindow();
        // Drawing the system bar backgrounds and clearing translucent status are both needed
        // before setStatusBarColor has a visible effect. The caller invokes this only on SDK above
        // 20.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The screen stays fullscreen while apps load. LoadAppsTask.onPostExecute clears this
            // flag when the list is ready.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // prefs and prefsEditor must be set here, before setupEnableAllSwitch reads and writes
            // them.
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();

            setContentView(R.layout.activity_app_list_view);
            packageManager = getPackageManager();

            // loading spinner
            loadingImage = (ImageView) findViewById(R.id.ivLoadedApps);
            loadedAppsText = (TextView) findViewById(R.id.tvLoadedApps);
            loadingImage.setBackgroundResource(R.drawable.animation_loading);
            loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
            loadingAnimation.start();

            // The lock service is started before the list loads. On API 21 and later this may
            // finish the activity and open settings instead.
            startLockService();

            // bindViews must run before setupSearchView and setupEnableAllSwitch, which use
            // searchView and disabledIndicator.
            bindViews();
            getListView().setTextFilterEnabled(true);

            setupSearchView();
            setupEnableAllSwitch();

            try {
                // The color comes from the launching intent; when the extra is absent, the opaque
                // default 0xff2196f3 is used.
                themeColor = getIntent().getIntExtra("com.example.droid.optimizer.color", 0xff2196f3);
            } catch (Exception e) {
            }

            ViewUtils.setupTitleBar(getApplicationContext(), findViewById(R.id.reLaTitle), AppListViewActivity.this);
            if (android.os.Build.VERSION.SDK_INT > 20)
                applyStatusBarColor(themeColor);
            findViewById(R.id.settingmenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(AppListViewActivity.this, Settings2Activity.class);
                    settingsIntent.putExtra("com.vivek.droid.optimizer.color", themeColor);
                    startActivity(settingsIntent);
                }
            });

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setColorNormal(themeColor);
            // The pressed color subtracts 0x08 from each channel and the ripple color subtracts
            // 0x55, clamped at 0. For the default color, blue 0xf3 becomes 0xeb when pressed and
            // 0x9e for the ripple, while red 0x21 drops to 0 for the ripple.
            fab.setColorPressed(Color.rgb(Math.max(0, Color.red(themeColor) - 0x08),
                    Math.max(0, Color.green(themeColor) - 0x08), Math.max(0, Color.blue(themeColor) - 0x08)));
            fab.setColorRipple(Color.rgb(Math.max(0, Color.red(themeColor) - 0x55),
                    Math.max(0, Color.green(themeColor) - 0x55), Math.max(0, Color.blue(themeColor) - 0x55)));
            fab.attachToListView(getListView());

            // Load the application list in an async task
            new AppListViewActivity.LoadAppsTask(this).execute();
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Setting this private ViewConfiguration field to false by reflection makes the
                // system treat the device as having no hardware menu key. Any failure is only
                // printed and leaves the screen as it is.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (
                Exception e
                )

        {
            // Any exception in setup is logged and swallowed, so the activity stays open even if
            // it is only partly initialized.
            e.printStackTrace();
            Log.e("error ", e.getMessage().toString());


        }

    }

    public void setupEnableAllSwitch() {
        CheckBox enableCheckbox = (CheckBox) findViewById(R.id.enableall);
        // The flag defaults to "enabled" when unset. In that state the disabled banner is
        // collapsed to 0 by 0, and otherwise it spans the full width.
        if (prefs.getString("masterSwitchState", "enabled").contains("enabled")) {

            enableCheckbox.setChecked(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            disabledIndicator.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            disabledIndicator.setLayoutParams(params);
        }

        enableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The banner is set from the value stored before this change. If the stored flag
                // was "disabled", checking the box collapses the banner; if it was "enabled",
                // unchecking the box shows it.
                if (!prefs.getString("masterSwitchState", "enabled").equals("enabled")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    disabledIndicator.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    disabledIndicator.setLayoutParams(params);
                }
                if (isChecked) {
                    // apply writes the new master state asynchronously. The lock service is not
                    // touched here.
                    prefsEditor.putString("masterSwitchState", "enabled");
                    prefsEditor.apply();
                } else {

                    prefsEditor.putString("masterSwitchState", "disabled");
                    prefsEditor.apply();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, Settings2Activity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Until LoadAppsTask has built the adapter, typing is only logged and filters nothing.
        if (appAdapter != null)
            appAdapter.getFilter().filter(newText);
        else
            Log.d("filter", "no filter availible");
        // Returning true marks the change as handled, so the search view does nothing more with
        // it.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the search view, since filtering already
        // happens as the user types.
        return false;
    }

    private class LoadAppsTask extends AsyncTask<Void, String, Void> {
        public AppListViewActivity activity;

        public LoadAppsTask(AppListViewActivity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Keeps only apps that have a launch intent and re-sorts the kept list by display name
         * after each addition. A failure on one app is printed and skipped.
         */
        private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> appInfos) {
            List<ApplicationInfo> appListNew = new ArrayList<ApplicationInfo>();
            int counter = 0;
            int totalItems = appInfos.size();
            for (ApplicationInfo appInfo : appInfos) {
                counter++;
                try {
                    if (packageManager.getLaunchIntentForPackage(appInfo.packageName) != null) {
                        appListNew.add(appInfo);
                        Collections.sort(appListNew, new ApplicationInfo.DisplayNameComparator(packageManager));
                        // Progress counts all scanned apps, not just the kept ones, and is
                        // published only when an app is kept. For example, keeping the 40th of 120
                        // apps shows "40 / 120".
                        publishProgress(String.valueOf(counter) + " / " + String.valueOf(totalItems));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return appListNew;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // This runs off the UI thread, so the package scan and sorting do not block the
            // screen. Only the adapter is prepared here.
            List<ApplicationInfo> appList = filterLaunchable(packageManager.getInstalledApplications(PackageManager
                    .GET_META_DATA));
            appAdapter = new AppListAdapter(AppListViewActivity.this, R.layout.app_row,
                    appList);


            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(Void result) {



            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Clearing FLAG_FULLSCREEN brings the status bar back now that the splash views are
            // hidden.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            findViewById(R.id.surfaceView1).invalidate();
            findViewById(R.id.surfaceView1).destroyDrawingCache();
            findViewById(R.id.surfaceView1).setVisibility(View.GONE);
            findViewById(R.id.rela123).setVisibility(View.GONE);


            loadingImage.setVisibility(View.GONE);
            loadingAnimation.stop();
            // The adapter is attached on the UI thread, and from this point onQueryTextChange can
            // filter it.
            setListAdapter(appAdapter);

            try {
                // An IllegalArgumentException from showing the list is ignored, leaving whatever
                // state the steps above set.
                showAppList();
                super.onPostExecute(result);
            } catch (IllegalArgumentException e) {
            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Shows the "n / total" text from filterLaunchable under the loading animation.
            loadedAppsText.setText("Loading Apps " + progress[0].toString());
        }


    }


}
