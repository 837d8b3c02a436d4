// Part of the backend stand-in (see Backend): meeting rooms and notifications.
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Meeting rooms (array "meetingRooms": per location, each with its bookings "from"/"to" as "yyyy-MM-dd HH:mm") and
 * notifications (one per order the stand-in stored in "orders").
 */
class RoomOps {

	static void register(final Backend backend) {
		backend.register("getMeetingRooms", form -> {
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			JSONArray rooms = new JSONArray();
			for (JSONObject room : Backend.each(backend.data.getJSONArray("meetingRooms"))) {
				if (room.getString("locationId").equals(form.get("iLocationId"))) {
					String busyUntil = null;
					for (JSONObject booking : Backend.each(room.getJSONArray("bookings"))) {
						if (booking.getString("from").compareTo(now) <= 0 && booking.getString("to").compareTo(now) > 0) {
							busyUntil = booking.getString("to");
						}
					}
					rooms.put(new JSONObject().put("name", room.getString("name"))
							.put("roomAvaibility", busyUntil == null ? "available" : "unavailable")
							.put("roomStatus", busyUntil == null ? "Ledig" : "Unavailable til " + busyUntil));
				}
			}
			return Backend.ok(rooms);
		});
		backend.register("getNotifications", form -> {
			JSONArray orders = backend.data.optJSONArray("orders");
			JSONArray notifications = new JSONArray();
			for (int i = orders == null ? -1 : orders.length() - 1; i >= 0; i--) {
				JSONObject order = orders.getJSONObject(i);
				if (order.getString("iUserId").equals(form.get("iUserId"))) {
					String message = "Ordre nr. " + order.optString("orderCode") + " er modtaget";
					JSONArray products = new JSONArray();
					JSONArray ordered = order.optJSONArray("orderedProducts");
					for (int j = 0; ordered != null && j < ordered.length(); j++) {
						products.put(new JSONObject().put("area", order.optString("area")).put("quantity", ordered.getJSONObject(j).optString("quantity"))
								.put("name", ordered.getJSONObject(j).optString("name")));
					}
					notifications.put(new JSONObject().put("orderCode", order.optString("orderCode")).put("timeAgo", order.optString("orderDate"))
							.put("message", message).put("data", new JSONObject().put("message", message).toString())
							.put("type", "Received").put("products", products));
				}
			}
			return Backend.ok(notifications);
		});
	}
}
