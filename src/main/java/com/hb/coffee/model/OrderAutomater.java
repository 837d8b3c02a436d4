/*
 * Holds the vending-machine part of an order: machine name, price and title, mapped from the
 * orderAutomater object of an order's JSON. It is Serializable as part of OrderHistory.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class OrderAutomater implements Serializable {

	private String deviceName;
	private String price;
	private String title;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
