/*
 * Holds one notification as getNotifications maps it: order code, relative time text, message,
 * type and data, plus the products it lists. fromJson maps those products through
 * PushNotificationProduct.
 */
package com.hb.coffee.model;

import java.util.List;

public class PushNotification {

	private String orderCode;
	private String timeAgo;
	private String message;
	private String type;
	/**
	 * If the JSON holds an object or array here, the field receives its JSON text, because
	 * fromJson passes any value through String.valueOf.
	 */
	private String data;
	/**
	 * null when the JSON carries no products array.
	 */
	private List<PushNotificationProduct> products;

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getTimeAgo() {
		return timeAgo;
	}

	public void setTimeAgo(String timeAgo) {
		this.timeAgo = timeAgo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public List<PushNotificationProduct> getProducts() {
		return products;
	}

	public void setProducts(List<PushNotificationProduct> products) {
		this.products = products;
	}
}
