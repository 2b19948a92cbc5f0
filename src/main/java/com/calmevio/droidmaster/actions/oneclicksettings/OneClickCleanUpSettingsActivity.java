/*
 * Settings screen for one-click clean up with three option checkboxes and a list of whitelisted
 * package names. Each onResume reloads the stored settings and whitelist, then rebuilds every view
 * and the adapter, so returning from the app picker shows the updated list. Each onPause compares
 * the checkboxes with the stored values and writes them only if one differs. It then rewrites the
 * whitelist when the adapter reports that a toggle happened.
 */
package com.calmevio.droidmaster.actions.oneclicksettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.github.clans.fab.FloatingActionButton;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class OneClickCleanUpSettingsActivity extends Activity {
	private CheckBox cbCleanCache, cbEndApps, cbUseWhitelist;
	private Context context;
	private FloatingActionButton fabAddApps;
	private Button btnAddMoreApps;
	private ListView whitelistView;
	private SettingsStore settings;
	private ArrayList<String> whitelist;

	/**
	 * Needs settings, whitelist and context set first, as onResume does before calling it.
	 */
	private void setupViews() {
		fabAddApps = (FloatingActionButton) findViewById(R.id.fabb);
		fabAddApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent showApps = new Intent(context, AppManagerActivity.class);
				// Passes on the color extra this screen was started with, or 0x000000 if it has
				// none, and sets the whitelist extra to true.
				showApps.putExtra("com.example.droid.optimizer.color", getIntent().getIntExtra("com.example.droid.optimizer.color", 0x000000));
				showApps.putExtra("whitelist", true);
				context.startActivity(showApps);
				ViewUtils.updateTitleView(context, findViewById(R.id.tvTitle), false);
			}
		});

		cbCleanCache = (CheckBox) findViewById(R.id.cbCleanCache);
		cbEndApps = (CheckBox) findViewById(R.id.cbEndApps);
		cbUseWhitelist = (CheckBox) findViewById(R.id.cbUseWhitelist);
		whitelistView = (ListView) findViewById(R.id.lvWhitelist);
		btnAddMoreApps = (Button) findViewById(R.id.btnAddMoreApps);

		cbCleanCache.setChecked(settings.isOneClickCleanCacheChecked());
		cbEndApps.setChecked(settings.isOneClickEndAppsChecked());
		cbUseWhitelist.setChecked(settings.isUseWhitelistChecked());

		btnAddMoreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same launch as the floating button above.
				Intent showApps = new Intent(context, AppManagerActivity.class);
				showApps.putExtra("com.example.droid.optimizer.color", getIntent().getIntExtra("com.example.droid.optimizer.color", 0x000000));
				showApps.putExtra("whitelist", true);
				context.startActivity(showApps);
				ViewUtils.updateTitleView(context, findViewById(R.id.tvTitle), false);
			}
		});
		whitelistView.setAdapter(new WhitelistAdapter(context, whitelist));
		// The empty-list notice shows only when the adapter has no rows, which is also the case
		// when the stored whitelist was null.
		if (whitelistView.getAdapter().getCount() < 1)
			findViewById(R.id.tvEmptyList).setVisibility(View.VISIBLE);
		else findViewById(R.id.tvEmptyList).setVisibility(View.GONE);
		ViewUtils.setupTitleBar(this, findViewById(R.id.reLaTitle), this);

	}


	private void saveSettings() {
		// All three options are written together, and only when at least one checkbox differs from
		// the loaded value, so an unchanged screen causes no save.
		if (cbCleanCache.isChecked() != settings.isOneClickCleanCacheChecked() ||
				(cbEndApps.isChecked() != settings.isOneClickEndAppsChecked()) ||
				(cbUseWhitelist.isChecked() != settings.isUseWhitelistChecked())) {
			settings.setOneClickCleanCacheChecked(cbCleanCache.isChecked());
			settings.setOneClickEndAppsChecked(cbEndApps.isChecked());
			settings.setUseWhitelistChecked(cbUseWhitelist.isChecked());
			settings.saveSettings(context);
		}
		// Drops only packages marked false. A package with no map entry, one never shown in a row,
		// is kept. For example, whitelist [a, b, c] with map {a: true, b: false} is saved as
		// [a, c].
		if(((WhitelistAdapter) whitelistView.getAdapter()).isWhitelistChanged()) {
			HashMap<String, Boolean> checkedMap = ((WhitelistAdapter) whitelistView.getAdapter()).getCheckedStates();
			ArrayList<String> newWhitelist = new ArrayList<String>();
			for (String packageName : whitelist) {
				// The null check comes first because unboxing a missing map entry would throw.
				if(checkedMap.get(packageName) == null || checkedMap.get(packageName)) {
					Log.d("PO (OCCUSA)", "!= null " + packageName);
					newWhitelist.add(packageName); }
			}
			SettingsStore.writeWhitelist(newWhitelist, context);

		}

}


	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.one_click_clean_up_settings);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onPause() {
		// Saving before super.onPause keeps the changes both when the user opens the app picker
		// and when the screen is closed.
		saveSettings();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// A fresh store is loaded on every resume so the checkboxes show the values stored most
		// recently.
		settings = new SettingsStore();
		settings.loadSettings(this);
		// Must be set before readWhitelist and setupViews, which both use it.
		context = this;
		whitelist = SettingsStore.readWhitelist(context);
		setupViews();
	}
}
