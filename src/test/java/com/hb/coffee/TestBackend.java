package com.hb.coffee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hb.stub.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test helpers: the backend stand-in in-process, with fresh state, and the app's threads run to an end. */
public final class TestBackend {

	private static Backend backend;

	/** A new stand-in with fresh state; the previous test's one stops. */
	public static Backend start() throws Exception {
		if (backend != null) {
			backend.stop();
		}
		backend = new Backend(0);
		System.setProperty("coffee.ws", backend.url());
		return backend;
	}

	/** Runs the main looper (where worker threads post their results) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		}
	}

	/** The stand-in's record in that array whose key holds the value, or null. */
	public static JSONObject find(JSONArray records, String key, String value) throws Exception {
		for (JSONObject record : Backend.each(records)) {
			if (record.getString(key).equals(value)) {
				return record;
			}
		}
		return null;
	}

	/** Waits for the activity that {@code from} starts, then creates and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
