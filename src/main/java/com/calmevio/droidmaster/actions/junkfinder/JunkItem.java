package com.calmevio.droidmaster.actions.junkfinder;

import android.graphics.drawable.Drawable;

/***
 * Single JunkItem class - represents a single analyzed element of the junk
 * found.
 * 
 */
public class JunkItem {
	/**
	 * Null when no owning package matched the path.
	 */
	private String appLabel; // the application associated with the file
	private String name; // the name of the file
	private String path; // the path to the file
	private long size; // the size of the file
	private Drawable icon; // the icon representing the application or type of
							// file
	private String packageName;
	/**
	 * Kept in step with the adapter's selectedItems list; update both together.
	 */
	private boolean selected;// if the comoponent is selected
	/**
	 * Set once the file is removed from disk; the scanner's filters skip such items and the
	 * adapter drops them when drawing.
	 */
	private boolean deleted = false;

	public String getAppLabel() {
		return appLabel;
	}

	public boolean isSelected() {
		return selected;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getSize() {
		return size;
	}

	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @param deleted
	 *            the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setIcon(Drawable drawable) {
		icon = drawable;
	}

	/**
	 * 0 for cache and tmp files, 2 for APKs and 3 for large files, as set by JunkScanner.
	 */
	private int category;

	public void setCategory(int category) {
		this.category = category;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
