/*
 * Holds one order as the server answers it in getOrderHistory, placeOrder and the vending calls.
 * fromJson fills the plain fields and the list of ordered products. It also fills whichever of the
 * subscription, vending and car-charging parts the JSON carries as objects. The class and all its
 * nested parts are Serializable, so a whole order can be serialized at once.
 */
package com.hb.coffee.model;

import java.io.Serializable;
import java.util.List;

public class OrderHistory implements Serializable {

	/**
	 * These two start as "" so a reply without them gives empty text rather than null. The other
	 * text fields are null when absent, because fromJson skips missing keys and JSON nulls.
	 */
	private String paymentMethod = "";
	private String fee = "";
	private String area;
	private String orderCode;
	private String orderId;
	private String totalAmount;
	private String transactionId;
	private String orderDate;
	private String comment;
	private String location;
	/**
	 * Holds "1" or "0". saveAutomateOrder sets it itself after every vending save, overriding
	 * whatever the server's data carried.
	 */
	private String success;
	/**
	 * Mapped element by element to OrderedProduct through the setter's generic type; null when the
	 * JSON has no such array.
	 */
	private List<OrderedProduct> orderedProducts;
	private OrderSubscription orderSubscription;
	private OrderAutomater orderAutomater;
	private OrderCarCharging orderCarCharging;

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public List<OrderedProduct> getOrderedProducts() {
		return orderedProducts;
	}

	public void setOrderedProducts(List<OrderedProduct> orderedProducts) {
		this.orderedProducts = orderedProducts;
	}

	public OrderSubscription getOrderSubscription() {
		return orderSubscription;
	}

	public void setOrderSubscription(OrderSubscription orderSubscription) {
		this.orderSubscription = orderSubscription;
	}

	public OrderAutomater getOrderAutomater() {
		return orderAutomater;
	}

	public void setOrderAutomater(OrderAutomater orderAutomater) {
		this.orderAutomater = orderAutomater;
	}

	public OrderCarCharging getOrderCarCharging() {
		return orderCarCharging;
	}

	public void setOrderCarCharging(OrderCarCharging orderCarCharging) {
		this.orderCarCharging = orderCarCharging;
	}
}
