/*
 * Base activity that looks up the list view with id listt on first use and caches it, so a
 * subclass must set a layout holding that id before calling setListAdapter.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmevio.droidmaster.R;

public abstract class ListViewActivity extends Activity {

	private ListView listView;

	protected ListView getListView() {
		if (this.listView == null) {
			listView = (ListView) this.findViewById(R.id.listt);
		}
		return listView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		this.getListView().setAdapter(adapter);
	}

}
