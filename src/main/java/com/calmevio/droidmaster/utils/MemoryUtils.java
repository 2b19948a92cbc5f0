/*
 * Reads RAM figures from a fresh ActivityManager.MemoryInfo on each call, and reads the total from
 * /proc/meminfo where MemoryInfo lacks it. Storage figures come from StatFs on the data directory.
 * formatSize turns byte counts into the one-decimal text the other helpers show. Nothing is
 * cached, so every getter reflects the moment it is called.
 */
package com.calmevio.droidmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.calmevio.droidmaster.main.ram.AppScanResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Free and total RAM and storage, and size texts.
 */
public class MemoryUtils {
	/** Total RAM in MB, from /proc/meminfo; 0 when it cannot be read. */
	public static double getTotalRam() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal:"))
						return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024.0;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Free RAM in KB. */
	public static long getFreeRam(Context context) {
		return getFreeMemory(context) / 1024;
	}

	/** Free RAM in bytes. */
	public static long getFreeMemory(Context context) {
		return memoryInfo(context).availMem;
	}

	/** Free RAM as a percentage of the total. */
	public static int getFreeMemoryPercent(Context context) {
		ActivityManager.MemoryInfo info = memoryInfo(context);
		// totalMem exists from API 16 on. Before that, or when it reads 0, the MB figure from
		// /proc/meminfo is scaled to bytes.
		double total = Build.VERSION.SDK_INT >= 16 && info.totalMem > 0 ? info.totalMem : getTotalRam() * 1024 * 1024;
		// For example, 1.5 GB free of 4 GB gives 37.5, which rounds to 38.
		return (int) Math.round(100 * info.availMem / total);
	}

	/** Reads the memory figures again. */
	public static void refresh(Context context) {
		memoryInfo(context);
	}

	private static ActivityManager.MemoryInfo memoryInfo(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	/** Free bytes on the data partition. */
	public static long getFreeStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		if (Build.VERSION.SDK_INT >= 18)
			return stat.getAvailableBytes();
		// The cast to long comes before the multiply, so a large block count times the block size
		// does not overflow int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/** Size of the data partition in bytes. */
	public static long getTotalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		if (Build.VERSION.SDK_INT >= 18)
			return stat.getTotalBytes();
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	/** The storage figures: amount = free bytes, summary = "free / total". */
	public static AppScanResult getStorageResult(Context context) {
		AppScanResult result = new AppScanResult();
		result.amount = getFreeStorage();
		result.summary = formatSize(result.amount) + " / " + formatSize(getTotalStorage());
		return result;
	}

	/** The storage ring's text for a size in bytes (the same as formatSize). */
	public static String formatStorageSize(long bytes) {
		return formatSize(bytes);
	}

	/** A size in bytes as text, e.g. "512 B", "1.5 KB", "12.3 MB", "2.0 GB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes / 1024.0;
		int unit = 0;
		// Divides by 1024 until the value drops below 1024 or TB is reached. For example, 1572864
		// bytes gives 1536 KB, then 1.5 MB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// DecimalFormat follows the default locale, so the decimal separator may be a comma.
		return new DecimalFormat("#0.0").format(value) + " " + units[unit];
	}

	/** A size in MB as text, e.g. 1536 gives "1.5 GB". */
	public static String formatMegabytes(long megabytes) {
		return formatSize(megabytes * 1024 * 1024);
	}
}
