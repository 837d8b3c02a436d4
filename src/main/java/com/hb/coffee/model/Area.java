/*
 * Holds one area of a location; fromJson fills it from each element of a location's areas array.
 */
package com.hb.coffee.model;

public class Area {

	private String id;
	private String name;
	private String imageURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
