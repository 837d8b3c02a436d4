/*
 * Holds one entry of the company list that preUserData fetches; the logins send coffee's base
 * company id as iBaseCompanyId.
 */
package com.hb.coffee.model;

public class ExchangeCompanyInfo {

	private String companyName;
	private String baseCompanyId;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getBaseCompanyId() {
		return baseCompanyId;
	}

	public void setBaseCompanyId(String baseCompanyId) {
		this.baseCompanyId = baseCompanyId;
	}
}
