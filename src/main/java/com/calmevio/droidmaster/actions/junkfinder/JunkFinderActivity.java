/*
 * Scans the primary external storage on a worker thread through JunkScanner and shows the running
 * counts in the progress text. When the scan ends, the found items are split into app cache
 * groups, the ownerless cache files, a category list and a size-selected list, all for a new
 * JunkFinderAdapter. Only the UI thread assigns items, and showGroups and deleteSelected read it
 * there. Deleting removes each ticked file from disk, marks its item deleted, adds the freed
 * megabytes to StatsStore and rebuilds the adapter from the same items list.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.StatsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * The junk finder screen: scans the external storage for junk files, shows
 * them in four groups and deletes the ticked ones.
 */
public class JunkFinderActivity extends Activity {

	/***
	 * Hears about each file the scan looks at, on the scanning thread.
	 */
	public interface ScanListener {
		void onProgress(ScanProgress progress);
	}

	public static String expandedGroups = ""; // indices of the expanded groups
	/**
	 * Filled on the scan thread and handed to the adapter. It is static, so icons from earlier
	 * scans stay and are overwritten by package name.
	 */
	public static HashMap<String, Drawable> packageIcons = new HashMap<String, Drawable>();

	private ExpandableListView listView;
	private TextView progressView;
	private TextView checkedSizeView;
	private JunkFinderAdapter adapter;
	/**
	 * Null until the scan result reaches the UI thread. The delete button is enabled only in
	 * showGroups, after this is set.
	 */
	private ArrayList<JunkItem> items; // all files found by the scan

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// KITKAT_WATCH is API 20, so this covers API 21 and later. The status bar takes the colour
		// in the intent, or the default colour when the intent has none.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getIntent().getIntExtra("com.example.droid.optimizer.color", 0xFF2196F3));
		}
		setContentView(R.layout.junk_finder);
		listView = (ExpandableListView) findViewById(R.id.elvJunk);
		progressView = (TextView) findViewById(R.id.tvScanProgress);
		checkedSizeView = (TextView) findViewById(R.id.tvCheckedSize);
		findViewById(R.id.btnDeleteJunk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		});
		startScan();
	}

	/***
	 * Loads the package icons and scans the external storage on a background
	 * thread, then shows the groups.
	 */
	private void startScan() {
		// Read once on the UI thread, then used by the worker both for the icons and for the scan.
		final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (PackageInfo info : packages) {
					// One icon per installed package is loaded on this thread before the scan
					// begins.
					packageIcons.put(info.packageName, info.applicationInfo.loadIcon(getPackageManager()));
				}
				ArrayList<String> folders = new ArrayList<String>();
				folders.add(Environment.getExternalStorageDirectory().getPath());
				final ArrayList<JunkItem> found = JunkScanner.scanFolders(JunkFinderActivity.this,
						packages, folders, new ScanListener() {
							@Override
							public void onProgress(ScanProgress progress) {
								// The counts are copied here on the scan thread, so the posted
								// Runnable shows the values of this call rather than reading
								// progress later.
								final int scanned = progress.scanned;
								final int matched = progress.matched;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressView.setText(getString(R.string.junk_scan_progress, scanned, matched));
									}
								});
							}
						});
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Assigned on the UI thread, where showGroups and deleteSelected also run,
						// so no locking is needed.
						items = found;
						showGroups();
					}
				});
			}
		}).start();
	}

	/***
	 * Sorts the files that are not deleted into the four groups and shows them.
	 */
	private void showGroups() {
		ArrayList<JunkGroup> apps = new ArrayList<JunkGroup>();
		ArrayList<JunkItem> moreJunk = new ArrayList<JunkItem>();
		// Cache files without an owning app come back in the group "More".
		for (JunkGroup group : JunkScanner.groupCacheFiles(this, 0, items)) {
			if (group.getName().equals("More")) {
				moreJunk = group.getFiles();
			} else {
				apps.add(group);
			}
		}
		ArrayList<JunkItem> bigFiles = JunkScanner.selectLargeFiles(this, items, 3145728, false, false, false);
		// A fresh adapter is built on every call, including after each delete.
		adapter = new JunkFinderAdapter(this, listView, packageIcons, checkedSizeView);
		adapter.populateGroups(apps, moreJunk, JunkScanner.filterByCategory(2, items), bigFiles);
		listView.setAdapter(adapter);
		checkedSizeView.setVisibility(View.GONE);
		findViewById(R.id.btnDeleteJunk).setEnabled(true);
	}

	/***
	 * Deletes every ticked file, adds the deleted megabytes to the junk
	 * statistic and shows the groups again.
	 */
	private void deleteSelected() {
		long deletedBytes = 0;
		for (Object selected : adapter.getSelectedItems()) {
			JunkItem item = (JunkItem) selected;
			// The tick is cleared before the delete attempt, so a file that fails to delete is
			// also left unticked.
			item.setSelected(false);
			// Groups have no path; their ticked files are in the list themselves.
			if (item.getPath() != null) {
				File file = new File(item.getPath());
				// The length is read before delete because File.length returns 0 once the file is
				// gone.
				long length = file.length();
				if (file.delete()) {
					item.setDeleted(true);
					deletedBytes += length;
				}
			}
		}
		StatsStore stats = new StatsStore(this);
		// Integer division drops each run's remainder. Freeing 1.5 MiB adds 1 to the stored total,
		// and anything under 1 MiB adds 0.
		stats.setJunkDeletedMb(stats.getJunkDeletedMb() + deletedBytes / (1024 * 1024));
		stats.save(true);
		showGroups();
	}
}
