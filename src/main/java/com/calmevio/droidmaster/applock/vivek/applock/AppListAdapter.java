/*
 * Backs a list of installed applications with one row per app, showing its label, its icon and a
 * checkbox that both reflects and flips whether the package is locked. Lock state is kept in the
 * default shared preferences under lockedappskey as one string of package names each followed by a
 * space; it is read again on every row bind and rewritten on every checkbox change. The app's own
 * package is tracked instead by the isApplication entry of the private homeApplication
 * preferences. A filter narrows the rows by label or package name, working from a snapshot of the
 * list taken when the filter is first requested.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter implements Filterable {
	private List<ApplicationInfo> apps = null;
	private Context context;
	private PackageManager packageManager;
	private Filter filter;
	/**
	 * The starting value is never shown: getView overwrites it from preferences before each use.
	 */
	private String lockedPackages = "start ";
	private SharedPreferences prefs;
	/**
	 * Holds only the checkbox of the row bound most recently; each row's listener uses its own
	 * captured appInfo, not this field.
	 */
	private CheckBox lockCheckBox;
	private SharedPreferences.Editor editor;
	/**
	 * Working copy of the lockedappskey string, filled by loadLockedPackages and rewritten by
	 * toggleLockedApp.
	 */
	private String lockedAppsList;
	SharedPreferences homePrefs;

	/**
	 * Returns the ApplicationInfo at that index of the current list, the same value getAppInfo
	 * gives.
	 */
	public Object getItem(int position) {
		return this.getAppInfo(position);
	}

	public AppListAdapter(Context context, int textViewResourceId,
			List appList) {
		super(context, textViewResourceId, appList);
		this.context = context;
		// The same list object is handed to the superclass, so getCount and getView see it change
		// when the filter calls the superclass's clear and add.
		this.apps = appList;
		this.packageManager = context.getPackageManager();
		prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A separate private preference file, used only for the row of this app's own package.
		homePrefs = this.context.getSharedPreferences("homeApplication", Context.MODE_PRIVATE);

	}

	/**
	 * Flips one package's lock state from what is stored now, not from any checkbox value. For
	 * example, with nothing stored the default " " becomes " com.a " after locking com.a; toggling
	 * com.a again passes that string through withoutApp.
	 */
	private void toggleLockedApp(String appName) {
		editor = prefs.edit();
		this.loadLockedPackages();

		if (!ApplicationLockService.isLocked(lockedAppsList, appName)) {
			this.lockedAppsList += appName + " ";

		} else {
			this.lockedAppsList = ApplicationLockService.withoutApp(lockedAppsList, appName);

		}

		editor.putString("lockedappskey", lockedAppsList);
		// apply updates the in-memory preferences at once and writes to disk later, so the reload
		// below already sees the new string.
		editor.apply();

		// Refresh the list of locked packages.
		this.loadLockedPackages();
	}

	// Load the locked packages into a string variable
	private void loadLockedPackages() {
		// When the key has never been written, the default is a single space, so the first
		// appended name follows a leading space.
		lockedAppsList = this.prefs.getString("lockedappskey", " ");
	}

	@Override
	public int getCount() {
		return (this.apps != null) ? this.apps.size() : 0;
	}

	public Filter getFilter() {
		// Created once and then reused; its snapshot holds the apps present at that moment, and
		// apps added later never appear in filter results.
		if (filter == null)
			filter = new AppFilter(apps);
		return filter;
	}

	public ApplicationInfo getAppInfo(int position) {
		return (this.apps != null) ? this.apps.get(position) : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater lf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so a row never carries a
		// listener left over from an earlier bind.
		convertView = lf.inflate(R.layout.app_row, null);

		this.lockCheckBox = (CheckBox) convertView
				.findViewById(R.id.lockSwitch);

		final ApplicationInfo appInfo = this.apps.get(position);

		if (appInfo != null) {
			// Read again on each bind; if the key is missing, the default "unavailable" is passed
			// on to isLocked.
			this.lockedPackages = this.prefs.getString(
					"lockedappskey", "unavailable");
			TextView appName = (TextView) convertView
					.findViewById(R.id.app_name);
			ImageView appIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			appName.setText(appInfo.loadLabel(packageManager));
			appIcon.setImageDrawable(appInfo.loadIcon(packageManager));

			// The box is set before any listener is attached below, so these setChecked calls
			// never trigger a toggle.
			if (ApplicationLockService.isLocked(this.lockedPackages, appInfo.packageName)) {
				lockCheckBox.setChecked(true);

			} else {
				lockCheckBox.setChecked(false);

			}
			// This app itself is tracked through a separate preference
			if(appInfo.packageName.equalsIgnoreCase("com.calmevio.droidmaster")) {
				
				// For the app's own package this overrides the lockedappskey result: the box is
				// checked only when isApplication equals "homeapp", ignoring case; a missing entry
				// reads as "" and leaves it unchecked.
				if (homePrefs.getString("isApplication","").equalsIgnoreCase("homeapp")) {
			
					lockCheckBox.setChecked(true);
				
				} else {
					lockCheckBox.setChecked(false);
				}
				
			
			}
			
			
		}

		lockCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						// The own package only switches its homeApplication marker, saved
						// synchronously with commit, and never touches lockedappskey.
						if(appInfo.packageName.equalsIgnoreCase("com.calmevio.droidmaster")) {
							SharedPreferences.Editor peditor = homePrefs.edit();
							if(isChecked) {
								peditor.putString("isApplication", "homeapp");
							} else {
								peditor.putString("isApplication", "blabla");
							}
							peditor.commit();
							
						} else {
						
						// Both directions call toggleLockedApp, which flips the stored state
						// rather than setting it to isChecked.
						if(isChecked) {
							toggleLockedApp(appInfo.packageName);
						} else {
							toggleLockedApp(appInfo.packageName);
						}
					
			}
					}
				});

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when filtering reorders or removes rows.
		return position;
	}

	private class AppFilter<T> extends Filter {

		/**
		 * Private copy of the list; filtering reads from this copy, never from the adapter's list
		 * that publishResults empties and refills.
		 */
		private ArrayList<ApplicationInfo> originalApps = new ArrayList<ApplicationInfo>();

		public AppFilter(List<ApplicationInfo> apps) {
			originalApps.addAll(apps);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Both the constraint and the candidates are lowercased, so "CAM" matches a label
			// "Camera" or a package name containing "cam".
			constraint = constraint.toString().toLowerCase();

			// An empty constraint returns the whole snapshot, undoing any earlier narrowing.
			if (constraint != null && constraint.length() > 0) {
				ArrayList<ApplicationInfo> filteredApps = new ArrayList<ApplicationInfo>();

				for (ApplicationInfo app : originalApps) {
					if (app.loadLabel(packageManager).toString().toLowerCase().contains(constraint)
							|| app.packageName.toLowerCase().contains(constraint))
						filteredApps.add(app);
				}

				results.count = filteredApps.size();
				results.values = filteredApps;
			} else {
				results.values = originalApps;
				results.count = originalApps.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults r) {
			ArrayList<ApplicationInfo> newApps = (ArrayList<ApplicationInfo>) r.values;

			notifyDataSetChanged();
			// clear and add go through ArrayAdapter, which changes the shared list that apps also
			// points to, so every later getCount and getView sees the filtered rows.
			clear();
			for (int i = 0, l = newApps.size(); i < l; i++)
				add(newApps.get(i));
			notifyDataSetInvalidated();
		}
	}
}
