/*
 * Groups products in pairs for one row; the products list starts empty and containsBranded is a
 * plain flag set by callers.
 */
package com.hb.coffee.model;

import java.util.ArrayList;
import java.util.List;

public class ProductDuo {

	private List<Product> products = new ArrayList<Product>();
	private boolean containsBranded;

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public boolean isContainsBranded() {
		return containsBranded;
	}

	public void setContainsBranded(boolean containsBranded) {
		this.containsBranded = containsBranded;
	}

	/** True when the row holds two products. */
	public boolean isComplete() {
		// Any size of two or more counts as complete, so an overfilled row still passes.
		return products.size() >= 2;
	}
}
