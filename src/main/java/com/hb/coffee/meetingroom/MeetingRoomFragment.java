package com.hb.coffee.meetingroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.coffee.HomeActivity;
import com.hb.coffee.adapters.MeetingRoomAdapter;
import com.hb.coffee.model.Room;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;

/**
 * The meeting rooms of the user's location: the available ones ("Ledige") first, then the busy ones ("Optaget").
 */
public class MeetingRoomFragment extends BaseFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		((HomeActivity) getActivity()).hideCart();
		update();
		return listView;
	}

	@Override
	public void update() {
		final Coffee coffee = (Coffee) getActivity().getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Room> rooms = AteaFacilityServer.getMeetingRooms(coffee);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setData(coffee, rooms);
						}
					});
				}
			}
		}).start();
	}

	private void setData(Coffee coffee, List<Room> rooms) {
		List<Room> sorted = new ArrayList<Room>();
		for (Room room : rooms) {
			if ("available".equalsIgnoreCase(room.getRoomAvaibility())) {
				sorted.add(room);
			}
		}
		int availableCount = sorted.size();
		for (Room room : rooms) {
			if (!sorted.contains(room)) {
				sorted.add(room);
			}
		}
		listView.setAdapter(new MeetingRoomAdapter(this, coffee, sorted, availableCount));
	}
}
