package com.calmevio.droidmaster.actions.junkfinder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.calmevio.droidmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its scan state in static fields: scanFolders sets scanProgress and progressListener before
 * collectFiles reads them, so collectFiles must only run inside scanFolders.
 */
public class JunkScanner {
	private static long sizeThreshold = 512L * 1024L;
	private static JunkFinderActivity.ScanListener progressListener;
	private static ScanProgress scanProgress;
	private static String[] audioExtensions = { "mp3", "wav", "wma", "ogg",
			"au", "ra" };
	private static String[] imageExtensions = { "png", "jpg", "tif", "bmp",
			"raw" };
	private static String[] videoExtensions = { "wmv", "mpg", "mp4", "avi",
			"mov", "flv", "swf", "rm", "3gp", "mts" };
	private static int scanMode = 0;
	private static String[] excludedFolders = { ".android_secure", ".data",
			"DCIM", "Android/data" };

	/***
	 * Turns all files found with the different scan choices into JunkItems,
	 * set's their path, size, name and icon.
	 */
	private static ArrayList<JunkItem> buildJunkItems(Context context,
			ArrayList<File> allItems, List<PackageInfo> packages) {
		// One JunkItem per file, in the order of allItems; the size is read from disk here and not
		// refreshed later.
		ArrayList<JunkItem> itemList = new ArrayList<JunkItem>();
		Iterator<File> iterator = allItems.iterator();
		while (iterator.hasNext()) {
			JunkItem junkItem;
			File file = iterator.next();
			(junkItem = new JunkItem()).setName(file.getName());
			junkItem.setPath(file.getAbsolutePath());
			junkItem.setSize(file.length());
			junkItem.setIcon(getFileIcon(context, file.getPath(), junkItem,
					packages));
			itemList.add(junkItem);
		}
		return itemList;
	}

	/***
	 * Filters the found files by mode: cache and tmp files for mode 0, APK
	 * files for mode 2. Deleted files are skipped.
	 */
	public static ArrayList<JunkItem> filterByCategory(int mode,
			ArrayList<JunkItem> items) {
		ArrayList<JunkItem> filteredArrayList = new ArrayList<JunkItem>();
		Iterator<JunkItem> iterator = items.iterator();
		switch (mode) {
		case 0:
			while (iterator.hasNext()) {
				JunkItem file;
				if ((file = iterator.next())
						.isDeleted()) {
					continue;
				}
				if (file.getPath().contains("cache")
						|| file.getName().contains("cache")) {

					filteredArrayList.add(file);
					file.setCategory(0);
					continue;
				}
				// The length check keeps substring(length - 3) in range, e.g. "a.tmp" (5) gives
				// substring(2, 5) = "tmp"; a name ending in "tmp" without a dot also matches.
				if (file.getName().length() > 2
						&& file.getName()
								.substring(file.getName().length() - 3,
										file.getName().length()).equals("tmp")) {
					filteredArrayList.add(file);
					file.setCategory(0);
				}
			}
			break;

		case 2:
			Iterator<JunkItem> iterator2 = items.iterator();
			while (iterator2.hasNext()) {
				JunkItem file;
				if ((file = iterator2.next())
						.isDeleted()) {
					continue;
				}
				if (file.getName().length() > 2
						&& file.getName().endsWith(".apk")) {
					filteredArrayList.add(file);
					file.setCategory(2);
				}
			}
			break;

		// Modes 1, 3 and any other value give an empty list; large files come from
		// selectLargeFiles instead.
		case 3:
		case 1:
		default:
			return filteredArrayList;
		}
		return filteredArrayList;
	}

