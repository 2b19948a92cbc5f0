/*
 * Makes the list measure itself at full content height instead of staying within the height its
 * parent offers.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import android.content.Context;
import android.widget.ExpandableListView;

/***
 * An ExpandableListView that takes the height of all its rows, so it can be
 * shown as a row inside another list.
 */
public class ExpandableFileList extends ExpandableListView {

	public ExpandableFileList(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size a
		// spec can hold.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
