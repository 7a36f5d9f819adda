/*
 * Feeds a ViewPager from two parallel lists, where index i holds a page fragment and its title.
 */
package com.garterio.impulser1;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TrackPagerAdapter extends FragmentPagerAdapter {

	ArrayList<Fragment> fragments = new ArrayList<>();
	ArrayList<String> titles = new ArrayList<>();

	TrackPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	public Fragment getFragmentByTitle(String title) {
		for (int i = 0; i < titles.size(); i++) {
			// Returns the first fragment whose title matches exactly, or null if none does. A null
			// title throws.
			if (title.contentEquals(titles.get(i))) {
				return fragments.get(i);
			}
		}
		return null;
	}

	void addFragment(Fragment fragment, String title) {
		// Adding to both lists together keeps each fragment at the same index as its title.
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
