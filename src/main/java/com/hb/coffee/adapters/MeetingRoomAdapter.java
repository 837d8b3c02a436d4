/*
 * Shows rooms as the rows of a single section in a header list, each with its name, status text
 * and a coloured tag. A header label appears above row 0 and above any row whose availability
 * differs, ignoring case, from the row before it, so the list is expected to be grouped by
 * availability. availableRoomListSize marks the last row of the leading group, and that row and
 * the final row hide their separator line. Rows are recycled through a ViewHolder stored as the
 * view's tag.
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.coffee.R;
import com.hb.coffee.customviews.headerlistview.SectionAdapter;
import com.hb.coffee.meetingroom.MeetingRoomFragment;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.Room;
import com.hb.lib.coffee.Coffee;

import java.util.List;

public class MeetingRoomAdapter extends SectionAdapter {

	private MeetingRoomFragment fragment;
	private List<Room> rooms;
	private List<Location> locations;
	private LayoutInflater mInflater;
	/**
	 * The number of rooms in the leading group, and row availableRoomListSize-1 hides its bottom
	 * line; with 0, no row matches this rule.
	 */
	private int availableRoomListSize;
	private Coffee coffee;

	public MeetingRoomAdapter(MeetingRoomFragment fragment, Coffee coffee, List<Room> rooms, int availableRoomListSize) {

		this.fragment = fragment;
		this.rooms = rooms;
		this.coffee = coffee;
		this.availableRoomListSize = availableRoomListSize;
		if (fragment.getActivity()!=null) {
			mInflater = (LayoutInflater) (fragment.getActivity())
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int numberOfSections() {
		return 1;
	}

	@Override
	public int numberOfRows(int section) {
		return rooms.size();
	}

	@Override
	public View getRowView(int section, int row, View convertView,	ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.row_meeting_room, null);
			holder = new ViewHolder();

			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtStatusTitle);
			holder.relTitle = (RelativeLayout) convertView.findViewById(R.id.relHeader);
			holder.txtRoomName = (TextView) convertView.findViewById(R.id.txtRoomName);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.txtRoomAvailableTimeStatus);
			convertView.setTag(holder);

		}else{

			holder = (ViewHolder) convertView.getTag();
		}

		//set data
		Room room = rooms.get(row);

		// The first row shows a header only for "available" or "unavailable", and for any other
		// value the header's visibility is not set here.
		if(row==0){

			if(!TextUtils.isEmpty(room.getRoomAvaibility())){

				if(room.getRoomAvaibility().equalsIgnoreCase("available")){

					holder.relTitle.setVisibility(View.VISIBLE);
					holder.txtTitle.setText("Ledige");
				}else if(room.getRoomAvaibility().equalsIgnoreCase("unavailable")){

					holder.relTitle.setVisibility(View.VISIBLE);
					holder.txtTitle.setText("Optaget");
				}
			}
		}else{

			// Example: availabilities available, available, unavailable give a header on row 0,
			// none on row 1, and the "unavailable" label on row 2.
			if(!TextUtils.isEmpty(room.getRoomAvaibility()) && !room.getRoomAvaibility().equalsIgnoreCase(rooms.get(row-1).getRoomAvaibility())){

				if(room.getRoomAvaibility().equalsIgnoreCase("available")){

					holder.relTitle.setVisibility(View.VISIBLE);
					holder.txtTitle.setText("Ledige");
				}else if(room.getRoomAvaibility().equalsIgnoreCase("unavailable")){

					holder.relTitle.setVisibility(View.VISIBLE);
					holder.txtTitle.setText("Optaget");
				}
			}else{

				holder.relTitle.setVisibility(View.GONE);
			}
		}

		// Example: with availableRoomListSize 3 and 5 rooms, rows 2 and 4 hide the line and rows
		// 0, 1 and 3 show it.
		if(row==availableRoomListSize-1){

			convertView.findViewById(R.id.viewlastline).setVisibility(View.INVISIBLE);
		} else if(row==rooms.size()-1){

			if (convertView.findViewById(R.id.viewlastline).getVisibility()==View.VISIBLE) {

				convertView.findViewById(R.id.viewlastline).setVisibility(View.INVISIBLE);
			}
		}else{
			convertView.findViewById(R.id.viewlastline).setVisibility(View.VISIBLE);
		}

		holder.txtRoomName.setText(room.getName());
		holder.txtStatus.setText(room.getRoomStatus());

		// The match is case-sensitive and only on the start of the text, so a null or empty
		// status, or any other status, gets the green tag.
		if(!TextUtils.isEmpty(room.getRoomStatus()) && room.getRoomStatus().startsWith("Unavailable")){

			convertView.findViewById(R.id.imgAvailableTag).setBackgroundResource(R.drawable.offline);
		}else{
			convertView.findViewById(R.id.imgAvailableTag).setBackgroundResource(R.drawable.round_green);
		}

		return convertView;
	}

	/**
	 * No row object is exposed, and callers always receive null.
	 */
	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	private class ViewHolder {

		TextView txtTitle, txtRoomName, txtStatus;
		RelativeLayout relTitle;
		ImageView imgAvailableTag;
	}
}
