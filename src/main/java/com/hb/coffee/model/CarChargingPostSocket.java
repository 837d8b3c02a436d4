/*
 * Holds one socket of a charging post, mapped by fromJson from the post's socketList array. Every
 * value arrives as text, a JSON number included. It is Serializable so a post serializes together
 * with its sockets.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class CarChargingPostSocket implements Serializable {

	private String socketStatus;
	private String socketNumber;
	private String socketCode;

	public String getSocketStatus() {
		return socketStatus;
	}

	public void setSocketStatus(String socketStatus) {
		this.socketStatus = socketStatus;
	}

	public String getSocketNumber() {
		return socketNumber;
	}

	public void setSocketNumber(String socketNumber) {
		this.socketNumber = socketNumber;
	}

	public String getSocketCode() {
		return socketCode;
	}

	public void setSocketCode(String socketCode) {
		this.socketCode = socketCode;
	}
}
