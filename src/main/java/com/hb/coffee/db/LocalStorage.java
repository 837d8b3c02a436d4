/*
 * Reads and writes two profile strings, the location id and the user name, under fixed keys in a
 * private preferences file. Access goes through one cached instance per application context.
 */
package com.hb.coffee.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.hb.coffee.model.Profile;

/**
 * Keeps the logged-in user's profile in SharedPreferences.
 */
public class LocalStorage {

	private static final String PREFS_NAME = "LocalStorage";
	private static final String KEY_LOCATION_ID = "profileLocationId";
	private static final String KEY_USER_NAME = "profileUserName";

	private static LocalStorage instance;

	private final Context appContext;
	private final SharedPreferences preferences;

	private LocalStorage(Context appContext) {
		this.appContext = appContext;
		preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** One instance per application object (a new one when the application changes, e.g. between tests). */
	public static synchronized LocalStorage getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The contexts are compared by identity, so a different application context replaces the
		// cached instance and its preferences.
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalStorage(appContext);
		}
		return instance;
	}

	/** The stored profile; never null (empty strings before the first login). */
	public Profile getUserInfo() {
		// A new Profile is built from the stored strings on every call, so changing the returned
		// object stores nothing until setUserInfo is called.
		Profile profile = new Profile();
		profile.setLocationId(preferences.getString(KEY_LOCATION_ID, ""));
		profile.setUserName(preferences.getString(KEY_USER_NAME, ""));
		return profile;
	}

	/** Stores the profile (at login); null clears it. */
	public void setUserInfo(Profile profile) {
		SharedPreferences.Editor editor = preferences.edit();
		if (profile == null) {
			editor.remove(KEY_LOCATION_ID).remove(KEY_USER_NAME);
		} else {
			editor.putString(KEY_LOCATION_ID, profile.getLocationId()).putString(KEY_USER_NAME, profile.getUserName());
		}
		// apply updates the in-memory values at once, so the next getUserInfo sees them, and
		// writes them to disk in the background.
		editor.apply();
	}
}
