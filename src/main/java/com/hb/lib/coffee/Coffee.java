/*
 * The one Application instance serves as an in-memory store that every screen reaches through
 * getApplication(). It has plain fields with getters and setters for the signed-in user, the area
 * list and the outcome of the last server call, plus three area carts chosen by currentAreaNumber.
 * The values last as long as the process, and initializeCoffee refills them from what the last
 * sync saved. Only getMySQLiteHelper is synchronized; every other field is read and written
 * without locking.
 */
package com.hb.lib.coffee;

import android.app.Application;
import android.content.Context;

import com.hb.coffee.db.bulk.MyBulkSQLiteHelper;
import com.hb.coffee.model.Area;
import com.hb.coffee.model.CarChargingLogin;
import com.hb.coffee.model.Document;
import com.hb.coffee.model.ExchangeCompanyInfo;
import com.hb.coffee.model.Product;
import com.hb.coffee.server.AteaFacilityServer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The application: user globals, the area carts and the result of the last server call.
 */
public class Coffee extends Application {

	/**
	 * token, locationId and selectedFragment start as an empty string, and their setters turn null
	 * into an empty string, so their getters never return null; the other strings start null.
	 */
	private String currentAppVersion, token = "", appFrom, baseCompanyId, message, selectedFragment = "";
	private List<ExchangeCompanyInfo> exchangeCompanyInfoList;
	private int microsoftLoginResponseCode;
	private boolean success, areaInActiveDialogOpen;
	private MyBulkSQLiteHelper mySQLiteHelper;
	private String userId_2, name, email, jobtitle, companyName, phoneNumber, userName, department, password, salaryNumber;
	private String locationId = "", location, profileFullAddress, merchantId, secretKey;
	private List<Area> areas = new ArrayList<Area>();
	private List<Document> documents = new ArrayList<Document>();
	/**
	 * Starts at 0, which selects cartArea1.
	 */
	private int currentAreaNumber;
	/**
	 * The carts are final and handed out by reference, so callers edit them in place, and
	 * clearAllCarts empties them without replacing them.
	 */
	private final List<Product> cartArea1 = new ArrayList<Product>(), cartArea2 = new ArrayList<Product>(), cartArea3 = new ArrayList<Product>();
	private CarChargingLogin carChargingObject;

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
	}

	public String getCurrentAppVersion() {
		return currentAppVersion;
	}

	public void clearAllCarts() {
		cartArea1.clear();
		cartArea2.clear();
		cartArea3.clear();
	}

	/** Offline start: the user globals and areas of the last sync, read back from the device. */
	public void initializeCoffee(Context context) {
		AteaFacilityServer.restoreSyncData(this, context);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token == null ? "" : token;
	}

	public void setAppFrom(String appFrom) {
		this.appFrom = appFrom;
	}

	public String getBaseCompanyId() {
		return baseCompanyId;
	}

	public void setBaseCompanyId(String baseCompanyId) {
		this.baseCompanyId = baseCompanyId;
	}

	public List<ExchangeCompanyInfo> getExchangeCompanyInfoList() {
		return exchangeCompanyInfoList;
	}

	public void setExchangeCompanyInfoList(List<ExchangeCompanyInfo> exchangeCompanyInfoList) {
		this.exchangeCompanyInfoList = exchangeCompanyInfoList;
	}

	public int getMicrosoftLoginResponseCode() {
		return microsoftLoginResponseCode;
	}

	public void setMicrosoftLoginResponseCode(int microsoftLoginResponseCode) {
		this.microsoftLoginResponseCode = microsoftLoginResponseCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getSelectedFragment() {
		return selectedFragment;
	}

	public void setSelectedFragment(String selectedFragment) {
		this.selectedFragment = selectedFragment == null ? "" : selectedFragment;
	}

	/**
	 * Creates the helper on the first call and returns that same helper afterwards. Building it on
	 * the application context keeps it from holding an activity, and synchronized stops two first
	 * callers from building two helpers.
	 */
	public synchronized MyBulkSQLiteHelper getMySQLiteHelper(Context context) {
		if (mySQLiteHelper == null) {
			mySQLiteHelper = new MyBulkSQLiteHelper(context.getApplicationContext());
		}
		return mySQLiteHelper;
	}

	public String getUserId_2() {
		return userId_2;
	}

	public void setUserId_2(String userId_2) {
		this.userId_2 = userId_2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalaryNumber() {
		return salaryNumber;
	}

	public void setSalaryNumber(String salaryNumber) {
		this.salaryNumber = salaryNumber;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId == null ? "" : locationId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setProfileFullAddress(String profileFullAddress) {
		this.profileFullAddress = profileFullAddress;
	}

	public List<Area> getAreas() {
		return areas;
	}

	public void setAreas(List<Area> areas) {
		// A null list becomes an empty one, so getCurrentAreaNumberById can loop over areas
		// without a null check.
		this.areas = areas == null ? new ArrayList<Area>() : areas;
	}

	/** The documents from the last sync, listed in the side menu. */
	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		// Unlike setAreas, this stores null as is, so getDocuments may return null.
		this.documents = documents;
	}

	public int getCurrentAreaNumber() {
		return currentAreaNumber;
	}

	public void setCurrentAreaNumber(int currentAreaNumber) {
		this.currentAreaNumber = currentAreaNumber;
	}

	/**
	 * Returns the 0-based position of the first area whose id equals areaId, or -1 when none does.
	 * Areas with a null id are skipped, and a null areaId never matches because equals(null) is
	 * false.
	 */
	public int getCurrentAreaNumberById(String areaId) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).getId() != null && areas.get(i).getId().equals(areaId)) {
				return i;
			}
		}
		return -1;
	}

	/** The current area's cart, one entry per unit. */
	public List<Product> getCurrentAreaOrderList() {
		// Any value but 1 or 2 falls to cartArea1, including 0, -1 and numbers above 2; e.g. 1
		// gives cartArea2.
		switch (currentAreaNumber) {
		case 1:
			return cartArea2;
		case 2:
			return cartArea3;
		default:
			return cartArea1;
		}
	}

	/** The current area's cart, one entry per distinct product, in cart order. */
	public List<Product> getCurrentAreaUniqOrderList() {
		// The LinkedHashSet drops repeats by Product equals and hashCode while keeping first-seen
		// order, so [A, B, A] gives [A, B]. The result is a new list, and editing it leaves the
		// cart unchanged.
		return new ArrayList<Product>(new LinkedHashSet<Product>(getCurrentAreaOrderList()));
	}

	public List<Product> getCartArea1() {
		return cartArea1;
	}

	public List<Product> getCartArea2() {
		return cartArea2;
	}

	public List<Product> getCartArea3() {
		return cartArea3;
	}

	public boolean isAreaInActiveDialogOpen() {
		return areaInActiveDialogOpen;
	}

	/**
	 * StaticUtils.showAreaUnAvailableDialog raises this while its dialog shows and lowers it on
	 * dismiss.
	 */
	public void setAreaInActiveDialogOpen(boolean areaInActiveDialogOpen) {
		this.areaInActiveDialogOpen = areaInActiveDialogOpen;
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

	public CarChargingLogin getCarChargingObject() {
		return carChargingObject;
	}

	public void setCarChargingObject(CarChargingLogin carChargingObject) {
		this.carChargingObject = carChargingObject;
	}
}
