/*
 * Serves a fixed list of fragments to a pager: position n gives the list's n-th fragment, and the
 * count is the list's size.
 */
package it.icontact.android.pdf2ipad.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over the given page fragments.
 */
public class SinglePageFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Kept as passed, without a copy.
	 */
	private List<Fragment> fragments;

	public SinglePageFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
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
