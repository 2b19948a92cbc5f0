/*
 * Lists whitelisted package names, showing each installed package's icon and label and a toggle
 * that marks it as kept or as to be removed. Installed packages are queried once in the
 * constructor and scanned on every row draw. Toggle states live in a map from package name to a
 * kept flag, which the settings activity reads on pause, and a static flag records that a toggle
 * happened.
 */
package com.calmevio.droidmaster.actions.oneclicksettings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WhitelistAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> whitelist;
	private PackageManager packageManager;
	private List<PackageInfo> installedPackages;
	private HashMap<String, Boolean> checkedStates;
	/**
	 * Static, so a toggle in one adapter is reported by every instance.
	 */
	private static boolean whitelistChanged;
	public WhitelistAdapter(Context context, ArrayList<String> data) {
		this.context = context;
		// A null list is replaced by an empty one, so getCount returns 0.
		if (data == null) this.whitelist = new ArrayList<String>();
		else this.whitelist = data;
		this.packageManager = context.getPackageManager();
		this.installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		this.checkedStates = new HashMap<String, Boolean>();
	}

	public int getCount() {
		return whitelist.size();
	}
	public HashMap<String, Boolean> getCheckedStates() {
		return checkedStates;
	}

	public Object getItem(int position) {
		return whitelist.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public String getPackageAt(int index) {
		return whitelist.get(index);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(R.layout.whitelist_item, null);
		if (getPackageAt(position) != null) {
			final String packageName = getPackageAt(position);
			final ImageView ivAppIcon = (ImageView) item.findViewById(R.id.ivAppLauncherIcon),
					ivAddToWhiteList = (ImageView) item.findViewById(R.id.ivAddToWhitelist);

			TextView tvAppName = (TextView) item.findViewById(R.id.tvAppName);

			// A linear scan per row; a package that is not installed gets no icon, label, map
			// entry or click listener, so it stays in the saved whitelist.
			for (PackageInfo pkgInfo : installedPackages) {
				if (pkgInfo.packageName.equals(packageName)) {
					ivAppIcon.setImageDrawable(pkgInfo.applicationInfo.loadIcon(packageManager));
					tvAppName.setText(packageManager.getApplicationLabel(pkgInfo.applicationInfo));


					// A package starts as kept the first time its row is drawn; later draws reuse
					// the toggled value, since rows are inflated anew on each call.
					if(!this.checkedStates.containsKey(packageName))
					this.checkedStates.put(packageName, true);
					if (!checkedStates.get(packageName)) updateToggleIcon(ivAddToWhiteList, false);
					else	updateToggleIcon(ivAddToWhiteList, true);
					ivAddToWhiteList.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Flips the flag: a kept package becomes false and shows the add icon,
							// marking it for removal on save, and a second tap restores it.
							if(WhitelistAdapter.this.checkedStates.get(packageName)) {
								WhitelistAdapter.this.checkedStates.put(packageName, false);
								updateToggleIcon(ivAddToWhiteList, false);

							} else {
								WhitelistAdapter.this.checkedStates.put(packageName, true);
								updateToggleIcon(ivAddToWhiteList, true);
							}
							whitelistChanged = true;
						}
					});
				}
			}
		}

		return item;
	}

	private void updateToggleIcon(ImageView ivIcon, boolean on) {
		// Kept packages show the remove icon and packages marked for removal show the add icon.
		if(on) ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remove));
		else ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add));
	}

	public boolean isWhitelistChanged() {
		return whitelistChanged;
	}

	public boolean hasStableIds() {
		return false;
	}

}
