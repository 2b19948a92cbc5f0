/*
 * Feeds an expandable list of apps. Each group row shows an app's icon, name, code size and a
 * selection checkbox, and its single child shows the app's details with a whitelist toggle. The
 * constructor filters and sorts the apps by mode and sort key, wires the mass delete and stop
 * buttons, and shows an empty message when nothing remains. Checkbox changes keep selectedPackages
 * in step and enable or disable those buttons, which act on that selection. Whitelist toggles
 * update both the AppInfo and the shared whitelist, then save it and redraw.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.AppListFilter;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends BaseExpandableListAdapter {

    /**
     * The app whose details view was bound most recently. Being static, it is shared by all
     * adapter instances; the whitelist click handler sets it to its own row's app.
     */
    static AppInfo currentInfo;
    /**
     * Package names of ticked rows without duplicates; the delete button and sendStopCommand read
     * it at the moment they act.
     */
    private ArrayList<String> selectedPackages;
    private Context context;
    private List<AppInfo> apps;
    private int listMode = 0;
    /**
     * Package-private and never set inside this class, so whether whitelist controls are hidden is
     * decided by code that holds the adapter.
     */
    boolean hideWhitelistItems = false;
    /**
     * The same list object the caller passed in; whitelist toggles change it in place before it is
     * saved.
     */
    private ArrayList<String> whitelist;
    private ImageButton deleteAllButton;
    private Button stopAllButton;
    private LinearLayout listLayout;
    private int selectedGroup = 0; //last expanded group position
    /**
     * Top of the expanded group's row view as read when that row was last drawn.
     */
    private int selectedGroupTop = 0;

    private int sortOrder = 0; //sort key


    /**
     * Order matters here. The apps are filtered and then sorted before anything reads positions.
     * listLayout must be assigned before setupButtons looks up the buttons inside it. The
     * empty-list message is found through the parent of the passed layout, so that parent must
     * contain tvEmptyList, and listMode 4 picks the whitelist wording.
     */
    public AppListAdapter(Context context, List<AppInfo> apps, int sortby, int listMode, ArrayList<String> whitelist, LinearLayout parent) {
        this.context = context;
        this.apps = apps;
        // Filter 6 and sort 4 read the critical permissions, which are otherwise loaded per drawn row.
        if (listMode == 6 || sortby == 4) for (AppInfo app : apps) app.highlightCriticalPermissions(null, context);
        // Filtering runs before sorting, so the sort only handles the apps that remain.
        this.apps = AppListFilter.filterByMode(context, this.apps, listMode);
        this.apps = AppListFilter.sortApps(this.apps, sortby, context);
        this.listMode = listMode;
        this.whitelist = whitelist;
        this.listLayout=parent;
        this.sortOrder=sortby;

            setupButtons();

        selectedPackages = new ArrayList<String>();

        //show empty list view only if the list is empty
        TextView listEmptyInfo = (TextView) ((View) listLayout.getParent()).findViewById(R.id.tvEmptyList);
        if (this.apps.size() < 1) {
            listEmptyInfo.setVisibility(View.VISIBLE);  //show empty message
            if (listMode == 4) {
                listEmptyInfo.setText(context.getString(R.string.empty_list_whitelist));
            } else {
                listEmptyInfo.setText(context.getString(R.string.empty_list));
            }
        } else {
            listEmptyInfo.setVisibility(View.GONE);
        }

    }

    /**
     * The delete button is enabled here, but it only gets a click action outside whitelist mode.
     * The stop button is shown only for listMode 3 and hidden for every other list.
     */
    private void setupButtons() {

        deleteAllButton = (ImageButton) listLayout.findViewById(R.id.btnDeleteAll);
        deleteAllButton.setEnabled(true);
        if (AppManagerActivity.whitelistMode == false) {
            //in whitelist mode dont allow mass deletion
            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.animateClick(context, view, true);
                    // Disabled before uninstalling, so further taps do nothing until a checkbox
                    // change enables it again.
                    deleteAllButton.setEnabled(false);
                    // Reads the apps and selectedPackages fields at click time, so it sees the
                    // current list, including one replaced by sendStopCommand.
                    AppActions.uninstallApps(selectedPackages, context, apps);
                }
            });
        }

        stopAllButton = (Button) listLayout.findViewById(R.id.btnStopAll);

        if (listMode == 3) {
            //stop all button
            stopAllButton.setEnabled(true);
            stopAllButton.setVisibility(View.VISIBLE);
        } else {
            stopAllButton.setVisibility(View.GONE);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Each group has exactly one child, so the child is the group's own app and childPosition
        // is ignored.
        return apps.get(groupPosition);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        // A new view is inflated on every call and convertView is never reused, so the details are
        // rebuilt on each bind.
        v = mInflater.inflate(R.layout.app_manager_list_item_details, null);

        currentInfo = getAppInfo(groupPosition);
        // Sets the static currentInfo to this row's app before the details are filled.
        AppDetailsView.showDetails(v, currentInfo, listMode, sortOrder);

        final TextView whitelistButton = (TextView) v.findViewById(R.id.tvAddToWhitelist);

        if (hideWhitelistItems) {
            whitelistButton.setVisibility(View.GONE);
        } else {

            if (currentInfo.isOnWhitelist()){
                whitelistButton.setText(context.getString(R.string.remove_from_whitelist));
                Drawable icon = context.getResources().getDrawable(R.drawable.ic_whitelist_remove);
                icon.setBounds(0, 0, 40, 40);
                whitelistButton.setCompoundDrawables(icon, null, null, null); //left drawable

            } else {
                Drawable icon = context.getResources().getDrawable(R.drawable.ic_whitelist_add);
                icon.setBounds(0, 0, 40, 40);

                whitelistButton.setText(context.getString(R.string.add_to_whitelist));
                whitelistButton.setCompoundDrawables(icon, null, null, null); //left drawable


            }

            // The listener captures groupPosition, so it acts on whichever app sits at that
            // position in apps when clicked.
            whitelistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This row's app, not the one whose details were bound last.
                    currentInfo = getAppInfo(groupPosition);
                    int iconSizePx = (int)DensityUtils.dpToPx(context, 32);

                    // Toggles the flag on the AppInfo and the package name in the whitelist
                    // together, keeping both in the same state; remove takes out the first
                    // matching entry.
                    if (currentInfo.isOnWhitelist()) {
                        ViewUtils.animateClick(context, view, true);
                        currentInfo.setOnWhitelist(false);
                        whitelist.remove(currentInfo.getPackageName());
                        whitelistButton.setText(context.getString(R.string.add_to_whitelist));
                        Drawable icon = context.getResources().getDrawable(R.drawable.ic_whitelist_add);
                        icon.setBounds(0, 0, iconSizePx, iconSizePx);

                        whitelistButton.setCompoundDrawables(icon, null, null, null); //left drawable


                        getGroup(groupPosition);
                    } else {
                        ViewUtils.animateClick(context, view, true);
                        currentInfo.setOnWhitelist(true);
                        whitelist.add(currentInfo.getPackageName());
                        whitelistButton.setText(context.getString(R.string.remove_from_whitelist));
                        Drawable icon = context.getResources().getDrawable(R.drawable.ic_whitelist_remove);
                        icon.setBounds(0, 0, iconSizePx, iconSizePx);
                        whitelistButton.setCompoundDrawables(icon, null, null, null); //left drawable


                    }

                    //save whitelist
                    SettingsStore.writeWhitelist(whitelist, context);
                    // Redraws the group rows so that the whitelist marker in each header matches
                    // the new state.
                    AppListAdapter.this.notifyDataSetChanged();


                }
            });

        }


        return v;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One details child per app.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return apps.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return apps.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        v = mInflater.inflate(R.layout.app_manager_list_group, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //disable mass delete buttons in case of an empty list after deleting all processes
        if (selectedPackages.isEmpty()) {
            stopAllButton.setEnabled(false);
            deleteAllButton.setEnabled(false);
        }

        // Reapplied on every row draw and checkbox change, keeping the list container at full
        // width and content height.
        listLayout.setLayoutParams(layoutParams);

        final CheckBox checkbox = (CheckBox) v.findViewById(R.id.chkbox);


        // Registered before the checked state is restored below. As a result, setChecked there
        // also runs this listener whenever it changes the state, and the contains check keeps a
        // package from being added twice.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppInfo info = getAppInfo(groupPosition);
                info.setSelected(isChecked);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                //disable mass delete buttons when nothing is selected
                if (!isChecked) {
                    selectedPackages.remove(info.getPackageName());
                    // Both buttons are disabled only when the last selection is removed, and any
                    // tick enables both again.
                    if (selectedPackages.isEmpty()){
                        stopAllButton.setEnabled(false);
                        deleteAllButton.setEnabled(false);
                    }
                } else {
                    if (!selectedPackages.contains(info.getPackageName())) {
                        selectedPackages.add(info.getPackageName());
                    }
                    stopAllButton.setEnabled(true);
                    deleteAllButton.setEnabled(true);
                }



                //apply LayoutParams
                listLayout.setLayoutParams(layoutParams);


            }
        });

        if (getAppInfo(groupPosition) != null) {

            TextView codeSize = (TextView) v.findViewById(R.id.tvPackageInfos);
            codeSize.setText(getAppInfo(groupPosition).getCodeSizeText());

            //set app icon
            ImageView icon = (ImageView) v.findViewById(R.id.ivAppLauncherIcon);
            icon.setImageDrawable(getAppInfo(groupPosition).getIcon());

            //set app Name
            TextView title = (TextView) v.findViewById(R.id.tvAppName);
            title.setText(getAppInfo(groupPosition).getLabel());

            Log.d("&&&", "list ");
            Log.d("&&&", "hideWhitelistItems=" + hideWhitelistItems);
            Log.d("&&&", "getRow(groupPosition).isOnWhiteList()=" + getAppInfo(groupPosition).isOnWhitelist());

            //highlight  whitelisted apps
            if (hideWhitelistItems == false && getAppInfo(groupPosition).isOnWhitelist()) {
                Log.d("&&&", "show whitelist icon ");
                View whitelistIcon = v.findViewById(R.id.ivOnWhitelist);
                whitelistIcon.setVisibility(View.VISIBLE);
            }

            //restore checkbox state
            if (selectedPackages.contains(getAppInfo(groupPosition).getPackageName())) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }



            //set selected group position
            if (isExpanded) {
                // The expanded group and its row's top are exposed through getSelectedGroup and
                // getSelectedGroupTop.
                selectedGroup = groupPosition;
                if (v != null) {
                    selectedGroupTop = v.getTop();
                }
                //grey
                v.setBackgroundColor(context.getResources().getColor(R.color.white_grey_lighter));
            } else {
                //white
                v.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            //highlight apps with critical permissions
            if (sortOrder == 4) {
                RelativeLayout reLa = (RelativeLayout) v.findViewById(R.id.reLa);
                getAppInfo(groupPosition).highlightCriticalPermissions(reLa, context);
            }
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever the list is refiltered or resorted.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public ArrayList<String> getSelectedPackages() {
        return selectedPackages;
    }

    public AppInfo getAppInfo(int groupPosition) {
        return apps.get(groupPosition);
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }


    public int getSelectedGroupTop() {
        return selectedGroupTop;
    }

    /**
     * Kills the selected apps and records the returned stopped packages in the stored stopped-app
     * map. It then refilters and resorts the apps, so the list follows the mode's filter
     * afterwards, while selectedPackages is left as it is.
     */
    protected void sendStopCommand() {



            Toast.makeText(context, context.getString(R.string.sent_stop_command), Toast.LENGTH_LONG).show();
            ArrayList<String> stoppedPackages = AppActions.killApps(selectedPackages, this.context);

            //save terminated apps
            HashMap<String, Integer> stoppedApps = AppLists.loadStoppedApps(context);
            AppLists.countAll(stoppedApps, stoppedPackages);
            AppLists.saveStoppedApps(stoppedApps, context);

            //remove from list
            this.apps = AppListFilter.filterByMode(context, apps, listMode);
            this.apps = AppListFilter.sortApps(apps, sortOrder, context);

    }

}
