/*
 * Holds one field of the registration or profile form. fromJson sets mandatory from true or "1",
 * and getProfileFieldDetails overwrites the value of the field named vPassword with coffee's
 * password.
 */
package com.hb.coffee.model;

public class Field {

	private String name;
	private String placeHolder;
	private String value;
	private boolean mandatory;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
