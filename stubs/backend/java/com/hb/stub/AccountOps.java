/*
 * Stand-in operations for the profile screen of local accounts: the editable fields with the stored values, and
 * their save (the password comes as MD5).
 */
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class AccountOps {

	/** Profile field name, form name on save, user key, place holder. */
	static final String[][] FIELDS = {
			{ "vInitial", "vName", "name", "Navn" },
			{ "vEmail", "vEmail", "email", "Email" },
			{ "vJobTitle", "vJobTitle", "jobtitle", "Stilling" },
			{ "vCompany", "vCompany", "companyName", "Firma" },
			{ "vMobile", "vMobile", "phoneNumber", "Mobilnummer" },
			{ "vUserName", "vUserName", "userName", "Brugernavn" },
			{ "vDepartment", "vDepartment", "department", "Afdeling" },
			{ "vPassword", "vPassword", "password", "Adgangskode" },
			{ "vSalaryNumber", "vSalaryNumber", "salaryNumber", "Lønnummer" },
			{ "vLocation", "iLocationId", "locationId", "Lokation" } };

	static void register(Backend backend) {
		backend.register("getProfileFieldDetails", form -> {
			JSONObject user = backend.user(form);
			JSONArray fields = new JSONArray();
			for (String[] field : FIELDS) {
				if (!user.has(field[2])) {
					continue; // no such value on record: the field is left out
				}
				String value = user.optString(field[2]);
				if (field[0].equals("vPassword")) {
					value = "";
				} else if (field[0].equals("vLocation")) {
					for (JSONObject location : Backend.each(backend.data.getJSONArray("locations"))) {
						if (location.getString("id").equals(value)) {
							value = location.getString("location");
						}
					}
				}
				fields.put(new JSONObject().put("name", field[0]).put("placeHolder", field[3]).put("value", value));
			}
			return Backend.ok(fields);
		});
		backend.register("saveProfile", form -> {
			JSONObject user = backend.user(form);
			for (String[] field : FIELDS) {
				if (form.containsKey(field[1])) {
					user.put(field[2], form.get(field[1]));
				}
			}
			return Backend.ok(null);
		});
	}
}
