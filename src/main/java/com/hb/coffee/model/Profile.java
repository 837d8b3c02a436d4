/*
 * setUserInfo maps the whole user_info object onto this bean, so only its locationId and userName
 * keys are kept, for LocalStorage.
 */
package com.hb.coffee.model;

public class Profile {

	private String locationId;
	private String userName;

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
