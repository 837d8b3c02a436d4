/*
 * Stand-in operations for subscriptions and payment methods (part of the backend stand-in, see Backend).
 * Seed data: "subscriptions" (each with its locationId and the ids of the users who have taken it in
 * "subscribers") and "paymentMethods" (a list per location id; element 0 carries the ePay merchant id and key).
 */
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class SubscriptionOps {

	static void register(Backend backend) {
		backend.register("getSubscriptions", form -> {
			String userId = backend.user(form).getString("iUserId");
			JSONArray subscriptions = new JSONArray();
			for (JSONObject subscription : Backend.each(backend.data.getJSONArray("subscriptions"))) {
				if (subscription.getString("locationId").equals(form.get("iLocationId"))) {
					JSONArray subscribers = subscription.getJSONArray("subscribers");
					boolean taken = false;
					for (int i = 0; i < subscribers.length(); i++) {
						taken |= subscribers.getString(i).equals(userId);
					}
					subscriptions.put(new JSONObject(subscription.toString()).put("userSubscribedStatus", taken ? "Aktiv" : "Ikke tilmeldt"));
				}
			}
			return Backend.ok(subscriptions);
		});
		backend.register("getPaymentMethods", form -> {
			JSONArray methods = backend.data.getJSONObject("paymentMethods").optJSONArray(form.get("iLocationId"));
			return methods == null ? Backend.fail("Ingen betalingsmetoder for lokationen.") : Backend.ok(methods);
		});
	}
}
