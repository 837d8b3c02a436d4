/*
 * Wraps each backend operation in a static method. The method builds a URL-encoded form with
 * params, sends it through post, parses the reply in call and checks it with isSuccess, which
 * leaves the server's message or a connection message in coffee on failure. fromJson and
 * listFromJson turn reply data into model beans by setting each bean property from the JSON key of
 * the same name. Some calls also write their result to coffee's SQLite helper or to shared
 * preferences. The vending calls go through facility to a machine's own base URL, and the only
 * shared state is the per-thread HTTP status in lastStatus.
 */
package com.hb.coffee.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hb.coffee.db.LocalStorage;
import com.hb.coffee.model.CarChargingLogin;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.Category;
import com.hb.coffee.model.Company;
import com.hb.coffee.model.Document;
import com.hb.coffee.model.ExchangeCompanyInfo;
import com.hb.coffee.model.Field;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.model.Product;
import com.hb.coffee.model.Profile;
import com.hb.coffee.model.PushNotification;
import com.hb.coffee.model.Room;
import com.hb.coffee.model.Subscription;
import com.hb.coffee.serverutils.WSUtils;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.Coffee;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's backend calls. Each call posts a form to {@code WSUtils.BASE_URL + <operation>} and reads the
 * JSON reply {"success":1|0,"message":...,"data":...}. All calls block: callers run them off the UI thread.
 * They return, never throw.
 */
public class AteaFacilityServer {

	private static final String TAG = "AteaFacilityServer";
	/**
	 * Preference key under which syncData keeps the last raw sync reply that restoreSyncData
	 * parses again.
	 */
	private static final String SYNC_DATA = "syncData";

	/** HTTP status of the calling thread's last call. */
	private static final ThreadLocal<Integer> lastStatus = new ThreadLocal<Integer>();

	/*
	 * ****************** Login, app entry, sync ******************
	 */

	/** Fills the exchange-company list that the logins pick their base company from. */
	public static boolean preUserData(String extra, Coffee coffee) {
		// The body is empty: unlike the calls after login, this request carries no user id.
		JSONObject reply = call("preUserData", "");
		if (!isSuccess(reply, coffee)) {
			return false;
		}
		// A missing or non-array data gives an empty list, because listFromJson treats a null
		// array as empty; the call still answers true.
		coffee.setExchangeCompanyInfoList(listFromJson(reply.optJSONArray("data"), ExchangeCompanyInfo.class));
		return true;
	}

	/** Local and Axcess accounts. */
	public static boolean localLogin(String userName, String password, Coffee coffee, String regid, String loginType) {
		// Only the MD5 of the password is sent, while setUser keeps the password as typed in
		// coffee. The token is the regid argument and the device type is fixed to Android.
		JSONObject reply = call("localLogin", params("vUserName", userName, "vPassword", CommonUtil.getMD5(password),
				"vToken", regid, "loginType", loginType, "iBaseCompanyId", coffee.getBaseCompanyId(), "device_type", "Android"));
		return setUser(reply, password, coffee);
	}

	/** Exchange (initials) and Office365 (e-mail) accounts; a refused login leaves its HTTP status in coffee. */
	public static boolean exchangeLogin(String userName, String password, Coffee coffee, boolean office365, boolean otherCompany) {
		// Unlike localLogin, the password is sent as typed; office365 chooses the loginType
		// OFFICE365, otherwise OWA.
		JSONObject reply = call("exchangeLogin", params("vUserName", userName, "vPassword", password,
				"loginType", office365 ? "OFFICE365" : "OWA", "iBaseCompanyId", coffee.getBaseCompanyId(),
				"vToken", coffee.getToken(), "device_type", "Android"));
		// Read right after call on the same thread, so it is this request's status: the response
		// code, or 0 when post failed before a response arrived. It is stored whether or not the
		// login succeeds.
		coffee.setMicrosoftLoginResponseCode(lastStatus.get());
		return setUser(reply, password, coffee);
	}

