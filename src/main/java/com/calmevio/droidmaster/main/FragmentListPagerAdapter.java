/*
 * Maps pager positions straight to indices of the list it holds. FragmentPagerAdapter keeps
 * fragments it has created by position.
 */
package com.calmevio.droidmaster.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter whose pages are the fragments of a given list, in list order.
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list is kept rather than copied, so the caller's later changes show through getCount and
	 * getItem.
	 */
	private final List<Fragment> fragments;

	public FragmentListPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
