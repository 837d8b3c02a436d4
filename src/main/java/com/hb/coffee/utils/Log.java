/*
 * Four level-specific wrappers of the same shape, each forwarding to the matching android.util.Log
 * call behind the BuildConfig.DEBUG check.
 */
package com.hb.coffee.utils;

/**
 * android.util.Log for the app: null tags and messages are allowed, and nothing is written while
 * BuildConfig.DEBUG is false.
 */
public class Log {

	public static void e(String tag, String message) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null into the text "null", so the platform call never
			// receives a null tag or message.
			android.util.Log.e(String.valueOf(tag), String.valueOf(message));
		}
	}

	public static void i(String tag, String message) {
		if (BuildConfig.DEBUG) {
			android.util.Log.i(String.valueOf(tag), String.valueOf(message));
		}
	}

	public static void d(String tag, String message) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(String.valueOf(tag), String.valueOf(message));
		}
	}

	public static void v(String tag, String message) {
		if (BuildConfig.DEBUG) {
			android.util.Log.v(String.valueOf(tag), String.valueOf(message));
		}
	}
}
