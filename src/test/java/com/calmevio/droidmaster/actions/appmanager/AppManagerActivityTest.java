/*
 * Robolectric tests for AppManagerActivity. setUp installs three fake packages into the shadow
 * package manager and gives the app itself a real APK file, so four apps are listed. start opens
 * the activity with a colour extra and an optional mode flag, then drains the main looper. The
 * tests then click tabs, rows and buttons and check views, started intents, toasts and the text
 * files written to the data dir. Rows are looked up by package name, because the sort tabs change
 * positions.
 */
package com.calmevio.droidmaster.actions.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.dialogs.CriticalPermissionsDialog;
import com.calmevio.droidmaster.storage.AppLists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

	private static final String ALPHA = "com.example.alpha";
	private static final String BETA = "com.example.beta";
	private static final String SYS = "com.android.sysapp";

	private Application app;
	private AppManagerActivity activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The loader runs at once; its progress and result wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The values differ in opposite directions, so each sort tab gives a definite order. Beta
		// has the larger APK and the later install time, Alpha the later update time, and Sys is
		// the only system app.
		install(ALPHA, "Alpha", false, 1000, 100L, 5000L, "android.permission.READ_CONTACTS", "android.permission.SEND_SMS");
		install(BETA, "Beta", false, 3000, 200L, 4000L, "android.permission.INTERNET");
		install(SYS, "Sys", true, 2000, 300L, 3000L, "android.permission.READ_CONTACTS");
		// The app itself is listed too, and the list reads the size of its APK.
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The app's own package is listed too, so the loader counts four apps and the APK size can
		// be read from a real file.
		self.applicationInfo.publicSourceDir = apk("self", 10);
	}

	/**
	 * Each fake package gets a version of "1." plus its size, one service named after the package,
	 * and a fixed label, so no resources are needed. sourceDir and publicSourceDir both point to a
	 * real file of the given size.
	 */
	private void install(String pkg, String label, boolean system, int size, long installed, long updated, String... permissions) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1." + size;
		info.firstInstallTime = installed;
		info.lastUpdateTime = updated;
		info.requestedPermissions = permissions;
		ServiceInfo service = new ServiceInfo();
		service.name = pkg + ".SyncService";
		service.packageName = pkg;
		info.services = new ServiceInfo[] {service};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk(pkg, size);
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * The file holds size zero bytes, so the size shown for the app is exactly that many bytes.
	 */
	private String apk(String name, int size) throws Exception {
		File f = new File(app.getCacheDir(), name + ".apk");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f.getPath();
	}

	/**
	 * The colour extra comes back as the divider colour. A mode extra is passed as a boolean true
	 * under the given name.
	 */
	private void start(String extra) {
		Intent intent = new Intent(app, AppManagerActivity.class);
		intent.putExtra("com.example.droid.optimizer.color", 0xFF00796B);
		if (extra != null) intent.putExtra(extra, true);
		activity = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().visible().get();
		// Draining the looper delivers the loader's results, so the list is complete by the time
		// start returns.
		idle();
		list = activity.findViewById(R.id.listInstalledApps);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The looper is idled after each click, so work the click posted has run before any assertion.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private AppListAdapter adapter() {
		return (AppListAdapter) list.getExpandableListAdapter();
	}

	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (AppInfo info : adapter().getApps()) labels.add(info.getLabel());
		return labels;
	}

	/**
	 * Throws an AssertionError naming the package when no row shows it.
	 */
	private int position(String pkg) {
		for (int i = 0; i < adapter().getGroupCount(); i++)
			if (adapter().getAppInfo(i).getPackageName().equals(pkg)) return i;
		throw new AssertionError(pkg + " not listed");
	}

	private View row(String pkg) {
		// A null convertView asks the adapter to build a new, freshly bound row on every call.
		return adapter().getGroupView(position(pkg), false, null, list);
	}

	private View details(String pkg) {
		return adapter().getChildView(position(pkg), 0, true, null, list);
	}

	private void select(String pkg) {
		((CheckBox) row(pkg).findViewById(R.id.chkbox)).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private List<String> lines(String file) throws Exception {
		// The files are read from the application's data dir, where the activity writes
		// whitelist.txt and notsuspicious.txt.
		return Files.readAllLines(new File(app.getApplicationInfo().dataDir, file).toPath());
	}

	private int rowColor(View row) {
		return ((ColorDrawable) row.findViewById(R.id.reLa).getBackground()).getColor();
	}

	private void running(String... packages) {
		// Every call replaces the whole running list, so running() with no packages leaves no
		// running apps.
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String pkg : packages) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
			processes.add(process);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	@Test
	public void loadsEveryAppThenFilterAndSortTabsRebuildTheList() {
		start(null);
		// 4 / 4 counts the three fake packages plus the app itself.
		assertEquals("Loading Apps 4 / 4", text(activity.getWindow().getDecorView(), R.id.tvLoadedApps));
		assertEquals(View.GONE, activity.findViewById(R.id.surfaceView).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0xFF00796B, ((ColorDrawable) activity.findViewById(R.id.divider).getBackground()).getColor());

		click(R.id.tab1);
		assertTrue(labels().containsAll(Arrays.asList("Alpha", "Beta", "Sys")));
		View alpha = row(ALPHA);
		assertEquals("Alpha", text(alpha, R.id.tvAppName));
		// The size text is expected to equal formatSize of the 1000-byte APK.
		assertEquals(com.calmevio.droidmaster.utils.MemoryUtils.formatSize(1000), text(alpha, R.id.tvPackageInfos));
		assertNotNull(((android.widget.ImageView) alpha.findViewById(R.id.ivAppLauncherIcon)).getDrawable());

		// tab3 shows only the system app; tab2 shows the non-system apps.
		click(R.id.tab3);
		assertEquals(Collections.singletonList("Sys"), labels());
		click(R.id.tab2);
		assertFalse(labels().contains("Sys"));
		assertTrue(labels().containsAll(Arrays.asList("Alpha", "Beta")));

		click(R.id.sorttab1);
		// Each sort tab puts Alpha and Beta in a definite order because their sizes and dates
		// differ as set in setUp.
		assertTrue(labels().indexOf("Alpha") < labels().indexOf("Beta"));
		click(R.id.sorttab2);
		assertTrue(labels().indexOf("Beta") < labels().indexOf("Alpha"));
		click(R.id.sorttab3);
		assertTrue(labels().indexOf("Beta") < labels().indexOf("Alpha"));
		click(R.id.sorttab4);
		assertTrue(labels().indexOf("Alpha") < labels().indexOf("Beta"));

		click(R.id.tab5);
		// Only the app's own package is listed after clicking tab5.
		assertEquals(1, adapter().getGroupCount());
		assertEquals(app.getPackageName(), adapter().getAppInfo(0).getPackageName());
		click(R.id.tab6);
		assertEquals(0, adapter().getGroupCount());
		// An empty result shows the empty_list text instead of rows.
		assertEquals(app.getString(R.string.empty_list), text(activity.getWindow().getDecorView(), R.id.tvEmptyList));
		click(R.id.tab7);
		assertEquals(Collections.singletonList("Alpha"), labels());

		// Opened again, the app manager keeps the filter in use and marks its tab from the start.
		start(null);
		// Index 3 of the compound drawables is the bottom one; the mark on tab7 is line1.
		assertEquals(app.getResources().getDrawable(R.drawable.line1).getIntrinsicHeight(),
				((TextView) activity.findViewById(R.id.tab7)).getCompoundDrawables()[3].getIntrinsicHeight());
	}

	@Test
	public void returningWhileAppsLoadLeavesTheSharedListToTheLoader() {
		List<Runnable> loader = new ArrayList<Runnable>();
		// The loader is captured but not run, so the list stays unbuilt through the pause and
		// resume.
		ShadowPausedAsyncTask.overrideExecutor(loader::add);
		ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
		controller.pause().resume();
		activity = controller.get();
		list = activity.findViewById(R.id.listInstalledApps);
		// Resuming before the loader finishes sets no adapter.
		assertNull(list.getExpandableListAdapter());
		// Running the captured task and idling delivers the full result, which pause and resume
		// did not disturb.
		loader.get(0).run();
		idle();
		click(R.id.tab1);
		assertTrue(labels().containsAll(Arrays.asList("Alpha", "Beta", "Sys")));
	}

	@Test
	public void detailsShowTheAppAndTheirButtonsAct() throws Exception {
		start(null);
		click(R.id.tab1);
		View details = details(ALPHA);
		// The second child view is bound to Beta. The assertions on Alpha's view then check that
		// binding another row leaves Alpha's view pointing at Alpha.
		details(BETA); // a second open row: Alpha's buttons still act on Alpha
		assertTrue(text(details, R.id.tvPackageName).endsWith(ALPHA));
		// The install and update times are expected as Date.toString of 100 ms and 5000 ms, as set
		// for Alpha.
		assertTrue(text(details, R.id.tvFirstInstallTime).endsWith(new Date(100L).toString()));
		assertTrue(text(details, R.id.tvLastUpdateTime).endsWith(new Date(5000L).toString()));
		assertTrue(text(details, R.id.tvVersionName).endsWith("1.1000"));
		assertTrue(text(details, R.id.tvServices).contains(ALPHA + ".SyncService"));
		details.findViewById(R.id.btnPermissions).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.tvPermissions).getVisibility());
		assertTrue(text(details, R.id.tvPermissions).contains("android.permission.SEND_SMS"));
		// Alpha is not running in this test, so the stop button stays hidden.
		assertEquals(View.GONE, details.findViewById(R.id.btnStopApp).getVisibility());

		details.findViewById(R.id.btnUninstall).performClick();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + ALPHA, uninstall.getDataString());
		details.findViewById(R.id.btnMoreInfos).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		details.findViewById(R.id.btnStartApp).performClick();
		// The fake package cannot be launched, so the launch button only shows the
		// cannot_launch_app toast.
		assertEquals(app.getString(R.string.cannot_launch_app), ShadowToast.getTextOfLatestToast());

		details.findViewById(R.id.tvAddToWhitelist).performClick();
		// The whitelist button toggles: the first click writes Alpha to whitelist.txt, relabels
		// the button and shows the mark on the row, and the second click removes Alpha.
		assertTrue(lines("whitelist.txt").contains(ALPHA));
		assertEquals(app.getString(R.string.remove_from_whitelist), text(details, R.id.tvAddToWhitelist));
		assertEquals(View.VISIBLE, row(ALPHA).findViewById(R.id.ivOnWhitelist).getVisibility());
		details.findViewById(R.id.tvAddToWhitelist).performClick();
		assertFalse(lines("whitelist.txt").contains(ALPHA));
	}

	@Test
	public void permissionSortShowsCriticalPermissionsAndTheWarningDialog() {
		start(null);
		click(R.id.tab1);
		click(R.id.sorttab5);
		View alpha = row(ALPHA);
		// After the permission sort, Alpha's row uses the critical red background.
		assertEquals(app.getResources().getColor(R.color.critical_red_bg), rowColor(alpha));
		View details = details(ALPHA);
		assertEquals(View.VISIBLE, details.findViewById(R.id.reLaCriticalPermissions).getVisibility());
		// Each critical permission name ends with its own line break.
		assertEquals("Read contacts\nSend SMS\n", text(details, R.id.tvPermissionsCritical));

		details.findViewById(R.id.btnWarning).performClick();
		CriticalPermissionsDialog dialog = (CriticalPermissionsDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.tvAppName)).getText().toString());
		String[] explained = app.getResources().getStringArray(R.array.array_critical_permissions_explained);
		// The dialog pairs each permission name with a line of explanation starting with "- ", and
		// leaves a blank line between permissions.
		assertTrue(((TextView) dialog.findViewById(R.id.tvPermissions)).getText().toString()
				.startsWith("Read contacts\n- " + explained[2] + "\n\nSend SMS\n- " + explained[8]));
		// Clicking the dialog's reLaAll view dismisses it.
		dialog.findViewById(R.id.reLaAll).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void runningListStopsAnAppAndDropsItOnceItEnds() throws Exception {
		running(BETA);
		start(null);
		click(R.id.tab4);
		// tab4 shows only running apps, and Beta is the only one running.
		assertEquals(Collections.singletonList("Beta"), labels());
		View details = details(BETA);
		assertEquals(View.VISIBLE, details.findViewById(R.id.btnStopApp).getVisibility());
		details.findViewById(R.id.btnStopApp).performClick();
		assertEquals(app.getString(R.string.killed), ShadowToast.getTextOfLatestToast());
		// A stop from the details view adds one stop for Beta to the stopped-apps list.
		assertEquals(1, AppLists.getCount(AppLists.loadStoppedApps(app), BETA));

		View row = row(BETA);
		list.performItemClick(row, 0, 0);
		assertTrue(list.isGroupExpanded(0));
		// Beta is no longer running, so the next click on its row makes the list drop it.
		running();
		list.performItemClick(row, 0, 0);
		idle();
		assertEquals(0, adapter().getGroupCount());
	}

	@Test
	public void selectedAppsAreUninstalledOrStopped() throws Exception {
		running(ALPHA, BETA);
		start(null);
		click(R.id.tab2);
		select(ALPHA);
		select(BETA);
		assertTrue(activity.findViewById(R.id.btnDeleteAll).isEnabled());
		click(R.id.btnDeleteAll);
		List<String> uninstalled = new ArrayList<String>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			if (Intent.ACTION_DELETE.equals(next.getAction())) uninstalled.add(next.getDataString());
		assertTrue(uninstalled.containsAll(Arrays.asList("package:" + ALPHA, "package:" + BETA)));

		((CheckBox) activity.findViewById(R.id.chkboxCheckAll)).setChecked(true);
		// Checking the check-all box selects every listed row.
		assertEquals(adapter().getGroupCount(), adapter().getSelectedPackages().size());

		click(R.id.tab4);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStopAll).getVisibility());
		select(BETA);
		click(R.id.btnStopAll);
		assertEquals(app.getString(R.string.sent_stop_command), ShadowToast.getTextOfLatestToast());
		// These counts only hold if switching to tab4 cleared the check-all selection, because
		// select toggles Beta's box.
		assertEquals(1, AppLists.getCount(AppLists.loadStoppedApps(app), BETA));
		assertEquals(0, AppLists.getCount(AppLists.loadStoppedApps(app), ALPHA));
		click(R.id.tab2);
		// The stop-all button is visible only on the running tab.
		assertEquals(View.GONE, activity.findViewById(R.id.btnStopAll).getVisibility());
	}

	@Test
	public void whitelistPickerAddsTheSelectedApps() throws Exception {
		// An earlier visit left the app manager on its whitelist filter; the picker hides the tabs.
		start(null);
		click(R.id.tab5);
		start("whitelist");
		// The whitelist mode opens as the picker even though the last visit left the whitelist
		// filter selected.
		assertEquals(app.getString(R.string.whitelist), text(activity.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals(View.GONE, activity.findViewById(R.id.horizontalScrollView).getVisibility());
		assertNotNull(ShadowToast.getLatestToast());
		assertTrue(labels().containsAll(Arrays.asList("Alpha", "Beta")));
		select(BETA);
		click(R.id.btnDeleteAll);
		// The app's own package is kept first, and Beta is added after it.
		assertEquals(Arrays.asList(app.getPackageName(), BETA), lines("whitelist.txt"));
		assertEquals(View.VISIBLE, row(BETA).findViewById(R.id.ivOnWhitelist).getVisibility());
		assertEquals(View.GONE, row(ALPHA).findViewById(R.id.ivOnWhitelist).getVisibility());
	}

	@Test
	public void privacyAdvisorCountsAppsWithCriticalPermissionsUntilMarkedNotSuspicious() throws Exception {
		start("privacy");
		assertEquals(app.getString(R.string.privacy_advisor), text(activity.getWindow().getDecorView(), R.id.tvTitle));
		// The privacy mode leaves out the system app, so Alpha is the one app counted.
		assertFalse(labels().contains("Sys"));
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.tvPermissionCountValue));
		// A count of 1 uses the singular label, and 0 later uses permission_count.
		assertEquals(app.getString(R.string.permission_count_singular), text(activity.getWindow().getDecorView(), R.id.tvPermissionCount));
		assertEquals(app.getResources().getColor(R.color.critical_red_bg), rowColor(row(ALPHA)));
		click(R.id.tab1);
		// The red marking stays on Alpha after switching to tab1.
		assertEquals(app.getResources().getColor(R.color.critical_red_bg), rowColor(row(ALPHA)));

		select(ALPHA);
		click(R.id.btnNotSuspiciousApp);
		// Marking Alpha as not suspicious writes it to notsuspicious.txt, drops the count to 0 and
		// restores the normal row colour.
		assertEquals(Collections.singletonList(ALPHA), lines("notsuspicious.txt"));
		assertEquals("0", text(activity.getWindow().getDecorView(), R.id.tvPermissionCountValue));
		assertEquals(app.getString(R.string.permission_count), text(activity.getWindow().getDecorView(), R.id.tvPermissionCount));
		assertEquals(app.getResources().getColor(R.color.dialog_text_light), rowColor(row(ALPHA)));
	}
}
