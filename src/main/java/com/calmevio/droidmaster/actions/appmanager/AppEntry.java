/*
 * Pairs an app's icon with its label; only the label can be read back.
 */
package com.calmevio.droidmaster.actions.appmanager;

import android.graphics.drawable.Drawable;

public class AppEntry {
	private Drawable icon;
	private String label;

	public AppEntry(Drawable icon, String label) {
		this.icon = icon;
		this.label = label;
	}
	public String getLabel()
	{
		return label;
	}
}
