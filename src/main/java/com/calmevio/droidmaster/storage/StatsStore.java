package com.calmevio.droidmaster.storage;

import android.content.Context;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;
import com.calmevio.droidmaster.utils.StringCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Keeps the stats in a map keyed by small integers and persists them to stats.s as one value per
 * line, where line i holds key i.
 */
public class StatsStore {
	private HashMap<Integer, Long> values;
	private Context c;
	
	/**
	 * Converts milliseconds to whole hours and drops the remainder, so 5,400,000 ms gives 1.
	 */
	public static int toHours(long rawValue) {
		return (int) (rawValue / 1000 / 60 / 60);
	}
	
	public StatsStore(Context aContext) {
		c = aContext;
		values = loadStats();
		if (values == null) {
			setDefaults();
		}
	}
	
	public long getDefault() {
		return 0;
	}
	
	public void ensureKey(int key) {
		if (!values.containsKey(key)) {
			values.put(key, 0L);
		}
	}
	
	private void setDefaults() {
		values = new HashMap<Integer, Long>();
		setInstallTime(0L);
		setStoppedApps(0L);
		resetCounter(0L);
		setSchedulerTime(0L);
		setLaunchCount(0L);
		setAutoCleanUps(0L);
		setLastUpdate(100L);
		setTotalCount(0L);
		setNewAchievement(0L);
		setLastLaunch(0L);
		setRating(0L);
		setPending(0L);
		setBonus(0L);
		setScore(0L);
		
		save(false);
	}
	
	public String formatStat(int aStat) {
		switch (aStat) {
		// Integer division drops the remainder, so 7,200,000 ms shows "2h" and anything under an
		// hour shows "0h".
		case 1: return (getSchedulerTime() == 0) ? "0h" : getSchedulerTime() / 1000 / 60 / 60 + "h";
		case 2: return getJunkDeletedMb() > 1000 ? MemoryUtils.formatMegabytes(getJunkDeletedMb()) : getJunkDeletedMb() + "MB";
		case 3: return getStoppedApps() + "";
		case 4: return getAutoCleanUps() + "";	
		default: return 0 + "";
		}
	}
	
	public long getInstallTime() {
		if (!values.containsKey(0))
			setInstallTime(0L);
		return values.get(0);
	}
	
	public long getStoppedApps() {
		if (!values.containsKey(1))
			setStoppedApps(0L);
		return values.get(1);
	}
	
	public long getSchedulerTime() {
		if (!values.containsKey(4))
			setSchedulerTime(0L);
		return values.get(4);
	}
	
	public String getSchedulerTimeText() {
		if (!values.containsKey(4))
			setSchedulerTime(0L);
		return formatHours(values.get(4));
	}
	
	public int getHighestPercentage() {
		if (!values.containsKey(12))
			setHighestPercentage(0);
		return DensityUtils.toInt(values.get(12));
	}
	
	public int getLastRankIndex() {
		if (!values.containsKey(13))
			setLastRankIndex(0);
		return DensityUtils.toInt(values.get(13));
	}
	
	public long getScore() {
		if (!values.containsKey(21))
			setScore(0);
		return values.get(21);
	}
	
	public long getAutoCleanUps() {
		if (!values.containsKey(5))
			setAutoCleanUps(0L);
		return values.get(5);
	}
	
	public long getTotalCount() {
		// This getter does not add the key when it is absent, so reading it never changes what
		// save writes.
		return (values.containsKey(7)) ? values.get(7) : 0L;
	}
	
	public long getBonus() {
		if (!values.containsKey(19))
			setBonus(0L);
		return values.get(19);
	}
	
	public long getNewAchievement() {
		// ensureKey stores 0 directly rather than going through setNewAchievement, so reading this
		// never touches the status.
		ensureKey(9);
		return values.get(9);
	}
	
	public long getJunkDeletedMb() {
		return (values.containsKey(8)) ? values.get(8) : 0L;
	}
	
