/*
 * Holds one location with its address parts, distance and areas. getLocations and applySyncData
 * build it with fromJson. applySyncData then matches its id against coffee's location id and
 * copies the name, full address and areas into coffee.
 */
package com.hb.coffee.model;

import java.util.ArrayList;
import java.util.List;

public class Location {

	private String id;
	private String location;
	private String fullAddress;
	private String streetName;
	private String postalCode;
	private String city;
	private String distance;
	/**
	 * Starts empty; fromJson replaces it with mapped Area beans when the JSON holds an areas
	 * array.
	 */
	private List<Area> areas = new ArrayList<Area>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	/** Never null. */
	public List<Area> getAreas() {
		return areas;
	}

	public void setAreas(List<Area> areas) {
		// Only direct callers can pass null here, since fromJson skips JSON nulls; the empty list
		// then stands in.
		this.areas = areas == null ? new ArrayList<Area>() : areas;
	}
}
