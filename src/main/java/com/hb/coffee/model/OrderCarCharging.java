/*
 * Holds the car-charging part of an order, mapped by fromJson from the orderCarCharging object of
 * an order's JSON. Every value, price, duration and used kW included, stays text exactly as
 * String.valueOf renders it, so a numeric 12.5 arrives as "12.5". Formatting and arithmetic are
 * left to the caller.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class OrderCarCharging implements Serializable {

	private String chargerName;
	private String totalPrice;
	private String chargingDuration;
	private String usedKW;
	private String chargingEndTime;

	public String getChargerName() {
		return chargerName;
	}

	public void setChargerName(String chargerName) {
		this.chargerName = chargerName;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getChargingDuration() {
		return chargingDuration;
	}

	public void setChargingDuration(String chargingDuration) {
		this.chargingDuration = chargingDuration;
	}

	public String getUsedKW() {
		return usedKW;
	}

	public void setUsedKW(String usedKW) {
		this.usedKW = usedKW;
	}

	public String getChargingEndTime() {
		return chargingEndTime;
	}

	public void setChargingEndTime(String chargingEndTime) {
		this.chargingEndTime = chargingEndTime;
	}
}
