// Part of the backend stand-in (see Backend): the order-history operation.
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/** Order history: the orders the stand-in stored for the user (array "orders"), newest first. */
class HistoryOps {

	static void register(final Backend backend) {
		backend.register("getOrderHistory", form -> {
			JSONArray orders = backend.data.optJSONArray("orders");
			JSONArray mine = new JSONArray();
			for (int i = orders == null ? -1 : orders.length() - 1; i >= 0; i--) {
				JSONObject order = orders.getJSONObject(i);
				if (order.getString("iUserId").equals(form.get("iUserId"))) {
					mine.put(order);
				}
			}
			return Backend.ok(mine);
		});
	}
}