	/**
	 * Returns the time stored by {@link #save(boolean)} when updateTime is true
	 * @return long
	 */
	public long getLastUpdate() {
		if (!values.containsKey(6))
			setLastUpdate(0L);
		return values.get(6);
	}
	
	public long getLastLaunch() {
		if (!values.containsKey(11))
			setLastLaunch(0L);
		return values.get(11);
	}
	
	public long getPending() {
		if (!values.containsKey(20))
			setPending(0L);
		return values.get(20);
	}
	
	/**
	 * Returns the current status value; it is set to 2 when a new achievement
	 * threshold is reached, unless it is already 1
	 * @return long
	 */
	public long getStatus() {
		if (!values.containsKey(10))
			setStatus(0L);
		return values.get(10);
	}
	
	/**
	 * Formats a time in milliseconds as hours
	 * @param aTime
	 * @return
	 */
	public String formatHours(long aTime) {
		// Float division keeps one decimal, so 5,400,000 ms gives "1.5" and 1,800,000 ms gives
		// "0.5", followed by the localized unit.
		return new DecimalFormat("#0.0").format(aTime / 1000.0F / 60.0F / 60.0F) + " " + c.getString(R.string.hours);
	}
	
	/**
	 * Flags a stat when the new value reaches one of the three tiers that the stored value at key
	 * is still below. Call it before storing the new value, because it compares against the old
	 * one. If value reaches a tier, key must already be present, or unboxing the null throws.
	 */
	private void checkThreshold(int stat, long value, int key) {
		if (((value) >= AchievementRanking.getThreshold(stat, '1') && values.get(key) < AchievementRanking.getThreshold(stat, '1')) ||
				((value) >= AchievementRanking.getThreshold(stat, '2') && values.get(key) < AchievementRanking.getThreshold(stat, '2')) ||
				((value) >= AchievementRanking.getThreshold(stat, '3') && values.get(key) < AchievementRanking.getThreshold(stat, '3')))
			setNewAchievement(stat);
	}
	
	public void setNewAchievement(long aValue) {
		values.put(9, aValue);
		// A zero flags nothing, and an existing status of 1 is kept.
		if (aValue != 0 && getStatus() != 1)
			setStatus(2L);
	}
	
	public void resetCounter(long aValue) {
		// Always stores 0, whatever the argument
		values.put(2, 0L);
	}
	
	public void setAutoCleanUps(long aValue) {
		// Check if we just nailed a new achievement
		checkThreshold(4, aValue, 5);
		values.put(5, aValue);
	}
	
	public void setStoppedApps(long aValue) {
		// Check if we just nailed a new achievement
		checkThreshold(3, aValue, 1);
		values.put(1, aValue);
	}
	
	public void setTotalCount(long aValue) {
		values.put(7, aValue);
	}
	
	public void setJunkDeletedMb(long aValue) {
		// Check if we just nailed a new achievement
		checkThreshold(2, aValue, 8);
		values.put(8, aValue);
	}
	
	public void setInstallTime(long aValue) {
		values.put(0, aValue);
	}
	
	public void setSchedulerTime(long aValue) {
		// Storing zero skips the check, so a reset never flags an achievement.
		if (aValue != 0) {
			// Check if we just nailed a new achievement (value and thresholds in ms)
			checkThreshold(1, aValue, 4);
		}
		values.put(4, aValue);
	}
	
	public void setLaunchCount(long aValue) {
		values.put(3, aValue);
	}
	
	public void setHighestPercentage(int aValue) {
		values.put(12, (long) aValue);
	}
	
	public void setRating(long aValue) {
		values.put(18, aValue);
	}
	
	public void setBonus(long aValue) {
		values.put(19, aValue);
	}
	
	public void setLastUpdate(long aValue) {
		values.put(6, aValue);
	}
	
	public void setLastLaunch(long aValue) {
		values.put(11, aValue);
	}
	
	public void setLastRankIndex(int aValue) {
		values.put(13, (long) aValue);
	}
	
	public void setScore(long aValue) {
		values.put(21, aValue);
	}
	
	public void setStatus(long aValue) {
		values.put(10, aValue);
	}
	
