/*
 * Holds mutable public fields: amount starts at 0, summary as an empty string and apps as an empty
 * list, so readers need no null checks.
 */
package com.calmevio.droidmaster.main.ram;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

/**
 * The result of a kill run or a scan: an amount of bytes, its text and the apps it concerns.
 */
public class AppScanResult {
	public long amount;
	public String summary = "";
	public ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
}