	/***
	 * Selects files larger than min_size, leaving out audio, image or video
	 * files when the matching flag is set. Returns the JunkItems.
	 */
	public static ArrayList<JunkItem> selectLargeFiles(Activity activity,
			ArrayList<JunkItem> junkItems, int min_size, boolean skipAudio,
			boolean skipImages, boolean skipVideo) {
		ArrayList<JunkItem> list = new ArrayList<JunkItem>();
		for (Iterator<JunkItem> iterator = junkItems.iterator(); iterator
				.hasNext();) {
			JunkItem file;
			if ((file = iterator.next()).isDeleted()) {
				continue;
			}
			// Strictly larger than min_size, so a file of exactly min_size bytes is left out. Each
			// flag drops one type: skipAudio audio, skipImages images, skipVideo video.
			boolean keep = file.getSize() > min_size;
			if (keep && skipAudio
					&& JunkScanner.isAudioFile(file.getName())) {
				keep = false;
			}
			if (keep && skipImages
					&& JunkScanner.isImageFile(file.getName())) {
				keep = false;
			}
			if (keep && skipVideo
					&& JunkScanner.isVideoFile(file.getName())) {
				keep = false;
			}
			if (keep) {
				list.add(file);
				file.setCategory(3);
			}
		}
		return list;
	}

