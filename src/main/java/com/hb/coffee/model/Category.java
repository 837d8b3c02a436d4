/*
 * Holds one category of an area, as getCategories maps it before storing it in the database. Id,
 * product count and sequence number stay text, since fromJson turns numbers into their string
 * form.
 */
package com.hb.coffee.model;

public class Category {

	private String id;
	private String name;
	private String productCount;
	private String seqNo;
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

	public String getProductCount() {
		return productCount;
	}

	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}

	public String getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/** The name: ArrayAdapter<Category> shows and filters by it. */
	@Override
	public String toString() {
		return name;
	}
}
