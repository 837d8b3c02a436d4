/*
 * Holds one option of a product, mapped from a product's productOptions array; id, name, price and
 * status stay text as received.
 */
package com.hb.coffee.model;

import java.io.Serializable;

public class ProductOption implements Serializable {

	private String id;
	private String name;
	private String price;
	private String status;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** False when the stored status is "Disable". */
	public boolean isActive() {
		// The check ignores case, so "disable" also deactivates; a null or any other status counts
		// as active.
		return !"Disable".equalsIgnoreCase(status);
	}

	/** The name for display: a comma inside a name travels as "#comma#". */
	public String getNameWithCommaChange() {
		// Example: "Oat#comma# milk" becomes "Oat, milk".
		return name == null ? "" : name.replace("#comma#", ",");
	}
}