	/***
	 * Distributes the cache files and puts them in the corresponding groups,
	 * which then will be returned as ArrayList of JunkGroups.
	 */
	public static ArrayList<JunkGroup> groupCacheFiles(Context context,
			int mode, ArrayList<JunkItem> items) {
		ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();
		ArrayList<JunkItem> leftOverTmps = new ArrayList<JunkItem>();
		// Any mode other than 0 returns an empty list.
		if (mode == 0) {

			Iterator<JunkItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				JunkItem file;
				// wasFound starts as the deleted flag, so a deleted item takes the else branch and
				// is skipped there.
				boolean wasFound = (file = iterator
						.next()).isDeleted();
				if (!wasFound
						&& (file.getPath().contains("cache") || file.getName()
								.contains("cache"))) {
					if (file.getAppLabel() != null) {
						// Group names are unique because a group is only created when no name
						// matched; it takes the icon of its first file.
						for (JunkGroup group : groups) {
							if (group.getName().equals(file.getAppLabel())) {
								group.getFiles().add(file);
								wasFound = true;
							}
						}
						if (!wasFound) {
							groups.add(new JunkGroup(file.getAppLabel(),
									new ArrayList<JunkItem>(), file.getIcon()));
							groups.get(groups.size() - 1).getFiles().add(file);
							wasFound = true;
						}
					}
				} else {
					if (!wasFound
							&& file.getName().length() > 2
							&& file.getName()
									.substring(file.getName().length() - 3,
											file.getName().length())
									.equals("tmp")) {
						leftOverTmps.add(file);
						file.setCategory(0);
						continue;
					}
					continue;
				}

				// Cache files without an app label share one "More" group, created on first need.
				if (!wasFound) {
					for (JunkGroup group : groups) {
						if (group.getName().equals("More")) {
							group.getFiles().add(file);
							wasFound = true;
						}
					}
					if (!wasFound) {
						groups.add(new JunkGroup("More",
								new ArrayList<JunkItem>(), context
										.getResources().getDrawable(
												R.drawable.ic_help)));
						groups.get(groups.size() - 1).getFiles().add(file);
					}
				}
				file.setCategory(0);
			}
		}
		return groups;
	}

	/***
	 * Scans the given folders and turns the candidate files into JunkItems.
	 */
	public static ArrayList<JunkItem> scanFolders(Context context,
			List<PackageInfo> packages, ArrayList<String> filePaths,
			JunkFinderActivity.ScanListener listener) {

		// listFiles() gives null for a path that is not a readable directory; collectFiles skips
		// null arrays.
		ArrayList<File[]> lists = new ArrayList<File[]>();
		scanProgress = new ScanProgress();
		scanProgress.state = 0;
		progressListener = listener;
		String checkedDirsString = "";
		Iterator<String> iterator = filePaths.iterator();
		while (iterator.hasNext()) {
			String path = iterator.next();
			checkedDirsString += path + ", ";
			lists.add(new File(path).listFiles());

		}
		ArrayList<File> allItems = new ArrayList<File>();
		Iterator<File[]> iterator2 = lists.iterator();
		while (iterator2.hasNext()) {
			collectFiles(iterator2.next(), allItems);
		}
		// State 0 marks collecting, state 1 marks it done; the listener must not be null, as it is
		// called without a check.
		scanProgress.state = 1;
		progressListener.onProgress(scanProgress);
		return buildJunkItems(context, allItems, packages);
	}

	/***
	 * Recursive loop through all folders to find files and adding them to the
	 * global list.
	 */
	private static ArrayList<File> collectFiles(File[] files,
			ArrayList<File> newFilelist) {
		// Also guards the listFiles() result of each subdirectory.
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory()) {
					if (!isExcludedFolder(files[i]))
						collectFiles(files[i].listFiles(), newFilelist);
				} else {

					// scanned counts every regular file, matched only candidates; the listener
					// hears about each file.
					scanProgress.scanned++;
					if (isCandidateFile(files[i])) {

						newFilelist.add(files[i]);
						scanProgress.matched++;
					}

					progressListener.onProgress(scanProgress);
				}
		}
		return newFilelist;
	}

	/***
	 * Returns true if the folder is one of the excluded folders.
	 */
	private static boolean isExcludedFolder(File folder) {
		for (String excluded : excludedFolders) {
			if (folder.getPath().endsWith(File.separator + excluded))
				return true;
		}
		return false;
	}

	/***
	 * Checks by the extension whether the file is audio or not.
	 */
	protected static boolean isAudioFile(String filePath) {
		boolean isMusic = false;
		for (String extension : audioExtensions) {
			// Case-insensitive suffix test without the dot, so any name ending in "ra" or "au"
			// counts as audio.
			if (filePath.toLowerCase().endsWith(extension)) {
				isMusic = true;
				break;
			}
		}
		return isMusic;
	}

	/***
	 * Returns true if the file is 3MB+, if it is cache or if it is an APK
	 */
	private static boolean isCandidateFile(File file) {
		String filePath = file.toString();
		// 3145728 = 3 * 1024 * 1024, a 3 MiB bound, strictly greater. The "cache" and ".apk" tests
		// are case-sensitive and the first one looks at the whole path.
		if (file.length() > 3145728L)
			return true;
		if (filePath.contains("cache")) {
			return true;
		}
		if (filePath.endsWith(".apk"))
			return true;
		return false;
	}

	/***
	 * Checks by the extension whether the file is an image or not.
	 */
	protected static boolean isImageFile(String filePath) {
		boolean isImage = false;
		for (String extension : imageExtensions) {
			if (filePath.toLowerCase().endsWith(extension)) {
				isImage = true;
				break;
			}
		}
		return isImage;
	}

	/***
	 * Checks by the extension whether the file is video or not.
	 */
	protected static boolean isVideoFile(String filePath) {
		boolean isVideo = false;
		for (String extension : videoExtensions) {
			if (filePath.toLowerCase().endsWith(extension)) {
				isVideo = true;
				break;
			}
		}
		return isVideo;
	}

	/***
	 * Sets the icons depending on the file type. If no specific type is found,
	 * the icon of the owning application is used if known, else a generic file
	 * icon.
	 */
	public static Drawable getFileIcon(Context context, String filePath,
			JunkItem junkItem, List<PackageInfo> packages) {
		if (isImageFile(filePath))
			return context.getResources().getDrawable(R.drawable.ic_picture_file);
		if (isAudioFile(filePath))
			return context.getResources().getDrawable(R.drawable.ic_audio_file);
		if (isVideoFile(filePath))
			return context.getResources().getDrawable(R.drawable.ic_video_file);
		// Media files return above before this lookup, so they never get a package name or app
		// label and end up in the "More" group when cached.
		JunkFinderAdapter.findOwnerPackage(
				junkItem.getPath() + junkItem.getName(), packages, context,
				junkItem);
		if (JunkFinderActivity.packageIcons.containsKey(junkItem
				.getPackageName()))
			return JunkFinderActivity.packageIcons.get(junkItem
					.getPackageName());
		return context.getResources().getDrawable(R.drawable.ic_file_dark);
	}

}
