/*
 * Sorts the given list in place by package name, ignoring case.
 */
package com.calmevio.droidmaster.main.ram;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders the running apps of the RAM panel by package name.
 */
public class AppSorter {

    public static void sortApps(ArrayList<ApplicationInfo> apps) {
        Collections.sort(apps, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                // String.valueOf turns a null package name into the word null, so such entries
                // sort as that word instead of throwing.
                return String.valueOf(a.packageName).compareToIgnoreCase(String.valueOf(b.packageName));
            }
        });
    }
}
