// Stand-in for the WheelView library (com.lukedeighton:wheelview, a modified fork), which no
// registry serves. An adapter over a list: one wheel item per list element.
package com.lukedeighton.wheelview.adapter;

import java.util.List;

import android.graphics.drawable.Drawable;

public abstract class WheelArrayAdapter<T> {

	private final List<T> items;

	public WheelArrayAdapter(List<T> items) {
		this.items = items;
	}

	public abstract Drawable getDrawable(int position);

	public int getCount() {
		return items == null ? 0 : items.size();
	}
}
