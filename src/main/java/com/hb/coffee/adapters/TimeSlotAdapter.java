/*
 * Shows a list of PickUpTime values as plain one-line text rows, reusing recycled row views; items
 * and ids are looked up by list position.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hb.coffee.model.PickUpTime;

import java.util.List;

/** One row per pick-up slot, showing its time. */
public class TimeSlotAdapter extends BaseAdapter {

	private final Context context;
	private final List<PickUpTime> pickUpTimes;

	public TimeSlotAdapter(Context context, List<PickUpTime> pickUpTimes) {
		this.context = context;
		this.pickUpTimes = pickUpTimes;
	}

	@Override
	public int getCount() {
		return pickUpTimes.size();
	}

	@Override
	public Object getItem(int position) {
		return pickUpTimes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root view of this platform layout is a TextView, which is why convertView is
			// cast straight to TextView below.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(pickUpTimes.get(position).getTime());
		return convertView;
	}
}
