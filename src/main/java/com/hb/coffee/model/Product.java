/*
 * Holds a product as the catalogue, favourite and stock calls return it, together with the basket
 * state the app adds: order count, chosen options and reservation issue. fromJson fills it from
 * the server's JSON and maps productOptions through ProductOption. freezeStock sends the name,
 * prices, delivery date string and the three selected-option fields back to the server. placeOrder
 * reads orderCount and selectedOptions. Everything but the View takes part in Java serialization.
 */
package com.hb.coffee.model;

import android.view.View;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Product implements Serializable {

	private String id;
	private String name;
	/**
	 * description, selectedOptionsPrices, issue and deliveryDateString start as "". fromJson
	 * leaves them that way when the JSON lacks the key or holds null, so a freshly mapped product
	 * never has them null.
	 */
	private String description = "";
	private String imageURL;
	private String productLable;
	/**
	 * Prices stay text as received, so the number 25 arrives as "25"; arithmetic on them needs
	 * parsing first.
	 */
	private String price;
	private String totalPrice;
	private String stock;
	/**
	 * placeOrder sends this as the product's count. A missing key leaves 0, and fromJson's optInt
	 * also gives 0 for non-numeric text.
	 */
	private int orderCount;
	private String areaId;
	private String categoryId;
	private String categoryName;
	/**
	 * These flags are true for JSON true or "1" through fromJson; any other value makes them
	 * false.
	 */
	private boolean expired;
	private boolean deliverable;
	private boolean favorite;
	private boolean opened;
	/**
	 * transient keeps the View out of Java serialization, as an Android View is not Serializable;
	 * only a setter exists for it.
	 */
	private transient View view;
	/**
	 * Replaced by fromJson with ProductOption beans when the JSON holds a productOptions array;
	 * stays empty otherwise.
	 */
	private List<ProductOption> productOptions = new ArrayList<ProductOption>();
	/**
	 * Sent as is by freezeStock, and joined with ';' across the basket's products by placeOrder.
	 */
	private String selectedOptions;
	private String selectedOptionsPrices = "";
	private String selectedOptionNames;
	/**
	 * fromJson never maps a JSON array onto this Set, so its elements come only from the setter or
	 * from code adding to the returned set.
	 */
	private Set<String> selectedOptionsSet = new HashSet<String>();
	/**
	 * Read from element 0 of a freezeStock answer, where "" means the units were reserved.
	 */
	private String issue = "";
	private String optionNotAvailableIds;
	private String deliveryDateString = "";
	private String deliveryDate;
	private String deliveryTime;
	private String expireDateOnly;
	private String expireTimeOnly;
	private String expireDateString;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getProductLable() {
		return productLable;
	}

	public void setProductLable(String productLable) {
		this.productLable = productLable;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isDeliverable() {
		return deliverable;
	}

	public void setDeliverable(boolean deliverable) {
		this.deliverable = deliverable;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public void setView(View view) {
		this.view = view;
	}

	public List<ProductOption> getProductOptions() {
		return productOptions;
	}

	public void setProductOptions(List<ProductOption> productOptions) {
		this.productOptions = productOptions;
	}

	public String getSelectedOptions() {
		return selectedOptions;
	}

	public void setSelectedOptions(String selectedOptions) {
		this.selectedOptions = selectedOptions;
	}

	public String getSelectedOptionsPrices() {
		return selectedOptionsPrices;
	}

	public void setSelectedOptionsPrices(String selectedOptionsPrices) {
		this.selectedOptionsPrices = selectedOptionsPrices;
	}

	public String getSelectedOptionNames() {
		return selectedOptionNames;
	}

	public void setSelectedOptionNames(String selectedOptionNames) {
		this.selectedOptionNames = selectedOptionNames;
	}

	public Set<String> getSelectedOptionsSet() {
		return selectedOptionsSet;
	}

	public void setSelectedOptionsSet(Set<String> selectedOptionsSet) {
		this.selectedOptionsSet = selectedOptionsSet;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getOptionNotAvailableIds() {
		return optionNotAvailableIds;
	}

	public void setOptionNotAvailableIds(String optionNotAvailableIds) {
		this.optionNotAvailableIds = optionNotAvailableIds;
	}

	public String getDeliveryDateString() {
		return deliveryDateString;
	}

	public void setDeliveryDateString(String deliveryDateString) {
		this.deliveryDateString = deliveryDateString;
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public String getExpireDateOnly() {
		return expireDateOnly;
	}

	public void setExpireDateOnly(String expireDateOnly) {
		this.expireDateOnly = expireDateOnly;
	}

	public String getExpireTimeOnly() {
		return expireTimeOnly;
	}

	public void setExpireTimeOnly(String expireTimeOnly) {
		this.expireTimeOnly = expireTimeOnly;
	}

	public String getExpireDateString() {
		return expireDateString;
	}

	public void setExpireDateString(String expireDateString) {
		this.expireDateString = expireDateString;
	}

	/** The option names for display, with the "#comma#" escape reverted. Never null. */
	public String getSelectedOptionNameWithoutCommaText() {
		// Example: "Large#comma# extra" becomes "Large, extra".
		return selectedOptionNames == null ? "" : selectedOptionNames.replace("#comma#", ",");
	}
}
