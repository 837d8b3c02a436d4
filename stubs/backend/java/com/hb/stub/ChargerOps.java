// Stand-in for the car chargers' web service (part of the backend stand-in, see Backend).
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * The charger service: posts and their sockets ("chargingPosts"; status "0" free, "3" free with start permission,
 * "2" charging), one ticket per user, and charging sessions ("chargingSessions": start in ms, kWh and cost growing
 * with time at "chargingRate"). Stopping a session stores its charging order in "orders".
 */
class ChargerOps {

	static void register(final Backend backend) throws Exception {
		final JSONObject data = backend.data;
		data.put("chargingSessions", new JSONArray());
		backend.register("carChargerLogin", form -> Backend.ok(new JSONObject().put("ticketCode", "T-" + backend.user(form).getString("iUserId"))
				.put("posts", data.getJSONArray("chargingPosts"))));
		backend.register("getSocketChargeStatus", form -> {
			JSONObject statuses = new JSONObject();
			for (JSONObject post : Backend.each(data.getJSONArray("chargingPosts"))) {
				for (JSONObject socket : Backend.each(post.getJSONArray("socketList"))) {
					statuses.put(socket.getString("socketCode"), socket.getString("socketStatus"));
				}
			}
			return Backend.ok(statuses);
		});
		backend.register("updateSocketChargeStartPermissionStatus", form -> {
			JSONObject socket = socket(data, form.get("socketCode"));
			boolean free = socket.getString("socketStatus").matches("[03]");
			if ("1".equals(form.get("allow"))) {
				if (!free) {
					return Backend.fail("Ladestikket er optaget.");
				}
				socket.put("socketStatus", "3").put("ticketCode", form.get("ticketCode"));
			} else if (free) {
				socket.put("socketStatus", "0").remove("ticketCode");
			}
			return Backend.ok(null);
		});
		backend.register("callStartCarChargingLocalWS", form -> {
			JSONObject socket = socket(data, form.get("socketCode"));
			if (!"3".equals(socket.getString("socketStatus")) || !form.get("ticketCode").equals(socket.optString("ticketCode"))) {
				return Backend.fail("Ladestikket er ikke klar til opladning.");
			}
			socket.put("socketStatus", "2");
			long now = System.currentTimeMillis();
			data.getJSONArray("chargingSessions").put(new JSONObject().put("ticketCode", form.get("ticketCode")).put("iUserId", form.get("iUserId"))
					.put("socketCode", form.get("socketCode")).put("postTitle", form.get("postTitle")).put("start", now));
			return Backend.ok(new JSONObject().put("startTime", format("yyyy-MM-dd HH:mm:ss", now)));
		});
		backend.register("getSocketWattUsage", form -> {
			JSONObject session = session(data, form);
			return Backend.ok(new JSONObject().put("kWh", kWh(data, session)).put("cost", cost(data, session)));
		});
		backend.register("callStopCarChargingLocalWS", form -> {
			JSONObject session = session(data, form);
			data.getJSONArray("chargingSessions").remove(index(data.getJSONArray("chargingSessions"), session));
			socket(data, session.getString("socketCode")).put("socketStatus", "0").remove("ticketCode");
			if (!data.has("orders")) {
				data.put("orders", new JSONArray());
			}
			JSONArray orders = data.getJSONArray("orders");
			long now = System.currentTimeMillis();
			String cost = cost(data, session);
			JSONObject order = new JSONObject().put("iUserId", form.get("iUserId")).put("orderId", String.valueOf(orders.length() + 1))
					.put("orderCode", "EV" + (orders.length() + 1)).put("area", "Ladestander").put("fee", "0").put("totalAmount", cost)
					.put("paymentMethod", form.get("paymentMethod")).put("transactionId", "").put("success", "1")
					.put("orderDate", format("yyyy-MM-dd HH:mm", now))
					.put("orderCarCharging", new JSONObject().put("chargerName", session.getString("postTitle")).put("totalPrice", cost)
							.put("chargingDuration", String.valueOf((now - session.getLong("start")) / 60000)).put("usedKW", kWh(data, session))
							.put("chargingEndTime", form.get("chargingEndTime")));
			orders.put(order);
			return Backend.ok(order).put("message", "Opladningen er stoppet. Du har ladet " + kWh(data, session) + " kWh for " + cost + " DKK.");
		});
	}

	/** The open session of the form's ticket. */
	private static JSONObject session(JSONObject data, Map<String, String> form) throws Exception {
		for (JSONObject session : Backend.each(data.getJSONArray("chargingSessions"))) {
			if (session.getString("ticketCode").equals(form.get("ticketCode"))) {
				return session;
			}
		}
		throw new IllegalArgumentException("Ingen igangværende opladning.");
	}

	private static JSONObject socket(JSONObject data, String code) throws Exception {
		for (JSONObject post : Backend.each(data.getJSONArray("chargingPosts"))) {
			for (JSONObject socket : Backend.each(post.getJSONArray("socketList"))) {
				if (socket.getString("socketCode").equals(code)) {
					return socket;
				}
			}
		}
		throw new IllegalArgumentException("Ukendt ladestik " + code);
	}

	private static int index(JSONArray array, JSONObject item) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** kW of the charger times the whole minutes since the start. */
	private static String kWh(JSONObject data, JSONObject session) throws Exception {
		long minutes = (System.currentTimeMillis() - session.getLong("start")) / 60000;
		return String.format(java.util.Locale.US, "%.2f", minutes * data.getJSONObject("chargingRate").getDouble("kW") / 60);
	}

	/** The rounded kWh times the price, rounded half up to whole øre. */
	private static String cost(JSONObject data, JSONObject session) throws Exception {
		return new BigDecimal(kWh(data, session)).multiply(BigDecimal.valueOf(data.getJSONObject("chargingRate").getDouble("pricePerKWh")))
				.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** The wall clock at GMT+1, as the app reads it. */
	private static String format(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT+1"));
		return format.format(new Date(millis));
	}
}
