/*
 * Feeds a four-section junk list to an ExpandableListView and keeps check-box state in step across
 * sections, files and a checked-size label. populateGroups must run first: it fixes the section
 * order (nested per-app junk, more junk, old APKs, big files) that later code reaches by index.
 * Section 0 draws its one child as an embedded ExpandableFileList that is given this adapter's
 * selectedItems and label. Check boxes and a long-press dialog add and remove JunkGroup and
 * JunkItem objects in selectedItems; the dialog saves expanded sections in a static string on
 * JunkFinderActivity and restores them on cancel. findOwnerPackage is static and caches matched
 * packages across instances.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.AppListFilter;
import com.calmevio.droidmaster.utils.MemoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/***
 * JunkFinderAdapter class - Data provider for the ListAdapter of the
 * ExpandableListView
 * 
 */
public class JunkFinderAdapter extends BaseExpandableListAdapter {

	/**
	 * Static, so it is shared by every adapter and by JunkScanner's calls to findOwnerPackage.
	 * Packages matched once are appended here and tried first on later lookups.
	 */
	private static List<PackageInfo> knownPackages = new ArrayList<PackageInfo>();

	private Context context;
	private ExpandableListView listView; // ListView where the adapter is set to
	/**
	 * Filled by populateGroups at indexes 0 to 3. getChildView treats index 0 as the nested app
	 * section, and the child check-box listener links indexes 2 and 3, so this order must hold.
	 */
	private ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>(); // contains
																		// all
																		// the
																		// groups
																		// found
																		// for
																		// the
																		// listview
	private ArrayList<Object> selectedItems = new ArrayList<Object>(); // all
																		// selected
																		// Groups
																		// and
																		// their
																		// children
																		// selected
																		// as
																		// well
	private int[] groupCounts = { 0, 0, 0, 0 };
	protected int scrollPosition = 0; // the position to which to scroll to
	/**
	 * Written by updateCheckedSize. It is visible only while selectedItems holds at least one
	 * entry.
	 */
	private TextView checkedSizeView;
	private ArrayList<JunkItem> allItems = new ArrayList<JunkItem>();
	private HashMap<String, Drawable> iconCache;

	/**
	 * our adapter constructor
	 * 
	 * @param c
	 *            - the context
	 * @param listView
	 *            - our list
	 */
	public JunkFinderAdapter(Context c, ExpandableListView listView,
			HashMap<String, Drawable> iconCache, TextView checkedSizeView) {
		// The list view is kept so the listeners can redraw it, and can rebind this adapter after
		// a file is deleted.
		context = c;
		this.listView = listView;
		this.iconCache = iconCache;
		this.checkedSizeView = checkedSizeView;

	}

	/***
	 * Find which package the current file belongs to and store its package
	 * name and label in the JunkItem.
	 */
	public static String findOwnerPackage(String path, List<PackageInfo> packages, Context context, JunkItem junkItem) {
		// Returns null and leaves junkItem untouched when the path has two characters or fewer, or
		// when packages is null. A package matches when the path contains either its package name
		// or its application label. The package named android is never matched, and the first
		// match wins.
		if (path.length() > 2 && packages != null) {
			// The cache is searched before the full list, so a package matched earlier beats any
			// entry in packages. For example, if com.a.b is cached and the path also holds the
			// label of an app listed earlier in packages, com.a.b is returned.
			for (PackageInfo pk : knownPackages) {
				if (pk.packageName != null
						&& !pk.packageName.equals("android")
						&& (path.contains(pk.packageName)
								|| path.contains(context.getPackageManager()
										.getApplicationLabel(
												pk.applicationInfo)))) {
					junkItem.setPackageName(pk.packageName);
					junkItem.setAppLabel((context.getPackageManager()
							.getApplicationLabel(pk.applicationInfo))
							.toString());

					return pk.packageName;
				}
			}
			// The full list is scanned only on a cache miss. The hit is appended to knownPackages,
			// so the next path for the same app is resolved in the first loop.
			for (PackageInfo pk : packages) {
				if (pk.packageName != null
						&& !pk.packageName.equals("android")
						&& (path.contains(pk.packageName)
								|| path.contains(context.getPackageManager()
										.getApplicationLabel(
												pk.applicationInfo)))) {
					junkItem.setPackageName(pk.packageName);
					junkItem.setAppLabel((context.getPackageManager()
							.getApplicationLabel(pk.applicationInfo))
							.toString());
					knownPackages.add(pk);
					return pk.packageName;
				}
			}
		}
		// A null result means no owner was found, and the item keeps whatever package name and
		// label it already had.
		return null;
	}

