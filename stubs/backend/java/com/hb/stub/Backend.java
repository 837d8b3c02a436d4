/*
 * Stand-in for the app's PHP web service (".../coffee/apps/index.php/UserApi12/<operation>"), which cannot be had,
 * and for the Exchange/Office365 sign-in it relays. A plain-JDK HTTP server: seeded from stubs/backend/data.json,
 * keeping its state in memory. Each operation takes the app's form body and answers JSON
 * {"success":1|0,"message":...,"data":...}; the sign-in stand-in answers 401 for wrong credentials.
 * Run: java ... com.hb.stub.Backend [port]   (the data file: -Dbackend.data=path)
 */
package com.hb.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Backend {

	public static final String PATH = "/coffee/apps/index.php/UserApi12/";

	/** An operation: the app's form in, the reply out. */
	public interface Operation {
		JSONObject handle(Map<String, String> form) throws Exception;
	}

	/** The server's whole state, seeded from the data file. */
	public final JSONObject data;
	private final Map<String, Operation> operations = new HashMap<>();
	final HttpServer server;

	public Backend(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"))), StandardCharsets.UTF_8));
		data.put("appEntries", new JSONArray());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::serve);
		operations.put("preUserData", form -> ok(data.getJSONArray("companies")));
		operations.put("localLogin", form -> login(form, "local"));
		operations.put("exchangeLogin", form -> login(form, "exchange"));
		operations.put("appEntryPoint", this::appEntryPoint);
		operations.put("syncData", this::syncData);
		operations.put("getRegistrationFields", form -> ok(data.getJSONArray("registrationFields")));
		operations.put("getLocations", form -> ok(data.getJSONArray("locations")));
		operations.put("register", this::register);
		operations.put("forgotPassword", this::forgotPassword);
		HistoryOps.register(this);
		AccountOps.register(this);
		SubscriptionOps.register(this);
		RoomOps.register(this);
		ChargerOps.register(this);
		ShopOps.register(this);
		VendingOps.register(this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves the operation under that name; answers the one it replaces, or null. */
	public Operation register(String name, Operation operation) {
		return operations.put(name, operation);
	}

	/*
	 * ****************** Login group ******************
	 */

	/** Local accounts send the MD5 of the password; the Exchange/Office365 sign-in gets it plain. */
	private JSONObject login(Map<String, String> form, String account) throws Exception {
		String password = "local".equals(account) ? form.get("vPassword") : md5(form.get("vPassword"));
		boolean office365 = "OFFICE365".equals(form.get("loginType"));
		for (JSONObject user : each(data.getJSONArray("users"))) {
			if (account.equals(user.getString("account")) && user.getString("baseCompanyId").equals(form.get("iBaseCompanyId"))
					&& form.get("vUserName").equalsIgnoreCase(user.getString(office365 ? "email" : "userName"))
					&& user.getString("password").equals(password)) {
				user.put("vToken", form.get("vToken"));
				return ok(userInfo(user));
			}
		}
		JSONObject refused = fail("Forkert brugernavn eller password.");
		return "exchange".equals(account) ? refused.put("httpStatus", 401) : refused;
	}

	private JSONObject appEntryPoint(Map<String, String> form) throws Exception {
		user(form);
		data.getJSONArray("appEntries").put(new JSONObject(form));
		return ok(null);
	}

	/** The first-commit reply shape: an array whose first object has "success" and "user_info". */
	private JSONObject syncData(Map<String, String> form) throws Exception {
		JSONObject user = user(form);
		JSONObject sync = new JSONObject().put("success", 1).put("message", "OK").put("user_info", userInfo(user))
				.put("locations", data.getJSONArray("locations")).put("firms", data.getJSONArray("firms"))
				.put("documents", data.getJSONArray("documents"));
		return new JSONObject().put("array", new JSONArray().put(sync));
	}

	/** A new local account ("Other" company) from the sign-up form; the password comes as MD5. */
	private JSONObject register(Map<String, String> form) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (JSONObject user : each(users)) {
			if (user.getString("userName").equalsIgnoreCase(form.get("vUserName"))) {
				return fail("Brugernavnet er allerede i brug.");
			}
		}
		JSONObject user = new JSONObject().put("iUserId", String.valueOf(users.length() + 1)).put("account", "local").put("baseCompanyId", "4")
				.put("vToken", form.get("vToken"));
		for (String[] field : AccountOps.FIELDS) {
			String value = form.get(field[1]);
			if (value != null && !value.isEmpty()) {
				user.put(field[2], value); // only the values the form gave, as the seeded users hold only theirs
			}
		}
		users.put(user);
		return ok(null);
	}

	/** Takes a password request for a user name or e-mail. */
	private JSONObject forgotPassword(Map<String, String> form) throws Exception {
		for (JSONObject user : each(data.getJSONArray("users"))) {
			if (user.getString("userName").equalsIgnoreCase(form.get("vUserName")) || user.getString("email").equalsIgnoreCase(form.get("vUserName"))) {
				user.put("passwordRequested", true);
				return ok(null).put("message", "En ny adgangskode er sendt til " + user.getString("email") + ".");
			}
		}
		return fail("Brugeren findes ikke.");
	}

	/** The user the form's iUserId names. */
	public JSONObject user(Map<String, String> form) throws Exception {
		for (JSONObject user : each(data.getJSONArray("users"))) {
			if (user.getString("iUserId").equals(form.get("iUserId"))) {
				return user;
			}
		}
		throw new IllegalArgumentException("Ukendt bruger");
	}

	private static JSONObject userInfo(JSONObject user) throws Exception {
		JSONObject info = new JSONObject(user.toString());
		info.remove("password");
		return info;
	}

	/*
	 * ****************** Helpers ******************
	 */

	public static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("success", 1).put("message", "OK").put("data", data == null ? JSONObject.NULL : data);
	}

	public static JSONObject fail(String message) throws Exception {
		return new JSONObject().put("success", 0).put("message", message);
	}

	public static Iterable<JSONObject> each(JSONArray array) throws Exception {
		java.util.List<JSONObject> list = new java.util.ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private synchronized void serve(HttpExchange exchange) {
		int status = 200;
		String body = "{\"success\":0}";
		try {
			String name = exchange.getRequestURI().getPath().substring(PATH.length());
			Operation operation = operations.get(name);
			JSONObject reply = operation == null ? fail("Ukendt operation " + name) : operation.handle(form(exchange.getRequestBody()));
			if (reply.has("httpStatus")) {
				status = (Integer) reply.remove("httpStatus");
			}
			body = reply.has("array") ? reply.get("array").toString() : reply.toString();
		} catch (Exception e) {
			body = "{\"success\":0,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		try {
			byte[] bytes = body.replace("{host}", "http://127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws Exception {
		Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Backend stand-in on " + backend.url());
	}
}
