/*
 * Saves and loads the scheduler's task list with Java serialization, as one file that is rewritten
 * in full on every save. loadTasks turns a missing or unreadable file into an empty list, so
 * callers always get a list. saveTasks reports nothing to its caller when writing fails.
 */
package com.calmevio.droidmaster.utils;

import android.content.Context;

import com.calmevio.droidmaster.actions.autoactions.actions.scheduler.SchedulerTask;
import com.calmevio.droidmaster.storage.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the scheduler tasks, in their order, as one serialized list in the app's data dir.
 */
public class ScheduleStorage {

	private static File getFile(Context context) {
		// The file sits directly under the directory that SettingsStore.getDataDir names. Both
		// loadTasks and saveTasks build the path here, so they always agree on it.
		return new File(SettingsStore.getDataDir(context) + "/schedules.s");
	}

	/**
	 * @return the stored tasks as new objects on every call; an empty list when none are stored.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<SchedulerTask> loadTasks(Context context) {
		File file = getFile(context);
		// A missing file means nothing has been saved yet. This returns a fresh empty list rather
		// than null.
		if (!file.exists()) {
			return new ArrayList<SchedulerTask>();
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// The cast checks only that the object is an ArrayList. An element of another
				// class would fail with ClassCastException later, where it is used as a
				// SchedulerTask.
				return (ArrayList<SchedulerTask>) in.readObject();
			} finally {
				// The finally block closes the stream even when readObject throws.
				in.close();
			}
		} catch (Exception e) {
			// Any read or deserialization failure, including an incompatible class, ends here and
			// gives an empty list. The next save then overwrites the old file.
			e.printStackTrace();
			return new ArrayList<SchedulerTask>();
		}
	}

	public static void saveTasks(Context context, ArrayList<SchedulerTask> tasks) {
		File file = getFile(context);
		// This creates the data directory on the first save; without it, opening the
		// FileOutputStream would fail.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				// The whole list is written as one object, so each save replaces every earlier
				// task and keeps the list order.
				out.writeObject(tasks);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed write is only printed. The caller cannot tell that the file may still hold
			// the previous list.
			e.printStackTrace();
		}
	}
}
