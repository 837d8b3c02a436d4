/*
 * Holds one meeting room. MeetingRoomFragment treats a room as available when roomAvaibility
 * equals "available" ignoring case. Any other value, null included, counts as busy.
 */
package com.hb.coffee.model;

public class Room {

	private String name;
	private String roomAvaibility;
	private String roomStatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoomAvaibility() {
		return roomAvaibility;
	}

	public void setRoomAvaibility(String roomAvaibility) {
		this.roomAvaibility = roomAvaibility;
	}

	public String getRoomStatus() {
		return roomStatus;
	}

	public void setRoomStatus(String roomStatus) {
		this.roomStatus = roomStatus;
	}
}
