/*
 * Runs the junk finder screen over a temporary folder set as external storage, with one installed
 * package. It checks the scan's four groups, ticking and deleting files, and the long-press file
 * dialog. setUp creates files of known sizes, so each test can trace which group a file lands in
 * and what the checked-size label reads. startScreen waits for the scan and expands every group.
 * The row helpers lay out the list and search it by the text of a row's name view, the nested app
 * junk list included, and rows are looked up again after every change because the list redraws
 * them.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.MemoryUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JunkFinderActivityTest {
	/**
	 * 4 MiB, 4,194,304 bytes, the size of the files the scan puts in the big files group.
	 */
	private static final long BIG = 4L * 1024 * 1024;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File root;
	private JunkFinderActivity activity;
	private ExpandableListView list;
	private JunkFinderAdapter adapter;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = tmp.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// expandedGroups is static, so it is cleared to keep expansion state from an earlier test
		// out of this one.
		JunkFinderActivity.expandedGroups = "";
		// Installs com.example.game labelled Fancy Game; files under a folder of that name are
		// grouped under the label.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = "com.example.game";
		game.applicationInfo.nonLocalizedLabel = "Fancy Game";
		shadowOf(app.getPackageManager()).installPackage(game);
		// Movies/big.bin goes to big files, the cache and web files to more junk, Download/old.apk
		// to old APKs and the game's cache to app junk; note.txt is too small to list, and the
		// DCIM and Android/data files are skipped.
		file("Movies/big.bin", BIG);
		file("cache/a.dat", 1000);
		file("cache/b.log", 2000);
		file("web/cache.dat", 3000);
		file("Download/old.apk", 5000);
		file("com.example.game/cache/level.dat", 6000);
		file("Documents/note.txt", 100);
		file("DCIM/photo.bin", BIG);
		file("Android/data/com.example.game/cache/x.dat", 100);
	}

	private File file(String path, long size) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		RandomAccessFile out = new RandomAccessFile(f, "rw");
		// setLength gives the file an exact size without writing data, so sizes can be summed
		// against the checked-size label.
		out.setLength(size);
		out.close();
		return f;
	}

	/** Starts the screen and idles the main looper until the scan has reported its result. */
	private void startScreen() throws Exception {
		// The colour extra is passed so the first test can check it reaches the status bar.
		Intent intent = new Intent(app, JunkFinderActivity.class).putExtra("com.example.droid.optimizer.color", 0xFFF26024);
		activity = Robolectric.buildActivity(JunkFinderActivity.class, intent).setup().visible().get();
		list = (ExpandableListView) activity.findViewById(R.id.elvJunk);
		// The scan's result reaches the list through the main looper, so the loop sleeps briefly
		// and idles it until an adapter appears, giving up after 30 seconds so the assert reports
		// a scan that never ends.
		long deadline = System.currentTimeMillis() + 30000;
		while (list.getExpandableListAdapter() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		adapter = (JunkFinderAdapter) list.getExpandableListAdapter();
		assertNotNull("the scan did not finish", adapter);
		// Expanding every group makes the file rows part of the list before any lookup.
		for (int i = 0; i < adapter.getGroupCount(); i++)
			list.expandGroup(i);
	}

	private void layout() {
		shadowOf(Looper.getMainLooper()).idle();
		// Measures and lays out the list at 720 by 6000 pixels, tall enough for every expanded row
		// to get a child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 6000);
	}

	/** The row on screen named name (group or file row, also inside the app junk list), or null. */
	private View findRow(String name) {
		layout();
		return find(list, name);
	}

	/**
	 * Depth-first search: a nested ExpandableListView, the app junk list, has every group expanded
	 * and is laid out at most 3000 tall before its children are searched, and if it holds no match
	 * the loop moves on instead of treating it as a row; any other child matches when its file or
	 * group name view shows exactly name.
	 */
	private static View find(ViewGroup group, String name) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ExpandableListView) {
				ExpandableListView inner = (ExpandableListView) child;
				for (int g = 0; g < inner.getExpandableListAdapter().getGroupCount(); g++)
					if (!inner.isGroupExpanded(g)) {
						inner.expandGroup(g);
						inner.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
								View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
						inner.layout(0, 0, 720, inner.getMeasuredHeight());
					}
				View found = find(inner, name);
				if (found != null)
					return found;
				continue;
			}
			for (int id : new int[] { R.id.tvFileName, R.id.tvGroupName }) {
				TextView text = (TextView) child.findViewById(id);
				if (text != null && name.contentEquals(text.getText()))
					return child;
			}
		}
		return null;
	}

	private CheckBox box(String name) {
		View row = findRow(name);
		assertNotNull(name, row);
		CheckBox box = (CheckBox) row.findViewById(R.id.chkboxFile);
		// File rows carry chkboxFile and group rows chkboxGroup, so the file box is tried first.
		return box != null ? box : (CheckBox) row.findViewById(R.id.chkboxGroup);
	}

	private String checkedText(long bytes) {
		// Builds the text the label should show: the checked_files string, a colon and space, then
		// MemoryUtils.formatSize of the byte total.
		return app.getString(R.string.checked_files) + ": " + MemoryUtils.formatSize(bytes);
	}

	private String checkedSize() {
		layout();
		TextView view = (TextView) activity.findViewById(R.id.tvCheckedSize);
		// A label that is not visible counts as "", so "" means nothing is ticked.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static List<String> names(List<? extends JunkItem> items) {
		List<String> names = new ArrayList<String>();
		for (JunkItem item : items)
			names.add(item.getName());
		// Sorted so the comparison does not depend on the order the scan found the files.
		Collections.sort(names);
		return names;
	}

	private JunkGroup group(int position) {
		return (JunkGroup) adapter.getGroup(position);
	}

	private FileActionDialog longPress(String name) {
		View row = findRow(name);
		assertNotNull(name, row);
		row.performLongClick();
		// The cast fails the test if the latest dialog is not a FileActionDialog.
		FileActionDialog dialog = (FileActionDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void scanShowsTheFourGroupsAndLeavesOutExcludedFolders() throws Exception {
		startScreen();

		assertEquals(0xFFF26024, activity.getWindow().getStatusBarColor());
		assertEquals(4, adapter.getGroupCount());
		assertEquals(app.getString(R.string.junk_app_junk), group(0).getName());
		assertEquals(1, group(0).getSubGroups().size());
		assertEquals("Fancy Game", group(0).getSubGroups().get(0).getName());
		// The app's files show the icon that the screen loaded for the installed package.
		assertNotNull(JunkFinderActivity.packageIcons.get("com.example.game"));
		assertSame(JunkFinderActivity.packageIcons.get("com.example.game"),
				group(0).getSubGroups().get(0).getIcon());
		assertEquals(List.of("level.dat"), names(group(0).getSubGroups().get(0).getFiles()));
		assertEquals(app.getString(R.string.junk_more_junk), group(1).getName());
		assertEquals(List.of("a.dat", "b.log", "cache.dat"), names(group(1).getFiles()));
		assertEquals(app.getString(R.string.junk_old_apks), group(2).getName());
		assertEquals(List.of("old.apk"), names(group(2).getFiles()));
		assertEquals(app.getString(R.string.junk_big_files), group(3).getName());
		assertEquals(List.of("big.bin"), names(group(3).getFiles()));

		// Rows on screen, the nested app junk list included; DCIM and Android/data are not scanned.
		assertNotNull(findRow("Fancy Game"));
		assertNotNull(findRow("level.dat"));
		assertNotNull(findRow("big.bin"));
		assertNull(findRow("photo.bin"));
		assertNull(findRow("x.dat"));
		// 7 matches the files outside DCIM and Android/data, and 6 those the scan lists as junk,
		// all but note.txt.
		assertEquals(app.getString(R.string.junk_scan_progress, 7, 6),
				((TextView) activity.findViewById(R.id.tvScanProgress)).getText().toString());
	}

	@Test
	public void tickedFilesAreDeletedAndCountedAsJunk() throws Exception {
		long before = new StatsStore(app).getJunkDeletedMb();
		startScreen();
		assertEquals("", checkedSize());

		// Ticking a group ticks all its files, so the label shows BIG.
		box(app.getString(R.string.junk_big_files)).performClick();
		assertEquals(checkedText(BIG), checkedSize());
		box("old.apk").performClick();
		// Ticking the only file of a group ticks the group as well.
		assertTrue(box(app.getString(R.string.junk_old_apks)).isChecked());
		box(app.getString(R.string.junk_app_junk)).performClick();
		assertTrue(box("Fancy Game").isChecked());
		// 4,194,304 + 5,000 + 6,000 = 4,205,304 bytes from the big files, the old APK and the
		// game's sub-group.
		assertEquals(checkedText(BIG + 5000 + 6000), checkedSize());

		activity.findViewById(R.id.btnDeleteJunk).performClick();

		assertFalse(new File(root, "Movies/big.bin").exists());
		assertFalse(new File(root, "Download/old.apk").exists());
		assertFalse(new File(root, "com.example.game/cache/level.dat").exists());
		for (String kept : new String[] { "cache/a.dat", "cache/b.log", "web/cache.dat",
				"Documents/note.txt", "DCIM/photo.bin" })
			assertTrue(kept, new File(root, kept).exists());
		// The adapter is read again in case the delete set a new one.
		adapter = (JunkFinderAdapter) list.getExpandableListAdapter();
		// The game's sub-group goes once its only file is deleted, while the unticked more junk
		// group keeps its 3 files.
		assertEquals(0, group(0).getSubGroups().size());
		assertEquals(3, group(1).getFiles().size());
		assertEquals(0, group(2).getFiles().size());
		assertEquals(0, group(3).getFiles().size());
		assertNull(findRow("big.bin"));
		assertEquals("", checkedSize());
		// 4,205,304 bytes is about 4.01 MiB, which adds 4 to the count.
		assertEquals(before + 4, new StatsStore(app).getJunkDeletedMb());
	}

	@Test
	public void untickingAFileUnticksItsTickedSubGroup() throws Exception {
		startScreen();
		box("Fancy Game").performClick();
		assertTrue(box("level.dat").isChecked());
		assertEquals(checkedText(6000), checkedSize());

		// Unticking a file of a fully ticked sub-group unticks the sub-group too and takes it out
		// of getSelectedItems, leaving nothing checked.
		box("level.dat").performClick();

		assertFalse(box("Fancy Game").isChecked());
		assertFalse(adapter.getSelectedItems().contains(group(0).getSubGroups().get(0)));
		assertEquals("", checkedSize());
	}

	@Test
	public void aTickedSubGroupKnowsItsFilesAndDropsTheDeletedOnes() throws Exception {
		// Two BIG files in the game's cache also appear in the big files group, and s.dat is
		// small, so after deleting the two only level.dat and s.dat remain under the game.
		file("com.example.game/cache/h1.bin", BIG);
		file("com.example.game/cache/h2.bin", BIG);
		file("com.example.game/cache/s.dat", 10);
		startScreen();
		// Ticking a file again after unticking it completes the ticked sub-group again.
		box("Fancy Game").performClick();
		box("level.dat").performClick();
		assertFalse(box("Fancy Game").isChecked());
		box("level.dat").performClick();
		assertTrue(box("Fancy Game").isChecked());

		// The big cache files are deleted from the big files group; the app's list then drops them.
		list.collapseGroup(0);
		longPress("h1.bin").getDeleteButton().performClick();
		longPress("h2.bin").getDeleteButton().performClick();
		list.expandGroup(0);
		assertNotNull(findRow("level.dat"));
		assertNull(findRow("h1.bin"));
		assertEquals(List.of("level.dat", "s.dat"), names(group(0).getSubGroups().get(0).getFiles()));
	}

	@Test
	public void dialogDeletesTheFile() throws Exception {
		startScreen();
		FileActionDialog dialog = longPress("old.apk");
		File apk = new File(root, "Download/old.apk");
		// Moving the file away makes the first delete fail, showing the cant_delete toast while
		// the dialog stays open and the group keeps the file; moving it back lets the second click
		// delete it.
		File away = new File(root, "away.bin");
		assertTrue(apk.renameTo(away));
		dialog.getDeleteButton().performClick();
		assertEquals(app.getString(R.string.cant_delete), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(1, group(2).getFiles().size());
		assertTrue(away.renameTo(apk));

		dialog.getDeleteButton().performClick();

		assertFalse(dialog.isShowing());
		assertFalse(new File(root, "Download/old.apk").exists());
		assertEquals(0, group(2).getFiles().size());
		assertNull(findRow("old.apk"));
		assertNotNull(findRow("big.bin"));
	}

	@Test
	public void dialogSelectsTheFilesOfTheSameFolder() throws Exception {
		startScreen();
		// a.dat and b.log share cache/ while cache.dat sits in web/, so 1,000 + 2,000 = 3,000
		// bytes are ticked.
		longPress("a.dat").getSameFolderButton().performClick();

		assertTrue(box("a.dat").isChecked());
		assertTrue(box("b.log").isChecked());
		assertFalse(box("cache.dat").isChecked());
		assertEquals(checkedText(3000), checkedSize());
	}

	@Test
	public void dialogSelectsTheFilesWithTheSameExtension() throws Exception {
		file("cache/0", 10);
		file("cache/10", 20);
		startScreen();
		// a.dat and cache.dat give 1,000 + 3,000 = 4,000 bytes; level.dat also ends in .dat but is
		// in the app junk group, and the total shows it stays unticked.
		longPress("cache.dat").getSameExtensionButton().performClick();

		assertTrue(box("a.dat").isChecked());
		assertTrue(box("cache.dat").isChecked());
		assertFalse(box("b.log").isChecked());
		assertEquals(checkedText(4000), checkedSize());

		// A name shorter than four characters and without a dot.
		longPress("0").getSameExtensionButton().performClick();
		assertTrue(box("0").isChecked());
		// Only the pressed file is ticked; "10", which has no dot either, stays unticked.
		assertFalse(box("10").isChecked());
	}

	@Test
	public void dialogOpensTheFileOrSaysItCannot() throws Exception {
		// The shadow MimeTypeMap is given the apk mapping so the view intent carries a type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk",
				"application/vnd.android.package-archive");
		file("Download/backup.2024.apk", 10);
		startScreen();
		FileActionDialog dialog = longPress("old.apk");
		dialog.getOpenButton().performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(new File(root, "Download/old.apk")), started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// The dialog closes once the viewer is started.
		assertFalse(dialog.isShowing());
		// The type comes from the last extension.
		longPress("backup.2024.apk").getOpenButton().performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

		// checkActivities(true) makes startActivity throw for an intent no activity handles, so
		// the open fails, the cannot_open_file toast appears and the dialog stays open.
		shadowOf(app).checkActivities(true);
		dialog = longPress("old.apk");
		dialog.getOpenButton().performClick();

		assertEquals(app.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}
}
