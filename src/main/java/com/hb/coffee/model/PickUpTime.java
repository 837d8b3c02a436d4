/*
 * An immutable holder of one time text, set only by the constructor.
 */
package com.hb.coffee.model;

/** A pick-up slot of the basket, e.g. "12:30". */
public class PickUpTime {

	private String time;

	public PickUpTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}
}
