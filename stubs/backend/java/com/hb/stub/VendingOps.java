/*
 * Stand-in for a vending machine's own web service (the facility service at the "baseURL" in the machine's QR code),
 * served under "facility/", i.e. baseURL = url() + "facility/"; plus the backend's vending orders.
 * Machines: data "vendingMachines" (imei, model, spotLocation, tenant, userName, password, vendResult). A vend goes
 * PENDING -> EXECUTING -> the machine's vendResult (SUCCESSFUL or FAILED), one step per getStatus; its end settles
 * the order saved with its operation id (array "orders", key "status").
 */
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class VendingOps {

	static void register(final Backend backend) {
		backend.register("facility/submitVoucher", form -> {
			JSONObject machine = machine(backend, form.get("imei"), form);
			if (machine == null || !form.getOrDefault("amount", "").matches("\\d+(\\.\\d+)?")) {
				return Backend.fail("Automaten afviste beløbet.");
			}
			JSONObject vends = backend.data.optJSONObject("vends");
			if (vends == null) {
				backend.data.put("vends", vends = new JSONObject());
			}
			String operationId = "op" + (vends.length() + 1);
			vends.put(operationId, new JSONObject().put("imei", form.get("imei")).put("amount", form.get("amount")).put("status", "PENDING"));
			return Backend.ok(new JSONObject().put("operationId", operationId));
		});
		backend.register("facility/getStatus", form -> {
			JSONObject vend = vend(backend, form);
			String status = vend.getString("status");
			if (status.equals("PENDING")) {
				status = "EXECUTING";
			} else if (status.equals("EXECUTING")) {
				status = machine(backend, vend.getString("imei"), form).getString("vendResult");
				for (JSONObject order : Backend.each(orders(backend))) {
					if (order.optString("operationId").equals(form.get("operationId"))) {
						order.put("status", status);
					}
				}
			}
			vend.put("status", status);
			return Backend.ok(new JSONObject().put("status", status));
		});
		backend.register("facility/getTotalPaidAmount", form -> {
			JSONObject vend = vend(backend, form);
			long paid = vend.getString("status").equals("SUCCESSFUL") ? Math.round(vend.getDouble("amount") * 100) : 0;
			return Backend.ok(new JSONObject().put("paidAmount", String.valueOf(paid)).put("reference", form.get("operationId")));
		});
		backend.register("vendingPurchaseSaveAutomate", form -> saveOrder(backend, form));
		backend.register("saveAutomate", form -> saveOrder(backend, form));
		backend.register("saveAutomateConfirm", form -> {
			for (JSONObject order : Backend.each(orders(backend))) {
				if (order.getString("orderId").equals(form.get("orderId")) && order.getString("iUserId").equals(form.get("iUserId"))) {
					order.put("totalAmount", form.get("totalAmount")).put("status", "CONFIRMED");
					return Backend.ok(null);
				}
			}
			return Backend.fail("Ordren findes ikke.");
		});
	}

	/** The machine with that imei, when the form's facility credentials are its own; else null. */
	private static JSONObject machine(Backend backend, String imei, Map<String, String> form) throws Exception {
		for (JSONObject machine : Backend.each(backend.data.getJSONArray("vendingMachines"))) {
			if (machine.getString("imei").equals(imei) && machine.getString("tenant").equals(form.get("tenant"))
					&& machine.getString("userName").equals(form.get("userName")) && machine.getString("password").equals(form.get("password"))) {
				return machine;
			}
		}
		return null;
	}

	private static JSONObject vend(Backend backend, Map<String, String> form) throws Exception {
		JSONObject vends = backend.data.optJSONObject("vends");
		JSONObject vend = vends == null ? null : vends.optJSONObject(form.getOrDefault("operationId", ""));
		if (vend == null || machine(backend, vend.getString("imei"), form) == null) {
			throw new IllegalArgumentException("Ukendt operation");
		}
		return vend;
	}

	private static JSONArray orders(Backend backend) throws Exception {
		JSONArray orders = backend.data.optJSONArray("orders");
		if (orders == null) {
			backend.data.put("orders", orders = new JSONArray());
		}
		return orders;
	}

	/** A vending order in OrderHistory's shape, plus iUserId, status and operationId. */
	private static JSONObject saveOrder(Backend backend, Map<String, String> form) throws Exception {
		backend.user(form);
		String amount = form.getOrDefault("amount", "");
		if (!amount.matches("\\d+(\\.\\d+)?")) {
			return Backend.fail("Ugyldigt beløb.");
		}
		JSONArray orders = orders(backend);
		JSONObject order = new JSONObject().put("iUserId", form.get("iUserId")).put("orderId", String.valueOf(orders.length() + 1))
				.put("orderCode", "A" + (1000 + orders.length() + 1)).put("area", "Automater").put("totalAmount", amount)
				.put("fee", form.getOrDefault("fee", "")).put("paymentMethod", form.getOrDefault("paymentMethod", ""))
				.put("transactionId", form.getOrDefault("transactionId", ""))
				.put("orderDate", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()))
				.put("comment", form.get("model")).put("location", form.get("spotLocation"))
				.put("orderAutomater", new JSONObject().put("deviceName", form.get("model")).put("price", amount).put("title", form.get("spotLocation")))
				.put("status", form.get("status")).put("operationId", form.getOrDefault("operationId", ""));
		orders.put(order);
		return Backend.ok(order);
	}
}