	/**
	 * Reports the start of a session with position and app version, answering only the success
	 * flag. gps must hold at least two values, read as latitude then longitude and sent through
	 * String.valueOf, so 12.5 becomes "12.5".
	 */
	public static boolean appEntryPoint(String extra, Coffee coffee, double[] gps, String loginType) {
		JSONObject reply = call("appEntryPoint", params("iUserId", coffee.getUserId_2(), "loginType", loginType,
				"lat", String.valueOf(gps[0]), "lng", String.valueOf(gps[1]), "appVersion", coffee.getCurrentAppVersion(),
				"vToken", coffee.getToken(), "device_type", "Android"));
		return isSuccess(reply, coffee);
	}

	/**
	 * The user's data set: user info, locations with their areas, firms. It is stored on the device, so
	 * {@link #restoreSyncData} can start the app without a network. Returns the raw reply (a JSON array).
	 */
	public static String syncData(Coffee coffee, Context context, boolean full) {
		// Uses post rather than call, because the raw text is what gets stored. It is returned
		// even when parsing fails, possibly as "" after a network failure.
		String result = post("syncData", params("iUserId", coffee.getUserId_2(), "iLocationId", coffee.getLocationId()));
		try {
			// The reply must be a JSON array whose first element holds the data set; any other
			// shape throws and is only logged.
			JSONObject data = new JSONArray(result).getJSONObject(0);
			// Only a reply with user_info is applied and stored, so an error reply never
			// overwrites the last good sync kept for offline starts.
			if (data.has("user_info")) {
				applySyncData(coffee, context, data);
				// Runs after applySyncData, so a reply that throws while being applied is never
				// stored. commit writes synchronously, before the method returns.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SYNC_DATA, result).commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "syncData: " + e);
		}
		return result;
	}

	/** Reads back the last sync (offline start). */
	public static void restoreSyncData(Coffee coffee, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// With nothing stored, the default "[{}]" yields an empty object. No user info is then
			// set, and empty location, firm and document lists are applied.
			applySyncData(coffee, context, new JSONArray(preferences.getString(SYNC_DATA, "[{}]")).getJSONObject(0));
			// Reached only when the stored data parsed and applied without error; null when no
			// "password" preference exists.
			coffee.setPassword(preferences.getString("password", null));
		} catch (Exception e) {
			Log.e(TAG, "restoreSyncData: " + e);
		}
	}

	/**
	 * Shared by syncData and restoreSyncData, so an online and an offline start leave coffee and
	 * the database in the same state.
	 */
	private static void applySyncData(Coffee coffee, Context context, JSONObject data) {
		// Runs first because it sets coffee's location id from user_info, and the loop below
		// matches the locations against that id.
		setUserInfo(data.optJSONObject("user_info"), coffee);
		List<Location> locations = listFromJson(data.optJSONArray("locations"), Location.class);
		// Locations and firms go to the database; documents stay only in coffee.
		coffee.getMySQLiteHelper(context).insertLocations(locations);
		coffee.getMySQLiteHelper(context).insertFirms(listFromJson(data.optJSONArray("firms"), Company.class));
		coffee.setDocuments(listFromJson(data.optJSONArray("documents"), Document.class));
		// A location whose id equals coffee's location id copies its name, full address and areas
		// into coffee. With no match those coffee values stay as they were.
		for (Location location : locations) {
			if (location.getId().equals(coffee.getLocationId())) {
				coffee.setLocation(location.getLocation());
				coffee.setProfileFullAddress(location.getFullAddress());
				coffee.setAreas(location.getAreas());
			}
		}
	}

	/**
	 * Shared tail of both logins: on success the user fields come from data, and the password
	 * exactly as typed is kept in coffee, where getProfileFieldDetails later reads it.
	 */
	private static boolean setUser(JSONObject reply, String password, Coffee coffee) {
		if (!isSuccess(reply, coffee)) {
			return false;
		}
		setUserInfo(reply.optJSONObject("data"), coffee);
		coffee.setPassword(password);
		return true;
	}

