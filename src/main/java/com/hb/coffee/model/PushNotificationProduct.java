/*
 * Holds one product line of a notification: area, quantity and name, all as text; a numeric
 * quantity arrives in its string form.
 */
package com.hb.coffee.model;

public class PushNotificationProduct {

	private String area;
	private String quantity;
	private String name;

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
