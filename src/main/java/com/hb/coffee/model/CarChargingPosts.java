/*
 * Holds one charging post and its sockets, as carChargerLogin maps them from the reply's posts
 * array.
 */
package com.hb.coffee.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarChargingPosts implements Serializable {

	private String postTitle;
	/**
	 * Starts empty and is replaced by fromJson only when the JSON holds a socketList array.
	 */
	private List<CarChargingPostSocket> socketList = new ArrayList<CarChargingPostSocket>();

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public List<CarChargingPostSocket> getSocketList() {
		return socketList;
	}

	public void setSocketList(List<CarChargingPostSocket> socketList) {
		this.socketList = socketList;
	}
}
