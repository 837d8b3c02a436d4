/*
 * Holds the subscription part of a purchase: start and end date, subscription name and price, all
 * as text. It appears inside OrderHistory and as OrderReceipt's purchase data. fromJson fills it
 * from the orderSubscription object of an order.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class OrderSubscription implements Serializable {

	private String startDate;
	private String endDate;
	private String subscription;
	private String price;

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
