/*
 * Shows junk groups and their files in an expandable list with a checkbox on each row. It keeps a
 * caller-owned list of checked entries in step with the selected flags on files, groups and the
 * root group. Checking a file can select its group once every sibling is selected. Checking a
 * group selects or clears all its files, and clearing a file or a group can clear the root group.
 * After each change the summary text is recomputed from the on-disk size of the checked paths and
 * the list is redrawn, while items and groups marked deleted are dropped from the data as rows are
 * drawn.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.utils.AppListFilter;
import com.calmevio.droidmaster.utils.MemoryUtils;

import java.io.File;
import java.util.ArrayList;

public class JunkFileListAdapter extends BaseExpandableListAdapter  {
		private Context context;
		/**
		 * Empty until setGroups is called, so the list shows no rows before then.
		 */
		private ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();
		/**
		 * Shared with the caller and holds both files and groups, including the root group, so
		 * adds, removals and membership tests here act on the caller's list.
		 */
		private ArrayList<Object> checkedItems = new ArrayList<Object>();
		private ExpandableListView listView;
		/**
		 * Not one of the listed groups; its selected flag is cleared when a file or group below it
		 * is unchecked, and its sub-groups are scanned when a group is cleared.
		 */
		private JunkGroup rootGroup;
		private TextView summaryView;

		public JunkFileListAdapter(Context context,
				ExpandableListView listView, ArrayList<Object> checkedItems, JunkGroup rootGroup,
				TextView summaryView) {

			this.context = context;
			this.checkedItems  = checkedItems;
			this.listView = listView;
			this.rootGroup = rootGroup;
			this.summaryView = summaryView;


		}

		/**
		 * Shows the summary when at least one entry is checked and hides it when none is, then
		 * totals the current file length of each checked path. For example, checked files of 1000
		 * and 500 bytes give 1500 bytes passed to formatSize. A path whose file no longer exists
		 * adds 0, as File.length returns 0 in that case.
		 */
		private void updateSummary() {
			if (summaryView.getVisibility() != View.VISIBLE && (this.checkedItems.size() > 0)) {
				summaryView.setVisibility(View.VISIBLE);
			} else if (this.checkedItems.size() < 1) {summaryView.setVisibility(View.GONE); }
			long bytes = 0;
			for (JunkItem file : (ArrayList<JunkItem>) (ArrayList) checkedItems) {
				if (file.getPath() != null)
					bytes = bytes + new File(file.getPath()).length();
				summaryView.setText(
						context.getString(R.string.checked_files) + ": "
								+ MemoryUtils.formatSize(
								 bytes));
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getFiles().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions serve as ids here, as they do for groups.
			return childPosition;
		}

		/**
		 * A new row is inflated on every call, so each checkbox starts unchecked. Items marked
		 * deleted get an empty row and are removed from their group after the list has bound its
		 * rows.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item = inflater.inflate(R.layout.junk_finder_file_item, null);

			final JunkItem childData = (JunkItem) getChild(groupPosition,
					childPosition);

			if (!childData.isDeleted()) {
				ImageView ivIcon = (ImageView) item.findViewById(R.id.ivIcon);
				CheckBox cbSelect = (CheckBox) item
						.findViewById(R.id.chkboxFile);
				TextView tv_path = (TextView) item
						.findViewById(R.id.tvFileInfos);
				TextView tv_name = (TextView) item
						.findViewById(R.id.tvFileName);

				TextView tv_size = (TextView) item
						.findViewById(R.id.tvItemMbInfo);

				tv_name.setText(childData.getName());
				tv_path.setText(childData.getPath());
				tv_size.setText((MemoryUtils.formatSize(childData
						.getSize())));

				// The checked state is restored before the listener is attached, so this call does
				// not add the item to checkedItems a second time.
				if (checkedItems.contains(childData))
					cbSelect.setChecked(true);
				cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						childData.setSelected(isChecked);

						if (isChecked) {
							checkedItems.add(childData);
							JunkGroup parent = (JunkGroup) getGroup(groupPosition);
							if (!parent.isSelected()) {
								// The group becomes selected only when every file in it is
								// selected; with three files of which two are selected, checking
								// the third marks the group selected and adds it to checkedItems.
								boolean allSelected = true;
								for (JunkItem item : parent.getFiles()) {
									if (!item.isSelected()) {
										allSelected = false;
									}
								}
								if (allSelected) {
									parent.setSelected(true);
									checkedItems.add(parent);
								}
							}
						} else {
							checkedItems.remove(childData);
							JunkGroup parent = (JunkGroup) getGroup(groupPosition);
							// Unchecking a file in a selected group deselects that group and the
							// root group if any sibling is now unselected.
							if (parent.isSelected()) {
								boolean allSelected = true;
								for (JunkItem aFile : parent.getFiles()) {
									if (!aFile.isSelected()) {
										allSelected = false;
									}
								}
								if (!allSelected) {
									parent.setSelected(false);
									checkedItems.remove(parent);
									rootGroup.setSelected(false);
									checkedItems.remove(rootGroup);
								}
							}

						}
						// The redraw lets the group row pick up a changed group flag.
						updateSummary();
						listView.invalidateViews();

					}

				});
			} else {
				final JunkGroup group = ((JunkGroup) (getGroup(groupPosition)));
				// Removed once this layout pass is over, as the rows still to come use the old
				// positions.
				listView.post(new Runnable() {
					@Override
					public void run() {
						group.getFiles().remove(childData);
						notifyDataSetChanged();
					}
				});
			}
			return item;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getFiles().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();

		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item = inflater.inflate(R.layout.junk_finder_file_item, null);
			// Guards against a position past the end, since an earlier call in this layout pass
			// may have removed a group.
			if (this.groups.size() > groupPosition) {
				final JunkGroup data = groups.get(groupPosition);

				// Drop deleted groups that have no files left
				if (data.isDeleted() && data.getFiles().size() <= 0) {
					// The group is removed in the middle of drawing, and the views are invalidated
					// so rows are bound again against the shorter list; the row returned now stays
					// empty.
					groups.remove(data);
					listView.invalidateViews();
				} else {
					ImageView ivIcon = (ImageView) item
							.findViewById(R.id.ivIcon);
					CheckBox cbSelect = (CheckBox) item
							.findViewById(R.id.chkboxFile);
					TextView tvFileInfos = (TextView) item
							.findViewById(R.id.tvFileInfos);
					TextView tv_name = (TextView) item
							.findViewById(R.id.tvFileName);
					TextView tv_size = (TextView) item
							.findViewById(R.id.tvItemMbInfo);
					View reLa = item.findViewById(R.id.reLa);

					reLa.setBackgroundColor(context.getResources().getColor(R.color.white));
					tv_name.setText(data.getName());
					// Set before the listener is attached, for the same reason as on file rows, so
					// restoring the state does not run the handler.
					cbSelect.setChecked(data.isSelected());

					if (data.getFiles() != null) {
						tvFileInfos.setText(data.getFiles().size() + " " +
								context.getString(R.string.files));
						tv_size.setText(AppListFilter.summarizeFiles(data.getFiles()));

						if (data.getIcon() == null)
							ivIcon.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.ic_help));
						else
							ivIcon.setImageDrawable(data.getIcon());
					}
					cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checking a group selects each of its files and adds only those not
							// already in checkedItems, so no file appears twice.
							data.setSelected(isChecked);
							if (isChecked) {
								checkedItems.add(data);
								if (data.getFiles() != null) {
									for (JunkItem file : data.getFiles()) {
										file.setSelected(true);
										if (!checkedItems.contains(file))
											checkedItems.add(file);
									}
								}
							} else {
								checkedItems.remove(data);
								if (data.getFiles() != null) {
									for (JunkItem file : data.getFiles()) {
										file.setSelected(false);
										if (checkedItems.contains(file))
											checkedItems.remove(file);
									}
								}
								// The root group is cleared only when none of its sub-groups is
								// still selected.
								if (rootGroup.isSelected()) {
									boolean noItemSelected = true;
									for (JunkGroup group : rootGroup.getSubGroups()) {
										if (group.isSelected()) {
											noItemSelected = false;
										}
									}
									if (noItemSelected) {
										rootGroup.setSelected(false);
										checkedItems.remove(rootGroup);
									}
								}
							}
							updateSummary();
							listView.invalidateViews();

						}
					});
				}
			}
			return item;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so a row's id changes when an entry before it is removed.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setGroups(ArrayList<JunkGroup> groups) {
			// Keeps the given list itself, so groups removed while drawing are also gone from the
			// caller's list; the list view is not notified here.
			this.groups = groups;
		}

	}
