package com.garterio.impulser1;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.w;

import java.util.ArrayList;

public class TrackPagerAdapter extends w {

	/**
	 * Parallel lists: entry i of titles names entry i of fragments, and addFragment appends to
	 * both.
	 */
	ArrayList<m> fragments = new ArrayList<>();
	ArrayList<String> titles = new ArrayList<>();

	TrackPagerAdapter(r fm) {
		super(fm);
	}

	@Override
	public m a(int position) {
		return fragments.get(position);
	}

	/**
	 * Returns the first exact title match, or null when none matches.
	 */
	public m getFragmentByTitle(String title) {
		for (int i = 0; i < titles.size(); i++) {
			if (title.contentEquals(titles.get(i))) {
				return fragments.get(i);
			}
		}
		return null;
	}

	void addFragment(m fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public int b() {
		return fragments.size();
	}

	@Override
	public CharSequence b(int position) {
		return titles.get(position);
	}
}
