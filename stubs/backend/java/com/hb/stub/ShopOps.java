// Part of the backend stand-in (see Backend): catalogue, favourites, stock, basket and orders.
package com.hb.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Catalogue, favourites, stock, basket and orders. Seed: "categories" and "products" (per area and category,
 * with options, stock and deadlines); each user keeps "favorites". An area or product is open unless
 * data "areaStatus" maps its area id to another status. Images: any {host}/images/... is a generated PNG.
 */
class ShopOps {

	static void register(final Backend backend) {
		final JSONObject data = backend.data;
		backend.server.createContext("/images/", exchange -> {
			BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, Color.GREEN.getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.size());
			OutputStream out = exchange.getResponseBody();
			out.write(png.toByteArray());
			out.close();
		});
		backend.register("getCategories", form -> {
			JSONArray categories = new JSONArray();
			for (JSONObject category : Backend.each(data.getJSONArray("categories"))) {
				if (category.getString("areaId").equals(form.get("iAreaId"))) {
					int count = 0;
					for (JSONObject product : Backend.each(data.getJSONArray("products"))) {
						count += product.getString("categoryId").equals(category.getString("id")) ? 1 : 0;
					}
					categories.put(new JSONObject(category.toString()).put("productCount", String.valueOf(count)));
				}
			}
			return Backend.ok(categories);
		});
		backend.register("getCategoriesResumeStatus", form -> Backend.ok(status(data, form.get("iAreaId"))));
		backend.register("getProductResumeStatus", form -> Backend.ok(status(data, product(data, form).getString("areaId"))));
		backend.register("getProducts", form -> {
			JSONArray products = new JSONArray();
			for (JSONObject product : Backend.each(data.getJSONArray("products"))) {
				if (product.getString("categoryId").equals(form.get("iCategoryId"))) {
					products.put(forUser(backend.user(form), product));
				}
			}
			return Backend.ok(products);
		});
		backend.register("getProduct", form -> Backend.ok(forUser(backend.user(form), product(data, form))));
		backend.register("freezeStock", form -> freezeStock(backend, form));
		backend.register("releaseStock", form -> releaseStock(backend, form));
		backend.register("placeOrder", form -> placeOrder(backend, form));
		backend.register("addRemoveFavorites", form -> {
			JSONObject user = backend.user(form);
			String id = product(data, form).getString("id");
			JSONArray favorites = user.optJSONArray("favorites");
			JSONArray kept = new JSONArray();
			for (int i = 0; favorites != null && i < favorites.length(); i++) {
				if (!favorites.getJSONObject(i).getString("productId").equals(id)) {
					kept.put(favorites.getJSONObject(i));
				}
			}
			if ("add".equals(form.get("action"))) {
				kept.put(new JSONObject().put("productId", id).put("selectedOptions", form.getOrDefault("selectedOptions", "")));
			}
			user.put("favorites", kept);
			return Backend.ok(null);
		});
		backend.register("getFavorites", form -> {
			JSONObject user = backend.user(form);
			JSONArray favorites = user.optJSONArray("favorites");
			JSONArray products = new JSONArray();
			for (int i = 0; favorites != null && i < favorites.length(); i++) {
				products.put(forUser(user, product(data, Collections.singletonMap("iProductId", favorites.getJSONObject(i).getString("productId")))));
			}
			return Backend.ok(products);
		});
	}

	/**
	 * Reserves the units unless the basket's view of the product is out of date: the first issue that holds
	 * is answered instead (expiry_date, delivery_time, stock, price, product_name, product_option_values,
	 * option_not_available).
	 */
	private static JSONObject freezeStock(Backend backend, Map<String, String> form) throws Exception {
		JSONObject user = backend.user(form);
		JSONObject product = product(backend.data, form);
		JSONObject reply = forUser(user, product).put("issue", "");
		int count = Integer.parseInt(form.get("count"));
		String[] ids = form.getOrDefault("selectedOptions", "").isEmpty() ? new String[0] : form.get("selectedOptions").split(",");
		String[] prices = form.getOrDefault("selectedOptionsPrices", "").split(",");
		String[] names = form.getOrDefault("selectedOptionNames", "").split(",");
		String changed = "", kept = "", prices2 = "", names2 = "", withdrawn = "";
		for (int i = 0; i < ids.length; i++) {
			JSONObject option = null;
			for (JSONObject each : Backend.each(product.getJSONArray("productOptions"))) {
				option = each.getString("id").equals(ids[i]) ? each : option;
			}
			if (option == null || "Disable".equals(option.getString("status"))) {
				withdrawn += (withdrawn.isEmpty() ? "" : ",") + ids[i];
				continue;
			}
			if (i >= prices.length || i >= names.length || Double.parseDouble(prices[i]) != option.getDouble("price") || !names[i].equals(option.getString("name"))) {
				changed = "product_option_values";
			}
			kept += (kept.isEmpty() ? "" : ",") + ids[i];
			prices2 += (prices2.isEmpty() ? "" : ",") + option.getString("price");
			names2 += (names2.isEmpty() ? "" : ",") + option.getString("name");
		}
		if (product.getBoolean("expired")) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "expiry_date")));
		} else if (!product.optString("deliveryDateString").equals(form.getOrDefault("deliveryDateString", ""))) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "delivery_time")));
		} else if (product.getInt("stock") < count) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "stock")));
		} else if (product.getDouble("price") != Double.parseDouble(form.get("price"))) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "price")));
		} else if (!product.getString("name").equals(form.get("name"))) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "product_name")));
		} else if (!changed.isEmpty()) {
			return Backend.ok(new JSONArray().put(reply.put("issue", changed).put("selectedOptions", kept)
					.put("selectedOptionsPrices", prices2).put("selectedOptionNames", names2)));
		} else if (!withdrawn.isEmpty()) {
			return Backend.ok(new JSONArray().put(reply.put("issue", "option_not_available").put("optionNotAvailableIds", withdrawn)));
		}
		product.put("stock", String.valueOf(product.getInt("stock") - count));
		JSONObject reserved = reservations(user);
		reserved.put(product.getString("id"), reserved.optInt(product.getString("id")) + count);
		return Backend.ok(new JSONArray().put(reply.put("stock", product.getString("stock"))));
	}

	/** Gives back up to count of the user's reserved units. */
	private static JSONObject releaseStock(Backend backend, Map<String, String> form) throws Exception {
		JSONObject product = product(backend.data, form);
		JSONObject reserved = reservations(backend.user(form));
		int count = Math.min(Integer.parseInt(form.get("count")), reserved.optInt(product.getString("id")));
		reserved.put(product.getString("id"), reserved.optInt(product.getString("id")) - count);
		product.put("stock", String.valueOf(product.getInt("stock") + count));
		return Backend.ok(null);
	}

	/**
	 * Stores the order in "orders" (OrderHistory's shape plus iUserId) with the server's prices, taking the units
	 * the user reserved and the rest (e.g. added offline) from stock; fails when the stock is short.
	 */
	private static JSONObject placeOrder(Backend backend, Map<String, String> form) throws Exception {
		JSONObject user = backend.user(form);
		JSONObject left = new JSONObject(reservations(user).toString()), taken = new JSONObject();
		String[] ids = form.get("productIds").split(",");
		String[] counts = form.get("counts").split(",");
		String[] options = form.get("selectedOptions").split(";", -1);
		String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
		JSONArray orders = backend.data.optJSONArray("orders");
		if (orders == null) {
			backend.data.put("orders", orders = new JSONArray());
		}
		String orderId = String.valueOf(orders.length() + 1);
		JSONArray ordered = new JSONArray();
		double total = 0;
		for (int i = 0; i < ids.length; i++) {
			JSONObject product = product(backend.data, Collections.singletonMap("iProductId", ids[i]));
			int reserved = Math.min(left.optInt(ids[i]), Integer.parseInt(counts[i]));
			left.put(ids[i], left.optInt(ids[i]) - reserved);
			taken.put(ids[i], taken.optInt(ids[i]) + Integer.parseInt(counts[i]) - reserved);
			if (product.getInt("stock") < taken.getInt(ids[i])) {
				return Backend.fail("Produktet er pt. ikke på lager!");
			}
			double unit = product.getDouble("price");
			String names = "";
			for (JSONObject option : Backend.each(product.getJSONArray("productOptions"))) {
				if (Arrays.asList(options[i].split(",")).contains(option.getString("id"))) {
					unit += option.getDouble("price");
					names += (names.isEmpty() ? "" : ",") + option.getString("name").replace(",", "#comma#");
				}
			}
			total += unit * Integer.parseInt(counts[i]);
			String delivery = product.optString("deliveryDateString").replace("00-00-00", today);
			ordered.put(new JSONObject().put("orderId", orderId).put("quantity", counts[i]).put("name", product.getString("name"))
					.put("total", String.valueOf(unit)).put("selectedOptionsNames", names)
					.put("deliveryTime2", !form.get("pickUpTime").isEmpty() ? today + " " + form.get("pickUpTime") : delivery.isEmpty() ? today : delivery));
		}
		JSONObject order = new JSONObject().put("iUserId", form.get("iUserId")).put("orderId", orderId).put("orderCode", "C" + (1000 + orders.length() + 1))
				.put("area", form.get("area")).put("totalAmount", String.format(Locale.US, "%.2f", total)).put("fee", "")
				.put("paymentMethod", form.get("paymentMethod")).put("transactionId", "").put("success", "1")
				.put("orderDate", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date())).put("orderedProducts", ordered);
		orders.put(order);
		user.put("reservations", left);
		for (String id : ids) {
			JSONObject product = product(backend.data, Collections.singletonMap("iProductId", id));
			product.put("stock", String.valueOf(product.getInt("stock") - taken.optInt(id)));
			taken.remove(id);
		}
		return Backend.ok(order);
	}

	/** The user's reserved units by product id. */
	private static JSONObject reservations(JSONObject user) throws Exception {
		if (!user.has("reservations")) {
			user.put("reservations", new JSONObject());
		}
		return user.getJSONObject("reservations");
	}

	private static String status(JSONObject data, String areaId) {
		JSONObject statuses = data.optJSONObject("areaStatus");
		return statuses == null ? "Active" : statuses.optString(areaId, "Active");
	}

	private static JSONObject product(JSONObject data, Map<String, String> form) throws Exception {
		for (JSONObject product : Backend.each(data.getJSONArray("products"))) {
			if (product.getString("id").equals(form.get("iProductId"))) {
				return product;
			}
		}
		throw new IllegalArgumentException("Produktet findes ikke.");
	}

	/** A copy of the product with the user's favourite flag and favourite options. */
	private static JSONObject forUser(JSONObject user, JSONObject product) throws Exception {
		JSONObject copy = new JSONObject(product.toString()).put("favorite", false);
		JSONArray favorites = user.optJSONArray("favorites");
		for (int i = 0; favorites != null && i < favorites.length(); i++) {
			if (favorites.getJSONObject(i).getString("productId").equals(product.getString("id"))) {
				copy.put("favorite", true).put("selectedOptions", favorites.getJSONObject(i).getString("selectedOptions"));
			}
		}
		return copy;
	}
}