	public void setPending(long aValue) {
		values.put(20, aValue);
	}
	
	public void setUsedSpace(long aValue) {
		values.put(14, aValue);
	}
	
	public void setStale(boolean aValue) {
		values.put(15, aValue ? 1L : 0L);
	}
	
	/**
	 * Bytes of RAM freed by the auto clean-ups, summed up
	 */
	public long getFreedMemory() {
		return (values.containsKey(16)) ? values.get(16) : 0L;
	}
	
	public void setFreedMemory(long aValue) {
		values.put(16, aValue);
	}
	
	/**
	 * Saves the stats; true also stamps the last update time (see {@link #save(boolean)})
	 */
	public void setUpdated(boolean updateTime) {
		save(updateTime);
	}
	
	/**
	 * 
	 * @param updateTime true = set last_update_time
	 */
	public void save(boolean updateTime) {
		try {
			if (values != null) {
				// Set before serializing so that the new time is written.
				if (updateTime) this.setLastUpdate(System.currentTimeMillis());
				String data = "";
				// Writes keys 0 to 21, the ones loadStats reads; an absent key is stored as 0.
				for (int i = 0; i < 22; i++) {
					ensureKey(i);
					data += values.get(i).toString() + "\n";
				}
				data = StringCodec.encode(data);
				File out = new File(SettingsStore.getDataDir(c) + "/stats.s");
				if (!out.exists()) {
					// mkdir creates only the last directory level.
					out.getParentFile().mkdir();
					out.createNewFile();
				}
				// FileWriter truncates, so the whole file is rewritten each time.
				BufferedWriter writer = new BufferedWriter(new FileWriter(out));
				writer.write(data);
				writer.flush();
				writer.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<Integer, Long> loadStats() {
		HashMap<Integer, Long> retVal = new HashMap<Integer, Long>();

		try {
			// Read the stats file
			BufferedReader reader = new BufferedReader(new FileReader(SettingsStore.getDataDir(c)
					+ "/stats.s"));
			String data = "";
			String line = reader.readLine();
			while (line != null) {
				data += line;
				line = reader.readLine();
			}
			reader.close();

			// Decode our string
			data = StringCodec.decode(data);
			String[] vals = data.split("\n");
			if (vals != null) {
				// Always fills keys 0 to 21. Missing lines become 0, so an 8-line file leaves keys
				// 8 to 21 at 0, and lines past 21 are ignored.
				for (int i = 0; i < 22; ++i) {
				    if (vals.length > i && vals.length != 0)
					retVal.put(i, Long.parseLong(vals[i]));
				    else
					retVal.put(i, 0L);
				}
			}
			return retVal;
		} catch (NumberFormatException nfe) {
			// Default values 
			setDefaults();
			
			// setDefaults has already rewritten stats.s with the map it filled.
			return values;
		} catch (FileNotFoundException fnfe) {
			// Try reading the old stats file
			try {
				BufferedReader reader = new BufferedReader(new FileReader(SettingsStore.getExternalAppDir(c)
						+ "/stats.s"));
				String data = "";
				String line = reader.readLine();
				while (line != null) {
					data += line;
					line = reader.readLine();
				}
				reader.close();

				// Decode our string
				data = StringCodec.decode(data);
				String[] vals = data.split("\n");
				if (vals != null) {
					for (int i = 0; i < 22; ++i) {
						try {
							if (vals.length > i && vals.length != 0)
								retVal.put(i, Long.parseLong(vals[i]));
							else
								retVal.put(i, 0L);
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
							// Default values 
							setDefaults();
							
							// setDefaults has already rewritten stats.s with the map it filled.
							return values;
						}
					}
				}
				save(false);
				return retVal;
			} catch (FileNotFoundException fnfe2) {
				fnfe2.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback after a failed read
		for (int i = 0; i < 22; ++i)
			retVal.put(i, 0L);
		return retVal;
	}
	
	/**
	 * Returns the stats map
	 */
	public HashMap<Integer,Long> getStatsMap() {
		// Returns the live map, so changes made through it are written by the next save.
		return values;
	}
}
