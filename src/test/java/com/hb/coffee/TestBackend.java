/*
 * Static helpers that the Robolectric tests share. start swaps in a fresh Backend and publishes
 * its URL. waitFor and crashAfter run the paused main looper while the app's worker threads make
 * real HTTP calls. next, centreOf and tap handle started activities and real touches. The static
 * backend field is what lets start stop the previous test's server, so each test calls start
 * first.
 */
package com.hb.coffee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
		// Port 0 lets the system pick a free port; url() reads the actual one back.
		backend = new Backend(0);
		System.setProperty("coffee.ws", backend.url());
		return backend;
	}

	/** Runs the main looper (where worker threads post their results) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock limit, because the worker threads run in real time, not on the looper's
		// clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			// The sleep gives worker threads real time; idleFor moves the paused main looper's
			// clock 10 ms ahead and runs what is due, delayed posts included.
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Takes the steps while the stand-in holds back its answers, then lets it answer for a second: what a worker thread
	 * of the app threw meanwhile, or null.
	 */
	public static Throwable crashAfter(Backend backend, Runnable steps) throws Exception {
		final Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// Backend.serve synchronizes on this same object, so every request waits while steps
			// run and is answered only once the block ends.
			synchronized (backend) {
				steps.run();
			}
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Reset in finally so that crashes in later tests are not swallowed by this handler.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		return crash[0];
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

	/** The centre of the view as laid out now, in its window's coordinates. */
	public static int[] centreOf(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Integer halves: a view at (100, 200) that is 80 wide and 41 high gives (140, 220).
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	/** A finger's tap on the activity's window at that point: it reaches whatever view lies on top there. */
	public static void tap(Activity activity, int[] at) {
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		// Dispatched to the decor view, so hit testing picks whatever lies on top at that point,
		// unlike performClick on a chosen view; idling afterwards runs what the click posted.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
