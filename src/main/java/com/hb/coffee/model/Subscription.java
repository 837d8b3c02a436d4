/*
 * Holds one subscription of a location together with the user's status for it. getSubscriptions
 * maps the list with fromJson and writes it to the database. Every field, the location id
 * included, is text.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class Subscription implements Serializable {

	private String locationId;
	private String name;
	private String content;
	private String userSubscribedStatus;

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserSubscribedStatus() {
		return userSubscribedStatus;
	}

	public void setUserSubscribedStatus(String userSubscribedStatus) {
		this.userSubscribedStatus = userSubscribedStatus;
	}
}
