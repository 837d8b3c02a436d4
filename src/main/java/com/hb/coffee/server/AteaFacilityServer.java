package com.hb.coffee.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hb.coffee.db.LocalStorage;
import com.hb.coffee.model.Company;
import com.hb.coffee.model.ExchangeCompanyInfo;
import com.hb.coffee.model.Field;
import com.hb.coffee.model.Location;
import com.hb.coffee.model.Profile;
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
	private static final String SYNC_DATA = "syncData";

	/** HTTP status of the last call. */
	private static int lastStatus;

	/*
	 * ****************** Login, app entry, sync ******************
	 */

	/** Fills the exchange-company list that the logins pick their base company from. */
	public static boolean preUserData(String extra, Coffee coffee) {
		JSONObject reply = call("preUserData", "");
		if (!isSuccess(reply, coffee)) {
			return false;
		}
		coffee.setExchangeCompanyInfoList(listFromJson(reply.optJSONArray("data"), ExchangeCompanyInfo.class));
		return true;
	}

	/** Local and Axcess accounts. */
	public static boolean localLogin(String userName, String password, Coffee coffee, String regid, String loginType) {
		JSONObject reply = call("localLogin", params("vUserName", userName, "vPassword", CommonUtil.getMD5(password),
				"vToken", regid, "loginType", loginType, "iBaseCompanyId", coffee.getBaseCompanyId(), "device_type", "Android"));
		return setUser(reply, password, coffee);
	}

	/** Exchange (initials) and Office365 (e-mail) accounts; a refused login leaves its HTTP status in coffee. */
	public static boolean exchangeLogin(String userName, String password, Coffee coffee, boolean office365, boolean otherCompany) {
		JSONObject reply = call("exchangeLogin", params("vUserName", userName, "vPassword", password,
				"loginType", office365 ? "OFFICE365" : "OWA", "iBaseCompanyId", coffee.getBaseCompanyId(),
				"vToken", coffee.getToken(), "device_type", "Android"));
		coffee.setMicrosoftLoginResponseCode(lastStatus);
		return setUser(reply, password, coffee);
	}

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
		String result = post("syncData", params("iUserId", coffee.getUserId_2(), "iLocationId", coffee.getLocationId()));
		try {
			JSONObject data = new JSONArray(result).getJSONObject(0);
			if (data.has("user_info")) {
				applySyncData(coffee, context, data);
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
			applySyncData(coffee, context, new JSONArray(preferences.getString(SYNC_DATA, "[{}]")).getJSONObject(0));
			coffee.setPassword(preferences.getString("password", null));
		} catch (Exception e) {
			Log.e(TAG, "restoreSyncData: " + e);
		}
	}

	private static void applySyncData(Coffee coffee, Context context, JSONObject data) {
		setUserInfo(data.optJSONObject("user_info"), coffee);
		List<Location> locations = listFromJson(data.optJSONArray("locations"), Location.class);
		coffee.getMySQLiteHelper(context).insertLocations(locations);
		coffee.getMySQLiteHelper(context).insertFirms(listFromJson(data.optJSONArray("firms"), Company.class));
		for (Location location : locations) {
			if (location.getId().equals(coffee.getLocationId())) {
				coffee.setLocation(location.getLocation());
				coffee.setProfileFullAddress(location.getFullAddress());
				coffee.setAreas(location.getAreas());
			}
		}
	}

	private static boolean setUser(JSONObject reply, String password, Coffee coffee) {
		if (!isSuccess(reply, coffee)) {
			return false;
		}
		setUserInfo(reply.optJSONObject("data"), coffee);
		coffee.setPassword(password);
		return true;
	}

	private static void setUserInfo(JSONObject user, Coffee coffee) {
		if (user == null) {
			return;
		}
		coffee.setUserId_2(user.optString("iUserId"));
		coffee.setName(user.optString("name"));
		coffee.setEmail(user.optString("email"));
		coffee.setJobtitle(user.optString("jobtitle"));
		coffee.setCompanyName(user.optString("companyName"));
		coffee.setPhoneNumber(user.optString("phoneNumber"));
		coffee.setUserName(user.optString("userName"));
		coffee.setDepartment(user.optString("department"));
		coffee.setSalaryNumber(user.optString("salaryNumber"));
		coffee.setLocationId(user.optString("locationId"));
		LocalStorage.getInstance(coffee).setUserInfo(fromJson(user, Profile.class));
	}

	/*
	 * ****************** Registration, password, profile ******************
	 */

	/** The sign-up form's fields; never null. */
	public static List<Field> getRegistrationFields(Coffee coffee) {
		JSONObject reply = call("getRegistrationFields", "");
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Field.class) : new ArrayList<Field>();
	}

	public static List<Location> getLocations(Coffee coffee, Context context) {
		JSONObject reply = call("getLocations", "");
		return isSuccess(reply, coffee) ? listFromJson(reply.optJSONArray("data"), Location.class) : new ArrayList<Location>();
	}

	/** Creates a local account from the form body the register screen builds. */
	public static boolean register(String params, Coffee coffee) {
		return isSuccess(call("register", params), coffee);
	}

	/** Asks for a new password for the user with that user name or e-mail; the answer is in coffee's message. */
	public static boolean forgotPassword(String userNameOrEmail, Coffee coffee) {
		JSONObject reply = call("forgotPassword", params("vUserName", userNameOrEmail));
		boolean success = isSuccess(reply, coffee);
		if (success) {
			coffee.setMessage(reply.optString("message"));
		}
		return success;
	}

	/*
	 * ****************** Transport and JSON mapping ******************
	 */

	/** Posts the form and answers the reply object, or null when the server could not be reached or answered no JSON. */
	private static JSONObject call(String operation, String params) {
		try {
			return new JSONObject(post(operation, params));
		} catch (Exception e) {
			return null;
		}
	}

	private static String post(String operation, String params) {
		lastStatus = 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(WSUtils.BASE_URL + operation).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			lastStatus = connection.getResponseCode();
			InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			connection.disconnect();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, operation + ": " + e);
			return "";
		}
	}

	/** True for a reply with success 1; otherwise the reply's message goes to coffee. */
	private static boolean isSuccess(JSONObject reply, Coffee coffee) {
		if (reply != null && reply.optInt("success") == 1) {
			return true;
		}
		coffee.setMessage(reply == null ? "Kunne ikke forbinde til serveren. Prøv igen." : reply.optString("message"));
		return false;
	}

	/** Form body from name/value pairs. */
	static String params(String... nameValues) {
		StringBuilder body = new StringBuilder();
		try {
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
			T bean = type.newInstance();
			for (Method setter : type.getMethods()) {
				String name = setter.getName();
				if (!name.startsWith("set") || name.length() < 4 || setter.getParameterTypes().length != 1) {
					continue;
				}
				String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				if (json.isNull(key)) {
					continue;
				}
				Class<?> parameter = setter.getParameterTypes()[0];
				Object value = json.get(key);
				if (parameter == String.class) {
					setter.invoke(bean, String.valueOf(value));
				} else if (parameter == boolean.class) {
					setter.invoke(bean, json.optBoolean(key) || "1".equals(String.valueOf(value)));
				} else if (parameter == int.class) {
					setter.invoke(bean, json.optInt(key));
				} else if (parameter == List.class && value instanceof JSONArray) {
					Class<?> element = (Class<?>) ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
					setter.invoke(bean, listFromJson((JSONArray) value, element));
				} else if (value instanceof JSONObject) {
					setter.invoke(bean, fromJson((JSONObject) value, parameter));
				}
			}
			return bean;
		} catch (Exception e) {
			Log.e(TAG, "fromJson " + type.getSimpleName() + ": " + e);
			return null;
		}
	}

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
