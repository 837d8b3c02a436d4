/*
 * Holds the charger-service login ticket that carChargerLogin maps from its reply and keeps in
 * coffee.
 */
package com.hb.coffee.model;

public class CarChargingLogin {

	private String ticketCode;

	public String getTicketCode() {
		return ticketCode;
	}

	public void setTicketCode(String ticketCode) {
		this.ticketCode = ticketCode;
	}
}