	/**
	 * Saves the state of the expanded groups
	 */
	private void saveExpandedState() {
		// Each expanded index is appended as decimal text; for example, groups 0 and 2 give "02".
		// restoreExpandedState then looks for each index in this string with contains.
		JunkFinderActivity.expandedGroups = "";
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isGroupExpanded(i)) {
				JunkFinderActivity.expandedGroups += i;
			}
		}

		scrollPosition = listView.getScrollY();
	}

	/**
	 * restores the states of the expanded groups
	 */
	private void restoreExpandedState() {
		// Expands every index whose digit appears in the saved string; with four sections, each
		// index is a single digit. The two-argument, animated expandGroup only exists from
		// ICE_CREAM_SANDWICH on, so older levels use the plain call.
		for (int i = 0; i < getGroupCount(); i++) {
			if ((JunkFinderActivity.expandedGroups).contains("" + i)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					listView.expandGroup(i);
				} else {
					listView.expandGroup(i, true);
				}
			}
		}
	}

	/**
	 * Shows the label when something is checked and hides it when nothing is. It then sums the
	 * on-disk length of each selected entry that has a path. Sections built by populateGroups have
	 * no path, so they add nothing: two files of 1000 and 2048 bytes plus their section give 3048.
	 * With an empty selection the text is left as it was.
	 */
	private void updateCheckedSize() {
		if (checkedSizeView.getVisibility() != View.VISIBLE
				&& selectedItems.size() > 0) {
			checkedSizeView.setVisibility(View.VISIBLE);
		} else if (selectedItems.size() < 1) {
			checkedSizeView.setVisibility(View.GONE);
		}
		long junkSize = 0;
		// selected groups are JunkItems as well
		for (JunkItem file : (ArrayList<JunkItem>) (ArrayList) getSelectedItems()) {
			if (file.getPath() != null) {
				// File.length gives 0 for a file that no longer exists, so such an entry adds
				// nothing to the sum.
				junkSize += new File(file.getPath()).length();
			}
			checkedSizeView.setText(context
					.getString(R.string.checked_files)
					+ ": "
					+ MemoryUtils.formatSize(junkSize));
		}
	}

	/***
	 * Shows a dialog with options about the current long clicked file.
	 */
	protected void showFileDialog(final JunkItem item,
			final int groupPosition, final ViewGroup parent) {
		// Saved before the dialog opens so that the cancel listener can expand the same sections
		// again.
		saveExpandedState();
		final FileActionDialog dialog = new FileActionDialog(context);

		dialog.show();
		dialog.getDeleteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When delete returns false, only a toast is shown and the dialog stays open.
				if (new File(item.getPath()).delete() == false) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.cant_delete), Toast.LENGTH_LONG)
							.show();
				} else {
					allItems.remove(item.getPath());
					// Removes the item from the flat list and from its section, then flags it
					// deleted. JunkScanner's filters and getChildView both skip deleted items, so
					// other lists still holding it ignore it.
					allItems.remove(item);
					((JunkGroup) getGroup(groupPosition)).getFiles().remove(
							item);
					item.setDeleted(true);

					// Rebinding the same adapter rebuilds the rows for the new child count. The
					// cancel call then runs the cancel listener, which expands the saved sections
					// again.
					listView.setAdapter(asAdapter());
					listView.invalidateViews();
					dialog.cancel();
				}
			}
		});
		dialog.getSameFolderButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						File file = new File(item.getPath());
						file = file.getParentFile();

						// Only the long-pressed item's own section is searched, and each match is
						// added once. For example, pressing /sdcard/a/x.tmp selects every file in
						// that section whose parent is /sdcard/a. The selected flag itself is set
						// later, when getChildView finds the item in selectedItems.
						for (JunkItem junkItem : ((JunkGroup) getGroup(groupPosition))
								.getFiles()) {
							if ((new File(junkItem.getPath()).getParent())
									.toString().equals(file.toString())
									&& selectedItems.contains(junkItem) == false) {
								selectedItems.add(junkItem);
							}
						}
						listView.invalidateViews();
						dialog.cancel();
					}
				});
		dialog.getOpenButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any failure while resolving the type or starting a viewer ends in the catch
				// block, which shows a toast and leaves the dialog open.
				try {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					File file = new File(item.getPath());
					// The extension starts after the last dot, so "backup.2024.zip" gives "zip".
					String extension = file
							.getName()
							.substring(
									file.getName().lastIndexOf(".") + 1);
					// For an unknown extension MimeTypeMap returns null, and the intent then
					// carries no type.
					String mimetype = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);

					myIntent.setDataAndType(Uri.fromFile(file), mimetype);
					context.startActivity(myIntent);
					dialog.cancel();
					return;
				} catch (Exception e) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.cannot_open_file),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		});
		dialog.getSameExtensionButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Takes what follows the last dot, e.g. "apk" from "base.apk"; a name
						// without a dot is taken whole.
						String extension = item.getName().substring(
								item.getName().lastIndexOf(".") + 1);
						// Each file in the section is compared on its own suffix, so picking
						// base.apk also selects old.apk but not notes.apk.bak. This handler,
						// unlike the same-folder one, rebinds the adapter before redrawing.
						for (JunkItem junkItem : ((JunkGroup) getGroup(groupPosition))
								.getFiles()) {

							if ((junkItem.getName()).substring(junkItem.getName().lastIndexOf(".") + 1).equals(extension)
									&& selectedItems.contains(junkItem) == false) {

								selectedItems.add(junkItem);
							}
						}

						listView.setAdapter(asAdapter());
						listView.invalidateViews();
						dialog.cancel();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Runs after every cancel, including the cancels made by the button handlers
				// above.
				restoreExpandedState();

				listView.invalidateViews();
			}
		});
	}

	/***
	 * Returns the group's child at this childposition
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {

		// nested groups will display themselves directly as their children
		if (groups.get(groupPosition).isNested()) {

			return groups.get(groupPosition).getFiles().get(0);
		}
		// A position past the end gives null, and getChildView turns a null child into a hidden
		// row.
		if (groups.get(groupPosition).getFiles().size() > childPosition) {
			return groups.get(groupPosition).getFiles().get(childPosition);
		}
		return null;
	}

	/***
	 * Inflates the child row and fills in its attributes.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		View row = convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused; a fresh row is inflated each time, so the listeners below
		// always attach to a new view.
		row = inflater.inflate(R.layout.junk_finder_file_item, null);

		final ImageView icon = (ImageView) row.findViewById(R.id.ivIcon);
		final CheckBox itemBox = (CheckBox) row.findViewById(R.id.chkboxFile);
		TextView infos = (TextView) row.findViewById(R.id.tvFileInfos);
		TextView name = (TextView) row.findViewById(R.id.tvFileName);
		TextView size = (TextView) row.findViewById(R.id.tvItemMbInfo);

		// In section 0, child 0 is a whole nested list of per-app subgroups. Any other child
		// position in that section gets the blank inflated row.
		if (groupPosition == 0) {
			if (childPosition == 0) {

				ExpandableFileList expList = new ExpandableFileList(context);

				// The nested adapter receives this adapter's selectedItems, section 0 and the
				// label, and section 0's subgroups become its groups.
				JunkFileListAdapter adapter = new JunkFileListAdapter(context,
						expList, selectedItems, (JunkGroup) getGroup(groupPosition), checkedSizeView);
				adapter.setGroups(groups.get(groupPosition).getSubGroups());
				expList.setAdapter(adapter);
				expList.setGroupIndicator(null);
				return expList;
			}
			return row;
		}

		final JunkItem item = (JunkItem) getChild(groupPosition, childPosition);
		if (item != null) {
			// A deleted item found while drawing is removed from its group after the layout pass.
			if (!item.isDeleted()) {

				name.setText(item.getName());
				infos.setText(item.getPath());
				size.setText(MemoryUtils.formatSize(item.getSize()));
				icon.setImageDrawable(item.getIcon());

				// Membership in selectedItems wins here: an item added by the dialog's bulk-select
				// handlers gets its flag set on its first draw. This line only ever sets the flag
				// to true.
				if (selectedItems != null && selectedItems.contains(item))
					item.setSelected(true);
				itemBox.setChecked(item.isSelected());
				itemBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						item.setSelected(isChecked);

						boolean isEverythingSelected;
						// On check, the item is added; if every file in its section is now
						// selected, the section is added and flagged as well. For example,
						// checking the last unchecked file of three selects the section.
						if (isChecked) {

							selectedItems.add(item);
							JunkGroup group = ((JunkGroup) getGroup(groupPosition));
							if (!group.isSelected()) {
								isEverythingSelected = true;
								for (JunkItem junkItem : group.getFiles()) {

									if (!junkItem.isSelected()) {
										isEverythingSelected = false;
										break;
									}
								}
								if (isEverythingSelected) {

									selectedItems.add(group);
									group.setSelected(true);
								}
							}
						} else {

							// On uncheck, a section marked as selected is unflagged and removed,
							// because it is no longer fully checked.
							selectedItems.remove(item);
							JunkGroup group = ((JunkGroup) getGroup(groupPosition));
							if (group.isSelected()) {
								Iterator<JunkItem> iterator = group.getFiles().iterator();
								while (iterator.hasNext() && iterator.next().isSelected()) {
								}
								group.setSelected(false);
								selectedItems.remove(group);
							}

							// An APK can be listed both under old APKs (2) and under big files
							// (3). Unchecking it in one of these sections also unflags the other
							// section if that one was selected.
							if (item.getName().contains(".apk")
									&& groupPosition == 3) {
								JunkGroup apkGroup = ((JunkGroup) getGroup(2));
								if (apkGroup.isSelected()) {
									Iterator<JunkItem> iterator = apkGroup.getFiles().iterator();
									while (iterator.hasNext() && iterator.next().isSelected()) {
									}
									apkGroup.setSelected(false);

									selectedItems.remove(apkGroup);
								}
							} else {
								if (item.getName().contains(".apk")
										&& groupPosition == 2) {
									JunkGroup bigFilesGroup = ((JunkGroup) getGroup(3));
									if (bigFilesGroup.isSelected()) {
										for (JunkItem file : bigFilesGroup.getFiles()) {
											file.isSelected();
										}
										bigFilesGroup.setSelected(false);

										selectedItems.remove(bigFilesGroup);
									}
								}
							}
						}
						// Redrawing refreshes the section check boxes, and the updateCheckedSize
						// call in each child draw then refreshes the label.
						listView.invalidateViews();
					}
				});

				// Returning false leaves the long press unconsumed.
				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						showFileDialog(item, groupPosition, parent);
						return false;
					}

				});

			} else {
				final JunkGroup group = (JunkGroup) getGroup(groupPosition);
				// Removed once this layout pass is over, as the rows still to come use the old
				// positions.
				listView.post(new Runnable() {
					@Override
					public void run() {
						group.getFiles().remove(item);
						notifyDataSetChanged();
					}
				});
			}
		} else {
			row.setVisibility(View.GONE);
		}
		// Runs on every child draw, so the label follows any change that triggers a redraw.
		updateCheckedSize();
		return row;
	}

	/***
	 * Returns the count of children in regard to the selected group.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {

		// A nested section reports one child, the embedded list. Otherwise the section's file
		// count is used, or its subgroup count when it has only subgroups; a missing section gives
		// 0.
		if (groups != null && groups.size() > groupPosition
				&& groups.get(groupPosition) != null) {
			if (groups.get(groupPosition).isNested()) {
				return 1;
			}
			if (groups.get(groupPosition).getFiles() != null) {
				return groups.get(groupPosition).getFiles().size();
			}
			if (groups.get(groupPosition).getSubGroups() != null) {
				return groups.get(groupPosition).getSubGroups().size();
			}
			return 0;
		}

		return 0;
	}

	/***
	 * Returns the part of groups, which represents the group at the current
	 * position
	 */
	@Override
	public Object getGroup(int groupPosition) {

		// There is no bounds check; any position outside groups throws IndexOutOfBoundsException.
		return groups.get(groupPosition);
	}

	/***
	 * Returns the count of groups.
	 */
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	/***
	 * Inflates the group row and fills in its attributes.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View row = convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.junk_finder_file_group, null);
		final ImageView icon = (ImageView) row.findViewById(R.id.ivIcon);
		final CheckBox itemBox = (CheckBox) row.findViewById(R.id.chkboxGroup);
		TextView info = (TextView) row.findViewById(R.id.tvGroupInfos);
		TextView name = (TextView) row.findViewById(R.id.tvGroupName);
		TextView size = (TextView) row.findViewById(R.id.tvGroupMbInfo);

		final JunkGroup group = (JunkGroup) getGroup(groupPosition);
		
		name.setText(group.getName());
		// A flat section shows its own file count. A subgroup section sums its subgroups' counts,
		// so subgroups of 3 and 5 files show 8.
		if (group.getFiles() != null) {

			info.setText(group.getFiles().size() + " "
					+ context.getString(R.string.files));
			size.setText(AppListFilter.summarizeFiles(group.getFiles()));
			icon.setImageDrawable(group.getIcon());
		} else if (group.getSubGroups() != null) {
			int count = 0;
			for (JunkGroup subGroup : group.getSubGroups()) {
				count += subGroup.getFiles().size();
			}
			info.setText(count + " " + context.getString(R.string.files));
			size.setText(AppListFilter.summarizeGroups(group.getSubGroups()));
			icon.setImageDrawable(group.getIcon());
		}
		// The box is set before its listener is attached, so restoring the saved state does not
		// fire the handler.
		itemBox.setChecked(group.isSelected());
		
		itemBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking a section selects every file, or every subgroup with its files, that is
				// not yet selected. The flag check stops duplicates in selectedItems. Unchecking
				// clears all flags and removes all of them, whatever their earlier state.
				group.setSelected(isChecked);
				if (isChecked) {

					selectedItems.add(group);
					if (group.getFiles() != null) {

						for (JunkItem file : group.getFiles()) {
							if (file != null && !file.isSelected()) {
								file.setSelected(true);
								selectedItems.add(file);
							}
						}
					} else if (group.getSubGroups() != null) {

						for (JunkGroup subGroup : group.getSubGroups()) {

							if (subGroup != null && !subGroup.isSelected()) {

								subGroup.setSelected(true);
								selectedItems.add(subGroup);
								for (JunkItem file : subGroup.getFiles()) {

									if (file != null && !file.isSelected()) {
										file.setSelected(true);
										selectedItems.add(file);
									}
								}
							}
						}
					}
				} else {

					selectedItems.remove(group);
					if (group.getFiles() != null) {

						for (JunkItem file : group.getFiles()) {
							if (file != null) {
								file.setSelected(false);
								selectedItems.remove(file);
							}
						}
					} else if (group.getSubGroups() != null) {

						for (JunkGroup subGroup : group.getSubGroups()) {

							if (subGroup != null) {

								subGroup.setSelected(false);
								selectedItems.remove(subGroup);
								for (JunkItem file : subGroup.getFiles()) {

									if (file != null) {
										file.setSelected(false);
										selectedItems.remove(file);
									}
								}
							}
						}
					}
				}
				listView.invalidateViews();
				updateCheckedSize();
			}
		});
		return row;
	}

	/***
	 * Returns the id of the child, which is its position
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Child ids are only positions, and these shift when files are deleted or pruned;
		// hasStableIds therefore returns false.
		return childPosition;
	}

	/***
	 * Returns the id of the group
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/***
	 * The ids are not stable
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/***
	 * Children are not selectable
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows respond through their check boxes and long-press listeners instead of list
		// selection.
		return false;
	}

	/***
	 * Returns all selected groups and their children as well, which are
	 * selected at the moment.
	 */
	public ArrayList<Object> getSelectedItems() {
		// Returns the field itself, so callers see, and can change, the live selection of both
		// sections and files.
		return selectedItems;
	}

	/***
	 * Updates the list of big files in the adapter.
	 */
	public void setBigFiles(ArrayList<JunkItem> bigFiles) {
		// Replaces section 3's list by index, so populateGroups must have run first; otherwise
		// get(3) throws.
		groups.get(3).setFiles(bigFiles);
	}

	/***
	 * Set's up the 4 different groups to catch all found files and add them in
	 * the corresponding lists. The app junk group is the only one with nested
	 * groups in.
	 */
	public void populateGroups(ArrayList<JunkGroup> apps,
			ArrayList<JunkItem> cachedFiles, ArrayList<JunkItem> apkFiles,
			ArrayList<JunkItem> bigFiles) {
		// Only section 0 uses the nested constructor: its files stay null and its subgroups hold
		// the per-app groups. A second call would insert four more sections ahead of the first
		// four.
		groups.add(
				0,
				new JunkGroup(context.getString(R.string.junk_app_junk), apps,
						context.getResources().getDrawable(R.drawable.ic_clean),
						true));
		groups.add(
				1,
				new JunkGroup(context.getString(R.string.junk_more_junk),
						cachedFiles, context.getResources().getDrawable(
								R.drawable.ic_findjunk)));
		groups.add(
				2,
				new JunkGroup(context.getString(R.string.junk_old_apks),
						apkFiles, context.getResources().getDrawable(
								R.drawable.ic_apk_dark)));
		groups.add(
				3,
				new JunkGroup(context.getString(R.string.junk_big_files),
						bigFiles, context.getResources().getDrawable(
								R.drawable.ic_file_dark)));
	}

	/***
	 * Returns this adapter, used from the listeners.
	 */
	protected JunkFinderAdapter asAdapter() {
		// Inside the anonymous listeners this refers to the listener, so they call this method to
		// get the adapter to pass to setAdapter.
		return this;
	}

}
