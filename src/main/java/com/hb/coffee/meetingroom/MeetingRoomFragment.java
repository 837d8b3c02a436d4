/*
 * Shows the user's meeting rooms as a list. load fetches them from the server, and setData
 * reorders them so the available rooms come first. It then hands the list and the size of that
 * first group to the adapter.
 */
package com.hb.coffee.meetingroom;

import com.hb.coffee.ListScreenFragment;
import com.hb.coffee.adapters.MeetingRoomAdapter;
import com.hb.coffee.model.Room;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;

/**
 * The meeting rooms of the user's location: the available ones ("Ledige") first, then the busy ones ("Optaget").
 */
public class MeetingRoomFragment extends ListScreenFragment<Room> {

	@Override
	protected List<Room> load(Coffee coffee) {
		return AteaFacilityServer.getMeetingRooms(coffee);
	}

	@Override
	protected void setData(Coffee coffee, List<Room> rooms) {
		// Collects the available rooms first, in server order. The match ignores case, and a null
		// availability counts as busy.
		List<Room> sorted = new ArrayList<Room>();
		for (Room room : rooms) {
			if ("available".equalsIgnoreCase(room.getRoomAvaibility())) {
				sorted.add(room);
			}
		}
		// Taken before the busy rooms are appended, so it is exactly the length of the available
		// group at the head of the list.
		int availableCount = sorted.size();
		for (Room room : rooms) {
			// contains compares by identity, as Room defines no equals, so each remaining room is
			// appended once in server order.
			if (!sorted.contains(room)) {
				sorted.add(room);
			}
		}
		listView.setAdapter(new MeetingRoomAdapter(this, coffee, sorted, availableCount));
	}
}
