package com.hb.coffee.serverutils;

/**
 * The backend's address.
 */
public class WSUtils {

	/** Base of all backend operation URLs. */
	public static String BASE_URL = "";
}