	private static void setUserInfo(JSONObject user, Coffee coffee) {
		// With no user object, coffee and LocalStorage keep their earlier user values.
		if (user == null) {
			return;
		}
		// optString answers "" for a missing key, so an absent field clears the coffee value
		// rather than keeping the old one.
		coffee.setUserId_2(user.optString("iUserId"));
		coffee.setName(user.optString("name"));
		coffee.setEmail(user.optString("email"));
		coffee.setJobtitle(user.optString("jobtitle"));
		coffee.setCompanyName(user.optString("companyName"));
		coffee.setPhoneNumber(user.optString("phoneNumber"));
		coffee.setUserName(user.optString("userName"));
		coffee.setDepartment(user.optString("department"));
		coffee.setSalaryNumber(user.optString("salaryNumber"));
		// This id decides which location applySyncData copies into coffee, and later calls send it
		// as iLocationId.
		coffee.setLocationId(user.optString("locationId"));
		// The same JSON is also mapped onto Profile, which takes only its locationId and userName
		// keys, and handed to LocalStorage.
		LocalStorage.getInstance(coffee).setUserInfo(fromJson(user, Profile.class));
	}

	/*
	 * ****************** Registration, password, profile ******************
	 */

	/** The sign-up form's fields; never null. */
	public static List<Field> getRegistrationFields(Coffee coffee) {
		JSONObject reply = call("getRegistrationFields", "");
		// An empty list on failure, with the message left in coffee by isSuccess.
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Field.class) : new ArrayList<Field>();
	}

	/**
	 * All locations as a list, empty on failure; unlike applySyncData, nothing is written to the
	 * database.
	 */
	public static List<Location> getLocations(Coffee coffee, Context context) {
		JSONObject reply = call("getLocations", "");
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Location.class) : new ArrayList<Location>();
	}

	/** Creates a local account from the form body the register screen builds. */
	public static boolean register(String params, Coffee coffee) {
		// The body goes out unchanged, so the caller must URL-encode it as params does.
		return isSuccess(call("register", params), coffee);
	}

	/** Asks for a new password for the user with that user name or e-mail; the answer is in coffee's message. */
	public static boolean forgotPassword(String userNameOrEmail, Coffee coffee) {
		// The single field vUserName carries either the user name or the e-mail.
		JSONObject reply = call("forgotPassword", params("vUserName", userNameOrEmail));
		boolean success = isSuccess(reply, coffee);
		if (success) {
			// On failure isSuccess has already put the error there, so coffee's message is
			// meaningful after either outcome.
			coffee.setMessage(reply.optString("message"));
		}
		return success;
	}

	/** The local user's editable profile fields with their values; the password shows as typed at login. Null on failure. */
	public static List<Field> getProfileFieldDetails(Coffee coffee) {
		JSONObject reply = call("getProfileFieldDetails", params("iUserId", coffee.getUserId_2()));
		if (!isSuccess(reply, coffee)) {
			return null;
		}
		List<Field> fields = listFromJson(reply.optJSONArray("data"), Field.class);
		// Each field named vPassword gets coffee's stored password as its value, overwriting
		// whatever the server sent.
		for (Field field : fields) {
			if ("vPassword".equals(field.getName())) {
				field.setValue(coffee.getPassword());
			}
		}
		return fields;
	}

	/** Saves the profile (or only the password) from the form body the profile screen builds. */
	public static boolean saveProfile(String params, Coffee coffee) {
		// Like register, the caller builds and encodes the body.
		return isSuccess(call("saveProfile", params), coffee);
	}

	/*
	 * ****************** Subscriptions, payment methods ******************
	 */

	/** The location's subscriptions with the user's status, stored in the DB; never null. */
	public static List<Subscription> getSubscriptions(Coffee coffee, Context context) {
		// The location comes from coffee, not from an argument.
		JSONObject reply = call("getSubscriptions", params("iUserId", coffee.getUserId_2(), "iLocationId", coffee.getLocationId()));
		if (!isSuccess(reply, coffee)) {
			return new ArrayList<Subscription>();
		}
		List<Subscription> subscriptions = listFromJson(reply.optJSONArray("data"), Subscription.class);
		// Written only after a successful reply, so a failure leaves the stored subscriptions
		// untouched.
		coffee.getMySQLiteHelper(context).insertSubscriptions(subscriptions);
		return subscriptions;
	}

	/**
	 * The location's payment methods, stored in the DB; element 0 carries the ePay merchant id and key. Never null;
	 * an empty list leaves its message in coffee, as a failure does.
	 */
	public static List<PaymentMethod> getPaymentMethods(String locationId, Coffee coffee, Context context, String extra) {
		// Uses the locationId argument, which may differ from coffee's own location.
		JSONObject reply = call("getPaymentMethods", params("iUserId", coffee.getUserId_2(), "iLocationId", locationId));
		if (!isSuccess(reply, coffee)) {
			return new ArrayList<PaymentMethod>();
		}
		List<PaymentMethod> methods = listFromJson(reply.optJSONArray("data"), PaymentMethod.class);
		// An empty list still counts as success: the message is set for the caller, and the empty
		// list is written to the database all the same.
		if (methods.isEmpty()) {
			coffee.setMessage("Ingen betalingsmetoder for lokationen.");
		}
		coffee.getMySQLiteHelper(context).insertPaymentMethods(methods);
		return methods;
	}

	/*
	 * ****************** Order history ******************
	 */

	/** The user's orders of every kind, newest first; never null. */
	public static List<OrderHistory> getOrderHistory(Coffee coffee) {
		JSONObject reply = call("getOrderHistory", params("iUserId", coffee.getUserId_2()));
		// Failure gives an empty list with the message in coffee, so an empty result alone does
		// not tell failure from no orders.
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), OrderHistory.class) : new ArrayList<OrderHistory>();
	}

	/*
	 * ****************** Meeting rooms, notifications ******************
	 */

	/** The meeting rooms of the user's location, each "available" or "unavailable" now; never null. */
	public static List<Room> getMeetingRooms(Coffee coffee) {
		JSONObject reply = call("getMeetingRooms", params("iUserId", coffee.getUserId_2(), "iLocationId", coffee.getLocationId()));
		// Nothing is cached here; each call asks the server again for the current availability.
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Room.class) : new ArrayList<Room>();
	}

	/** The user's notifications, newest first; never null. */
	public static List<PushNotification> getNotifications(Coffee coffee) {
		JSONObject reply = call("getNotifications", params("iUserId", coffee.getUserId_2()));
		// Failure gives an empty list, with the message in coffee.
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), PushNotification.class) : new ArrayList<PushNotification>();
	}

	/*
	 * ****************** Catalogue and favourites ******************
	 */

	/** The area's categories, stored in the DB (the screen re-reads them there); null on failure. */
	public static List<Category> getCategories(String areaId, Coffee coffee, Context context) {
		// The database copy is keyed by areaId.
		JSONObject reply = call("getCategories", params("iUserId", coffee.getUserId_2(), "iAreaId", areaId));
		if (!isSuccess(reply, coffee)) {
			// Null, not an empty list, marks failure, so callers can tell a failed request from an
			// area without categories.
			return null;
		}
		List<Category> categories = listFromJson(reply.optJSONArray("data"), Category.class);
		coffee.getMySQLiteHelper(context).insertCategories(areaId, categories);
		return categories;
	}

	/** "Active" while the area is open; never null. */
	public static String getCategoriesResumeStatus(String areaId, Coffee coffee, Context context) {
		// Answers the reply's data as text, or "" on failure, through status.
		return status(call("getCategoriesResumeStatus", params("iUserId", coffee.getUserId_2(), "iAreaId", areaId)), coffee);
	}

	/** The category's products, stored in the DB for the detail screen; never null. */
	public static List<Product> getProducts(String areaId, String categoryId, Coffee coffee, Context context) {
		JSONObject reply = call("getProducts", params("iUserId", coffee.getUserId_2(), "iAreaId", areaId, "iCategoryId", categoryId));
		if (!isSuccess(reply, coffee)) {
			return new ArrayList<Product>();
		}
		List<Product> products = listFromJson(reply.optJSONArray("data"), Product.class);
		// Each product is written to the database one by one through updateProduct.
		for (Product product : products) {
			coffee.getMySQLiteHelper(context).updateProduct(product);
		}
		return products;
	}

	/** The product with its options and the user's favourite flag and options, or null. */
	public static Product getProduct(Coffee coffee, String categoryId, String areaId, String productId, String extra, Context context) {
		JSONObject reply = call("getProduct", params("iUserId", coffee.getUserId_2(), "iAreaId", areaId, "iProductId", productId));
		// A reply without a data object also answers null, because fromJson fails on a null object
		// and answers null.
		return isSuccess(reply, coffee) ? fromJson(reply.optJSONObject("data"), Product.class) : null;
	}

	/** "Active" while the product's area is open; never null. */
	public static String getProductResumeStatus(Coffee coffee, String categoryId, String areaId, String productId, String extra, Context context) {
		return status(call("getProductResumeStatus", params("iUserId", coffee.getUserId_2(), "iAreaId", areaId, "iProductId", productId)), coffee);
	}

	/**
	 * Sends add or remove as the action, together with the product id and the selected options,
	 * and answers only the success flag.
	 */
	public static boolean addRemoveFavorites(String productId, String selectedOptions, boolean add, Coffee coffee) {
		return isSuccess(call("addRemoveFavorites", params("iUserId", coffee.getUserId_2(), "iProductId", productId,
				"selectedOptions", selectedOptions, "action", add ? "add" : "remove")), coffee);
	}

	/** The user's favourite products, each with its options and the favourite's selected options; never null. */
	public static List<Product> getFavorites(Coffee coffee) {
		JSONObject reply = call("getFavorites", params("iUserId", coffee.getUserId_2()));
		// Failure gives an empty list, with the message in coffee.
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Product.class) : new ArrayList<Product>();
	}

	/*
	 * ****************** Stock, basket and order ******************
	 */

	/**
	 * Reserves count units of the product, sending the basket's view of it so the server can report what
	 * changed. Element 0 of the answer is the server's product with its issue ("" = reserved); null on failure.
	 */
	public static List<Product> freezeStock(String userId, Coffee coffee, Product product, int count) {
		// The user id comes from the argument, not from coffee. count is sent as decimal text, so
		// 3 becomes "3", and params turns any null product field into an empty value.
		JSONObject reply = call("freezeStock", params("iUserId", userId, "iProductId", product.getId(), "iAreaId", product.getAreaId(),
				"count", String.valueOf(count), "name", product.getName(), "price", product.getPrice(), "totalPrice", product.getTotalPrice(),
				"deliveryDateString", product.getDeliveryDateString(), "selectedOptions", product.getSelectedOptions(),
				"selectedOptionsPrices", product.getSelectedOptionsPrices(), "selectedOptionNames", product.getSelectedOptionNames()));
		// The outcome is also kept in coffee's success flag, so callers can check coffee as well
		// as the return value.
		coffee.setSuccess(isSuccess(reply, coffee));
		// On success the list is empty when the reply has no data array.
		return coffee.isSuccess() ? listFromJson(reply.optJSONArray("data"), Product.class) : null;
	}

	/** Gives count reserved units of the product back to stock. */
	public static boolean releaseStock(Coffee coffee, Product product, int count) {
		// Uses coffee's user id, unlike freezeStock, and answers only the success flag.
		return isSuccess(call("releaseStock", params("iUserId", coffee.getUserId_2(), "iProductId", product.getId(),
				"count", String.valueOf(count))), coffee);
	}

	/**
	 * Orders the basket's distinct products (their units were reserved by freezeStock) for pickUpTime ("" = the
	 * products' own) with the payment method; answers the stored order, null on failure.
	 */
	public static OrderHistory placeOrder(Coffee coffee, String area, List<Product> products, String pickUpTime, String paymentMethod) {
		// Builds three parallel strings in product order; ids and counts are comma-separated, and
		// options are joined with ';'. Example: product 7 with 2 units and options "a", then
		// product 9 with 1 unit and options "b,c", give "7,9", "2,1" and "a;b,c". The i-th entry
		// of each string belongs to the same product, and an empty list sends three empty strings.
		String ids = "", counts = "", options = "";
		for (int i = 0; i < products.size(); i++) {
			ids += (i == 0 ? "" : ",") + products.get(i).getId();
			// The count is the product's orderCount, not the number of times the product appears
			// in the list.
			counts += (i == 0 ? "" : ",") + products.get(i).getOrderCount();
			options += (i == 0 ? "" : ";") + products.get(i).getSelectedOptions();
		}
		JSONObject reply = call("placeOrder", params("iUserId", coffee.getUserId_2(), "area", area, "productIds", ids, "counts", counts,
				"selectedOptions", options, "pickUpTime", pickUpTime, "paymentMethod", paymentMethod));
		// Failure, or a reply without a data object, answers null with the message in coffee.
		return isSuccess(reply, coffee) ? fromJson(reply.optJSONObject("data"), OrderHistory.class) : null;
	}

	/**
	 * Shared by the resume-status calls: the data as text on success, "" on failure.
	 */
	private static String status(JSONObject reply, Coffee coffee) {
		return isSuccess(reply, coffee) ? reply.optString("data") : "";
	}

	/*
	 * ****************** Vending machines ("Automater") ******************
	 */

	/** Puts the amount (kroner) on the machine at baseURL as credit and starts a vend; answers its operation id, "" on failure. */
	public static String submitVoucher(String baseURL, String imei, String amount, String tenant, String userName, String password) {
		// Goes to the machine's baseURL through facility rather than to the app's backend, so
		// coffee's message is not touched.
		JSONObject data = facility(baseURL, "submitVoucher", params("imei", imei, "amount", amount, "tenant", tenant,
				"userName", userName, "password", password));
		// Also "" when a successful reply has no operationId, since optString defaults to "".
		return data == null ? "" : data.optString("operationId");
	}

	/** The vend's state: PENDING, EXECUTING, SUCCESSFUL or FAILED; ERROR when the machine cannot tell. */
	public static String getStatus(String baseURL, String operationId, String tenant, String userName, String password) {
		JSONObject data = facility(baseURL, "getStatus", params("operationId", operationId, "tenant", tenant,
				"userName", userName, "password", password));
		// ERROR also covers a successful reply whose data lacks a status.
		return data == null ? "ERROR" : data.optString("status", "ERROR");
	}

	/** [0] what the machine charged, in øre; [1] the machine's reference, for {@link #saveAutomateConfirm}. */
	public static String[] getTotalPaidAmount(String baseURL, String operationId, String tenant, String userName, String password) {
		JSONObject data = facility(baseURL, "getTotalPaidAmount", params("operationId", operationId, "tenant", tenant,
				"userName", userName, "password", password));
		// On failure the amount is "0" and the reference is empty; missing keys in a good reply
		// give the same defaults.
		return data == null ? new String[] { "0", "" } : new String[] { data.optString("paidAmount", "0"), data.optString("reference") };
	}

	/** Records the vend of that operation as pending; the backend settles it when the operation ends. Success "1" or "0". */
	public static OrderHistory vendingPurchaseSaveAutomate(Coffee coffee, String spotLocation, String model, String status, String amount,
			String paymentMethod, String paymentType, String transactionId, String fee, String extra, String operationId, String extra2) {
		// Sends the same form as saveAutomate plus operationId; both go through saveAutomateOrder.
		return saveAutomateOrder("vendingPurchaseSaveAutomate", coffee, params("iUserId", coffee.getUserId_2(), "spotLocation", spotLocation,
				"model", model, "status", status, "amount", amount, "paymentMethod", paymentMethod, "transactionId", transactionId,
				"fee", fee, "operationId", operationId));
	}

	/** Records a vending purchase (the older flow, without an operation id). Success "1" or "0". */
	public static OrderHistory saveAutomate(Coffee coffee, String spotLocation, String model, String status, String price,
			String paymentMethod, String paymentType, String transactionId, String fee) {
		// The price argument travels under the key amount, as in the operation-id flow.
		return saveAutomateOrder("saveAutomate", coffee, params("iUserId", coffee.getUserId_2(), "spotLocation", spotLocation,
				"model", model, "status", status, "amount", price, "paymentMethod", paymentMethod, "transactionId", transactionId, "fee", fee));
	}

	/** Confirms a salary/department order at the amount the machine charged; "1" = confirmed, else "0". */
	public static String saveAutomateConfirm(Coffee coffee, String orderId, String totalPaidAmount, String action, String reference) {
		// totalPaidAmount is sent as totalAmount, with the reference that getTotalPaidAmount
		// answered.
		JSONObject reply = call("saveAutomateConfirm", params("iUserId", coffee.getUserId_2(), "orderId", orderId,
				"totalAmount", totalPaidAmount, "action", action, "reference", reference));
		return isSuccess(reply, coffee) ? "1" : "0";
	}

	/** The stored order, never null. */
	private static OrderHistory saveAutomateOrder(String operation, Coffee coffee, String params) {
		// Never answers null, so callers can read getSuccess directly. A failed call, or data that
		// cannot be mapped, gives an empty OrderHistory with success "0".
		JSONObject reply = call(operation, params);
		OrderHistory order = isSuccess(reply, coffee) ? fromJson(reply.optJSONObject("data"), OrderHistory.class) : null;
		if (order == null) {
			order = new OrderHistory();
			order.setSuccess("0");
		} else {
			// Set here whatever success value the server's data carried.
			order.setSuccess("1");
		}
		return order;
	}

	/** A call to a machine's facility service; answers the reply's data, or null on failure. */
	private static JSONObject facility(String baseURL, String operation, String params) {
		try {
			JSONObject reply = new JSONObject(post(baseURL, operation, params));
			// optInt lets both 1 and "1" pass. Any other success value, a missing data object, or
			// unparsable text such as the "" post answers after a network failure gives null.
			return reply.optInt("success") == 1 ? reply.optJSONObject("data") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * ****************** Car charging (the charger service, for CarChargerRequest) ******************
	 */

	/** Logs the user in to the charger service (the ticket goes to coffee) and answers its charging posts; never null. */
	public static List<CarChargingPosts> carChargerLogin(Coffee coffee) {
		// Failure gives an empty list with the message in coffee, and then no ticket is stored.
		JSONObject reply = call("carChargerLogin", params("iUserId", coffee.getUserId_2()));
		if (!isSuccess(reply, coffee)) {
			return new ArrayList<CarChargingPosts>();
		}
		// The same data object yields both the login, whose ticketCode is kept in coffee, and the
		// posts array mapped to CarChargingPosts.
		coffee.setCarChargingObject(fromJson(reply.optJSONObject("data"), CarChargingLogin.class));
		return listFromJson(reply.optJSONObject("data").optJSONArray("posts"), CarChargingPosts.class);
	}

	/** A charger operation: the reply's data (an empty object when it has none), or null with the message in coffee. */
	public static JSONObject callCharger(String operation, Coffee coffee, String... nameValues) {
		// nameValues alternate names and values and go straight to params.
		JSONObject reply = call(operation, params(nameValues));
		if (!isSuccess(reply, coffee)) {
			return null;
		}
		// On success the server's message is also put in coffee, so callers can show a message
		// after either outcome.
		coffee.setMessage(reply.optString("message"));
		// An empty object rather than null keeps null reserved for failure.
		return reply.optJSONObject("data") == null ? new JSONObject() : reply.optJSONObject("data");
	}

	/**
	 * Public entry to the bean mapping for order JSON obtained elsewhere; null when mapping fails.
	 */
	public static OrderHistory orderFromJson(JSONObject json) {
		return fromJson(json, OrderHistory.class);
	}

	/*
	 * ****************** Transport and JSON mapping ******************
	 */

	/** Posts the form and answers the reply object, or null when the server could not be reached or answered no JSON. */
	private static JSONObject call(String operation, String params) {
		try {
			// Any exception, including parsing the "" that post answers on a network failure or a
			// non-JSON page, becomes null, which isSuccess reports as a connection failure.
			return new JSONObject(post(operation, params));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Every backend call goes to WSUtils.BASE_URL.
	 */
	private static String post(String operation, String params) {
		return post(WSUtils.BASE_URL, operation, params);
	}

	/** Posts the form to {@code baseURL + operation}: the app's backend, or a vending machine's facility service. */
	private static String post(String baseURL, String operation, String params) {
		// Reset first so a failure before any response leaves 0 rather than the previous call's
		// status on this thread.
		lastStatus.set(0);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + operation).openConnection();
			// Waits up to 15 seconds to connect and 30 seconds for each read; a timeout throws and
			// ends in the "" answer.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Enabling output makes HttpURLConnection send a POST with the form as its body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			lastStatus.set(status);
			// Statuses of 400 and above are read from the error stream, so a JSON error reply from
			// the server still reaches isSuccess. getErrorStream can answer null, and the loop
			// then reads nothing and the result is "".
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Stops when read signals the end of the stream with -1.
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			connection.disconnect();
			// Decoded as UTF-8, matching the charset declared for the request.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, operation + ": " + e);
			// Any failure, such as a bad URL, a timeout or an I/O error, is logged and answered as
			// "".
			return "";
		}
	}

	/** True for a reply with success 1; otherwise the reply's message goes to coffee. */
	private static boolean isSuccess(JSONObject reply, Coffee coffee) {
		// optInt also accepts "1" as text. A successful call leaves coffee's previous message in
		// place.
		if (reply != null && reply.optInt("success") == 1) {
			return true;
		}
		// A null reply means no parsable answer arrived, so a fixed connection message is used; a
		// reply without a message gives "".
		coffee.setMessage(reply == null ? "Kunne ikke forbinde til serveren. Prøv igen." : reply.optString("message"));
		return false;
	}

	/** Form body from name/value pairs. */
	static String params(String... nameValues) {
		// Names are written as given and only values are URL-encoded, with nulls becoming empty
		// values. Example: params("a", "x y", "b", null) gives "a=x+y&b=".
		StringBuilder body = new StringBuilder();
		try {
			// Steps by two: even indices are names, odd ones their values.
			for (int i = 0; i < nameValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(TAG, "params: " + e);
		}
		return body.toString();
	}

	/** Fills a bean through its setters: each JSON key names a property; lists and objects are mapped in turn. */
	static <T> T fromJson(JSONObject json, Class<T> type) {
		try {
			// A type without a public no-argument constructor, such as PickUpTime, makes this
			// throw, and the result is null.
			T bean = type.newInstance();
			// Only public setters with exactly one parameter are used; getMethods lists them in no
			// fixed order and includes inherited ones.
			for (Method setter : type.getMethods()) {
				String name = setter.getName();
				if (!name.startsWith("set") || name.length() < 4 || setter.getParameterTypes().length != 1) {
					continue;
				}
				// The key is the setter name without "set", with its first letter lower-cased:
				// setImageURL reads "imageURL" and setUserName reads "userName".
				String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				// isNull is true for a missing key and for JSON null, so such properties keep
				// their field defaults, such as the "" defaults in the beans.
				if (json.isNull(key)) {
					continue;
				}
				Class<?> parameter = setter.getParameterTypes()[0];
				Object value = json.get(key);
				if (parameter == String.class) {
					// Any JSON value becomes text: the number 5 gives "5", and an object or array
					// gives its JSON text.
					setter.invoke(bean, String.valueOf(value));
				} else if (parameter == boolean.class) {
					// JSON true, the text "true", and 1 or "1" all count as true; anything else is
					// false.
					setter.invoke(bean, json.optBoolean(key) || "1".equals(String.valueOf(value)));
				} else if (parameter == int.class) {
					// optInt parses numbers and numeric text; anything else sets 0.
					setter.invoke(bean, json.optInt(key));
				} else if (parameter == List.class && value instanceof JSONArray) {
					// The element class comes from the setter's generic parameter, so List<Area>
					// maps each array element to Area.
					Class<?> element = (Class<?>) ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
					setter.invoke(bean, listFromJson((JSONArray) value, element));
				} else if (value instanceof JSONObject) {
					// Any other parameter type receives a nested bean when the value is an object.
					// A value matching no branch, such as an array for a Set parameter, leaves the
					// property as it was.
					setter.invoke(bean, fromJson((JSONObject) value, parameter));
				}
			}
			return bean;
		} catch (Exception e) {
			// Any failure drops the whole bean: it is logged and null is returned, also when json
			// itself is null.
			Log.e(TAG, "fromJson " + type.getSimpleName() + ": " + e);
			return null;
		}
	}

	/**
	 * A null array gives an empty list, and elements that are not objects are skipped, so the
	 * result is never null.
	 */
	static <T> List<T> listFromJson(JSONArray array, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(fromJson(item, type));
			}
		}
		return list;
	}
}
