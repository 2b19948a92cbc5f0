/*
 * Keeps two per-app lists in the app data directory: deleted packages in delapps.s and per-package
 * stop counts in stpdapps.s, each record written as one StringCodec-encoded line. Both readers
 * treat a line without ";" as the first half of a record and join it with the next line, and both
 * stop at the first empty line or end of file. The HashMap helpers build the count map that
 * saveStoppedApps writes and loadStoppedApps rebuilds.
 */
package com.calmevio.droidmaster.storage;

import android.content.Context;

import com.calmevio.droidmaster.actions.appmanager.AppInfo;
import com.calmevio.droidmaster.utils.StringCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppLists {
	public AppLists() {}

	public static void saveDeletedApps(ArrayList<String> deleted, Context c, List<AppInfo> list) {
		String path = SettingsStore.getDataDir(c) + "/delapps.s";
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			
			// FileWriter opens without append, so each call replaces the whole file with the given
			// list.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (String str : deleted) {
				// With a null list, or for entries already holding "?key", the entry is written as
				// given; any other package name becomes a record such as "?key=com.x&days=3;",
				// with an empty days value when the package is not in the list.
				if (list == null || str.contains("?key")) {
					writer.write(StringCodec.encode(str));
				} else 
					writer.write(StringCodec.encode("?key="+str+"&days="+daysSinceInstall(str, list)+";"));
				
				writer.newLine();
				writer.flush();
			}
			writer.close();
			return;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static ArrayList<String> loadDeletedApps(Context c) {
		ArrayList<String> retVal = new ArrayList<String>();
		try {
			// This loads our deleted app values
			BufferedReader reader = new BufferedReader(new FileReader(SettingsStore.getDataDir(c) + "/delapps.s"));
			// Lines are returned as stored, without StringCodec.decode.
			String line = reader.readLine();
			String previous = "";
			while (line != null && line.length() != 0) {
				if (line.length() > 0) {
					// Load next line
					previous = reader.readLine();
					// A line without ";" is joined with the next one, and reading moves one line
					// further ahead.
					if (!line.contains(";") && previous != null) {
						line = line+previous;
						previous = reader.readLine();
					}
					retVal.add(line);
				}
				line = previous;
			}
			reader.close();
			return retVal;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		ArrayList<String> ret = new ArrayList<String>();
		// Any failed read ends with an empty delapps.s being written; a null list is safe because
		// an empty list never reaches daysSinceInstall.
		AppLists.saveDeletedApps(ret,c,null);
		return ret;
	}
	
	private static String daysSinceInstall(String pkg, List<AppInfo> list) {
		for (AppInfo app : list) {
			if (app.getPackageName().equals(pkg)) {
				long time = app.getInstallTime();
				// Integer division gives whole days, so 90,000,000 ms elapsed yields "1".
				return ""+((System.currentTimeMillis()-time)/1000/60/60/24);
			}
		}
		return "";
	}

	public static int getCount(HashMap<String, Integer> amounts, String packageName) {
		// A package never counted gives 0.
		if (amounts.get(packageName) != null) {
			return amounts.get(packageName);
		} return 0;
	}
	
	public static void increment(HashMap<String, Integer> amounts, String packageName) {
		if (amounts.get(packageName) != null) {
			amounts.put(packageName, amounts.get(packageName) + 1);
		} else {
			amounts.put(packageName, 1);
		}
	}
	
	public static void countAll(HashMap<String, Integer> amounts, final ArrayList<String> packageNames) {
		for (String str : packageNames) {
			increment(amounts, str);
		}
	}
	
	public static void saveStoppedApps(HashMap<String, Integer> amounts, Context c) {
		File file = new File(SettingsStore.getDataDir(c) + "/stpdapps.s");
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			for (String str : amounts.keySet()) {
				// Each record has the form "?key=<pkg>&count=<n>;", the layout loadStoppedApps
				// slices by fixed offsets.
				writer.write(StringCodec.encode("?key="+str+"&count="+amounts.get(str)+";"));
				writer.newLine();
				writer.flush();
			}
			writer.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public static HashMap<String, Integer> loadStoppedApps(Context c) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(SettingsStore.getDataDir(c) + "/stpdapps.s"));
			String line = reader.readLine();
			String previous = "";
			while (line != null && line.length() != 0) {
				if (line.length() > 0) {
					if(!line.contains(";")) {
						previous = reader.readLine();
						if (previous != null)
							line += previous;
					}
					// previous holds the line to handle next; it becomes line at the end of the
					// loop.
					previous = reader.readLine();
					String unScrambled = StringCodec.decode(line);
					int keyIdx = unScrambled.lastIndexOf("?key=");
					int countIdx = unScrambled.lastIndexOf("&");
					// "&count=" is 7 characters and "?key=" is 5, so "?key=a.b&count=4;" yields
					// key "a.b" and count 4. A malformed record throws, and the catch returns the
					// entries parsed so far.
					int count = Integer.parseInt(unScrambled.substring(countIdx+7,unScrambled.lastIndexOf(";")));
					result.put(unScrambled.substring(keyIdx+5, countIdx), count);
				}
				line = previous;
			}
			reader.close();
		} catch (StringIndexOutOfBoundsException sioobe) {
			sioobe.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}
}
