/*
 * Wraps the charger operations of AteaFacilityServer.callCharger, each sending an operation name
 * followed by key/value pairs and treating a null reply as failure. The default SharedPreferences
 * are the shared state between the calls. The start call stores the start time, post title and
 * ticket and clears the usage keys, and getSocketWattUsage refills those usage keys. The stop call
 * reads the ticket back from preferences, so a session must be started through
 * callStartCarChargingLocalWS before usage polling and stopping mean anything.
 */
package com.hb.coffee.serverutils;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.hb.coffee.model.CarChargingPostSocket;
import com.hb.coffee.model.CarChargingPosts;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.Coffee;

import org.json.JSONObject;

import java.util.List;

/**
 * The charger service: socket states, start permission, charging sessions and their usage. All calls block
 * (callers run them off the UI thread) and return, never throw; on failure the message is in coffee.
 */
public class CarChargerRequest {

	/** Sets each socket's status in place: "0"/"3" free, any other value busy. */
	public static boolean getSocketChargeStatus(Coffee coffee, String ticketCode, List<CarChargingPostSocket> sockets) {
		// A null reply leaves every socket's status untouched and reports false.
		JSONObject statuses = AteaFacilityServer.callCharger("getSocketChargeStatus", coffee, "ticketCode", ticketCode);
		if (statuses == null) {
			return false;
		}
		for (CarChargingPostSocket socket : sockets) {
			// optString yields "" for a socket code missing from the reply, so such a socket gets
			// "" as its status rather than keeping its old one.
			socket.setSocketStatus(statuses.optString(socket.getSocketCode()));
		}
		return true;
	}

	/** Grants or withdraws the start permission on the socket. */
	public static boolean updateSocketChargeStartPermissionStatus(Coffee coffee, String ticketCode, String socketCode, boolean allow) {
		// The flag travels as "1" or "0"; only whether a reply arrived matters, and its content is
		// ignored.
		return AteaFacilityServer.callCharger("updateSocketChargeStartPermissionStatus", coffee, "ticketCode", ticketCode,
				"socketCode", socketCode, "allow", allow ? "1" : "0") != null;
	}

	/** Opens the charging session; stores its start time (GMT+1 wall clock), the post's title and the ticket. */
	public static boolean callStartCarChargingLocalWS(CarChargingPostSocket socket, CarChargingPosts post, Coffee coffee, Activity activity) {
		// The ticket comes from coffee here, but the stop call reads the copy stored below, so
		// both must agree.
		String ticketCode = coffee.getCarChargingObject().getTicketCode();
		JSONObject session = AteaFacilityServer.callCharger("callStartCarChargingLocalWS", coffee, "iUserId", coffee.getUserId_2(),
				"ticketCode", ticketCode, "socketCode", socket.getSocketCode(), "postTitle", post.getPostTitle());
		if (session == null) {
			return false;
		}
		// commit writes synchronously before returning; removing the kWh and cost keys keeps
		// figures from an earlier session from showing until the first usage poll stores new ones.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("CarChargingStartTime", session.optString("startTime"))
				.putString("SelectedChargingPostTitle", post.getPostTitle()).putString("LoginTicketCode", ticketCode)
				.remove("CarChargingKWTotal").remove("CarChargingUnitCost").commit();
		return true;
	}

	/** Stores the session's energy so far (kWh) and its cost (DKK). */
	public static void getSocketWattUsage(Coffee coffee, String ticketCode, String socketCode, Activity activity) {
		JSONObject usage = AteaFacilityServer.callCharger("getSocketWattUsage", coffee, "ticketCode", ticketCode, "socketCode", socketCode);
		// With a null activity the reply is fetched but nothing is stored.
		if (usage != null && activity != null) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("CarChargingKWTotal", usage.optString("kWh"))
					.putString("CarChargingUnitCost", usage.optString("cost")).commit();
		}
	}

	/** Closes the session: answers its charging order (the reply's message in coffee), or null. */
	public static OrderHistory callStopCarChargingLocalWS(String endTime, String paymentMethod, Coffee coffee, Activity activity) {
		// If no session was started, the stored ticket is missing and "" is sent instead.
		JSONObject order = AteaFacilityServer.callCharger("callStopCarChargingLocalWS", coffee, "iUserId", coffee.getUserId_2(),
				"ticketCode", PreferenceManager.getDefaultSharedPreferences(activity).getString("LoginTicketCode", ""),
				"chargingEndTime", endTime, "paymentMethod", paymentMethod);
		// A failed call returns null, so callers must check before using the order.
		return order == null ? null : AteaFacilityServer.orderFromJson(order);
	}
}
