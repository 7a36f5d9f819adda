/*
 * A LinearLayoutManager for RecyclerView that turns off predictive item animations and swallows
 * exceptions thrown while laying out children.
 */
package com.garterio.impulser1;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

class SafeLinearLayoutManager extends LinearLayoutManager {

	public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Returning false makes RecyclerView skip the pre-layout pass that predictive item
		// animations use.
		return false;
	}

	// Layout errors are logged instead of crashing the list.
	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
