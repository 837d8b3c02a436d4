/*
 * Pairs an order with the data of a subscription purchase; both parts are Serializable, so the
 * receipt serializes as a whole.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class OrderReceipt implements Serializable {

	private OrderHistory orderHistory;
	private OrderSubscription buySubscriptionData;

	public OrderHistory getOrderHistory() {
		return orderHistory;
	}

	public void setOrderHistory(OrderHistory orderHistory) {
		this.orderHistory = orderHistory;
	}

	public OrderSubscription getBuySubscriptionData() {
		return buySubscriptionData;
	}

	public void setBuySubscriptionData(OrderSubscription buySubscriptionData) {
		this.buySubscriptionData = buySubscriptionData;
	}
}
