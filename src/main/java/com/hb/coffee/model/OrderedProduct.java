/*
 * Holds one line of an order, mapped by fromJson from an order's orderedProducts array. Quantity,
 * total and orderId stay text as received, and the option names come with commas escaped as
 * "#comma#".
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class OrderedProduct implements Serializable {

	private String quantity;
	private String name;
	private String total;
	/**
	 * Starts as "" so the display getter has text even when the JSON omits the key. The getter's
	 * null check covers a null passed to the setter.
	 */
	private String selectedOptionsNames = "";
	private String deliveryTime2;
	private String categoryName;
	private String orderId;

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

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getSelectedOptionsNames() {
		return selectedOptionsNames;
	}

	public void setSelectedOptionsNames(String selectedOptionsNames) {
		this.selectedOptionsNames = selectedOptionsNames;
	}

	public String getDeliveryTime2() {
		return deliveryTime2;
	}

	public void setDeliveryTime2(String deliveryTime2) {
		this.deliveryTime2 = deliveryTime2;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/** The option names with the "#comma#" escape reverted. */
	public String getSelectedOptionsWithoutCommaText() {
		// Example: "Milk#comma# sugar" becomes "Milk, sugar".
		return selectedOptionsNames == null ? "" : selectedOptionsNames.replace("#comma#", ",");
	}
}
