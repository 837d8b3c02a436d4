package com.hb.coffee.utils;

/**
 * The app's debug switch: Log writes only while it is true.
 */
public class BuildConfig {

	public static boolean DEBUG = true;
}
