package com.calmevio.droidmaster.actions.junkfinder;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/***
 * JunkGroup class - represents a group in the ExpandableListView.
 * 
 */
public class JunkGroup extends JunkItem {
	/**
	 * The fields below shadow those of JunkItem; the overrides read only these, so the inherited
	 * fields are never used through a JunkGroup.
	 */
	private String name; // the name of the group
	private String groupPath; // the path of the group
	private long groupSize; // the size of the group

	private Drawable groupIcon; // the icon representing the group
	private boolean selected; // needed for saving the status of the checkbox
	private ArrayList<JunkItem> files; // the files contained in the group
	private ArrayList<JunkGroup> subGroups; // all subgroups present in the group
	// (also for double nested grouping)
	private boolean nested = false; // if the group is a group linking to other
									// groups

	public JunkGroup(String name, ArrayList<JunkItem> files, Drawable icon) {
		// A group of files: subGroups stays null and nested stays false.
		this.name = name;
		this.files = files;
		this.groupIcon = icon;
	}

	/**
	 * A group of groups: files stays null, which makes the adapter fall back to subGroups.
	 */
	public JunkGroup(String name, ArrayList<JunkGroup> subGroups,
			Drawable icon, boolean nested) {
		this.name = name;
		this.subGroups = subGroups;
		this.groupIcon = icon;
		this.nested = nested;
	}

	/**
	 * @return the subGroups
	 */
	public ArrayList<JunkGroup> getSubGroups() {
		return subGroups;
	}

	public ArrayList<JunkItem> getFiles() {
		return files;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public Drawable getIcon() {
		return groupIcon;
	}

	@Override
	public String getPath() {
		// Null unless setPath is called; the adapter relies on a null path to leave groups out of
		// the selected size.
		return groupPath;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getSize() {
		return groupSize;
	}

	/**
	 * @return the nested
	 */
	public boolean isNested() {
		return nested;
	}

	public void setFiles(ArrayList<JunkItem> list) {
		files = list;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void setIcon(Drawable icon) {
		groupIcon = icon;
	}

	@Override
	public void setPath(String path) {
		groupPath = path;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setSize(long size) {
		groupSize = size;
	}
}
