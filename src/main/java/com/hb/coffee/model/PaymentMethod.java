/*
 * Holds one payment method of a location, as getPaymentMethods maps it before writing the list to
 * the database. Title, merchant id and key are all text.
 */
package com.hb.coffee.model;

public class PaymentMethod {

	private String title;
	private String merchantId;
	private String secretKey;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
