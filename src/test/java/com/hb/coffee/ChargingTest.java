/*
 * Drives the car-charging flow through the UI against the test backend. setUp logs in to home.
 * openPost picks a post from the menu dialog and waits until a socket reads "Ledig". startCharging
 * carries on through the start screen and the payment choice to the live stop screen, then boots
 * the timer service by hand. passMinutes rewinds the stored session start so the service's next
 * tick shows more energy used, and leaveDuring holds one backend operation open with two latches
 * while the user navigates away. Every helper reads whatever fragment sits in R.id.container, so
 * each must run after the previous screen change has settled.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hb.coffee.carcharging.ChargingPointsFragment;
import com.hb.coffee.carcharging.ChargingStartFragment;
import com.hb.coffee.carcharging.ChargingStopFragment;
import com.hb.coffee.utils.TimerServiceUpdater;
import com.hb.stub.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Car charging: a post's sockets, starting on a free socket, the live screen, stopping and the receipt. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {

	/**
	 * Backend whose data JSON the tests read and edit directly (chargingSessions, chargingPosts,
	 * orders); setUp replaces it before every test.
	 */
	private Backend backend;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// The backend has to be up before login, because loginToHome goes through the splash and
		// login screens that call it.
		backend = TestBackend.start();
		home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
	}

	/**
	 * Helpers compare this fragment by type and by identity to tell when navigation has happened.
	 */
	private Fragment top() {
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Throws if the top fragment has no view yet, which is why every wait checks getView() != null
	 * before reading text.
	 */
	private String text(int id) {
		return ((TextView) top().getView().findViewById(id)).getText().toString();
	}

	/** The car-charging menu entry, post n picked, its sockets drawn until the one shown by statusId reads free. */
	private View openPost(int post, int statusId) throws Exception {
		home.findViewById(R.id.lnrMenu).findViewWithTag("Ladestander").performClick();
		// The menu entry opens a list dialog of posts, and the item click below only works once
		// that dialog is showing.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, post, post);
		// Waiting on the status text, not just the fragment type, ensures the sockets were drawn
		// from backend data before the caller taps one.
		TestBackend.waitFor(() -> top() instanceof ChargingPointsFragment && top().getView() != null && "Ledig".equals(text(statusId)));
		return top().getView();
	}

	/** Starts charging on socket 1 of the first post, paying with "Afdeling", and starts the timer service the live screen asked for. */
	private void startCharging() throws Exception {
		// Socket 1 of post 0 is the free one in the backend data, as the first test asserts, so
		// this click opens the start screen.
		openPost(0, R.id.txtPointStatus1).findViewById(R.id.relPoint1).performClick();
		TestBackend.waitFor(() -> top() instanceof ChargingStartFragment && top().getView() != null);
		top().getView().findViewById(R.id.btnStart).performClick();
		final ViewGroup methods = (ViewGroup) top().getView().findViewById(R.id.lnrMethods);
		// The first btnStart tap fills lnrMethods. The test expects three payment rows and picks
		// the second, which the stored order later shows as "Afdeling".
		TestBackend.waitFor(() -> methods.getChildCount() == 3);
		methods.getChildAt(1).performClick();
		// A second tap on the same button confirms with the chosen method and leads to the live
		// ChargingStopFragment.
		top().getView().findViewById(R.id.btnStart).performClick();
		TestBackend.waitFor(() -> top() instanceof ChargingStopFragment && top().getView() != null);
		// Robolectric records services an activity starts but does not run them. The started
		// intent is therefore taken from the shadow, and TimerServiceUpdater is built and started
		// here; without it the live values never change.
		Robolectric.buildService(TimerServiceUpdater.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Moves the running session's start back, as if that many minutes had passed, and lets the timer service tick. */
	private void passMinutes(int minutes, final String kw) throws Exception {
		// Only the first session is moved, so exactly one session must be running.
		JSONObject session = backend.data.getJSONArray("chargingSessions").getJSONObject(0);
		// Moving start earlier by minutes × 60000 ms makes the session look that much older; 20
		// minutes subtracts 1,200,000 ms. Calls add up, so 20 and then 40 give 60 minutes in
		// total.
		session.put("start", session.getLong("start") - minutes * 60000L);
		// Gives tasks posted to the main looper a minute of virtual time, enough for the service's
		// next update to run.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
		TestBackend.waitFor(() -> text(R.id.txtBatteryUsed).equals(kw));
	}

	/**
	 * Post 0 has socket 1 free (green) and socket 2 busy (red, "Optaget"). A tap on the busy one
	 * must neither change screen nor push to the back stack, while socket 2 of post 1 is free and
	 * opens the start screen.
	 */
	@Test
	public void postShowsFreeSocketsGreenAndBusyOnesRedAndOnlyFreeOnesOpenTheStartScreen() throws Exception {
		View post = openPost(0, R.id.txtPointStatus1);
		assertEquals("EVergreen ladestander - P-kælder", text(R.id.txt_charger_station_name));
		assertEquals(R.drawable.green_rounded_rect_big, shadowOf(post.findViewById(R.id.relPoint1).getBackground()).getCreatedFromResId());
		assertEquals("Optaget", text(R.id.txtPointStatus2));
		assertEquals(R.drawable.red_rounded_rect_big, shadowOf(post.findViewById(R.id.relPoint2).getBackground()).getCreatedFromResId());

		post.findViewById(R.id.relPoint2).performClick();
		// Runs whatever the click posted, so the asserts see any navigation it would have caused.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(top() instanceof ChargingPointsFragment);
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

		openPost(1, R.id.txtPointStatus2).findViewById(R.id.relPoint2).performClick();
		TestBackend.waitFor(() -> top() instanceof ChargingStartFragment);
	}

	@Test
	public void aTapOnTheStartScreenDoesNotReachTheSocketBeneathIt() throws Exception {
		// The same point is tapped twice: first on the points screen, then on the start screen
		// that now covers the socket.
		int[] socket = TestBackend.centreOf(openPost(0, R.id.txtPointStatus1).findViewById(R.id.relPoint1));
		TestBackend.tap(home, socket);
		TestBackend.waitFor(() -> top() instanceof ChargingStartFragment && top().getView() != null);
		Fragment start = top();
		TestBackend.tap(home, socket);
		// The same fragment instance and a single back-stack entry show the start screen consumed
		// the second tap rather than letting it open another start screen.
		assertEquals(start, top());
		assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void startingShowsTheStartTimeAndKwhAndPriceGrowWithTheTimer() throws Exception {
		startCharging();
		assertEquals("P-kælder", text(R.id.txtTitle));
		assertTrue(text(R.id.txtStartTime), text(R.id.txtStartTime).matches("kl\\. \\d\\d:\\d\\d \\| \\d\\d/\\d\\d/\\d\\d"));
		// Starting marks the first socket of the first post with status "2" in the backend data.
		assertEquals("2", backend.data.getJSONArray("chargingPosts").getJSONObject(0).getJSONArray("socketList").getJSONObject(0).getString("socketStatus"));

		passMinutes(20, "3.67 kw");
		assertEquals("12.85 DKK", text(R.id.txtTotalPrice)); // 3.67 x 3.50 = 12.845, half up
		// Sixty minutes in total read 11.00, matching 3.67 for twenty (11 / 3 = 3.666…, shown as
		// 3.67); 11.00 × 3.50 = 38.50 DKK.
		passMinutes(40, "11.00 kw");
		assertEquals("38.50 DKK", text(R.id.txtTotalPrice));

		// While a session runs, the charging menu entry opens a new ChargingStopFragment instead
		// of the post list; the identity check tells it apart from the one already shown.
		final Fragment running = top();
		home.findViewById(R.id.lnrMenu).findViewWithTag("Ladestander").performClick();
		TestBackend.waitFor(() -> top() instanceof ChargingStopFragment && top() != running);
	}

	@Test
	public void stoppingShowsTheMessageThenTheReceiptAndStoresTheOrder() throws Exception {
		startCharging();
		passMinutes(60, "11.00 kw");
		top().getView().findViewById(R.id.btnStop).performClick();
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnOK) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Opladningen er stoppet. Du har ladet 11.00 kWh for 38.50 DKK.",
				((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		dialog.findViewById(R.id.btnOK).performClick();
		TestBackend.waitFor(() -> top() instanceof OrderReceiptFragment && top().getView() != null);
		// The receipt's texts fill after the fragment appears, so the wait holds until the energy
		// text is non-empty.
		TestBackend.waitFor(() -> text(R.id.txtChargeWatt).length() > 0);
		assertEquals("1 X EVergreen ladestander - P-kælder", text(R.id.txtCarChargerName));
		assertEquals("38.50 DKK", text(R.id.txtChargePrice));
		// The 60 rewound minutes show as "1:00m".
		assertEquals("1:00m", text(R.id.txtChargetime));
		assertEquals("11.00 kWh", text(R.id.txtChargeWatt));

		JSONObject order = backend.data.getJSONArray("orders").getJSONObject(0);
		assertEquals("Ladestander", order.getString("area"));
		assertEquals("Afdeling", order.getString("paymentMethod"));
		// Stopping removes the session from the backend data.
		assertEquals(0, backend.data.getJSONArray("chargingSessions").length());
	}

	/** Taps stop, and while the server holds that operation the user leaves for the Café. */
	private void leaveDuring(String operation) throws Exception {
		// reached opens when the app's request hits the operation; left keeps that request blocked
		// until the test has navigated away.
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch left = new CountDownLatch(1);
		// One-element array so the lambda can reach the Operation that register returns, which it
		// forwards to once released so the app still gets a real answer.
		final Backend.Operation[] real = new Backend.Operation[1];
		real[0] = backend.register(operation, form -> {
			reached.countDown();
			// This blocks the thread serving the request, not the test thread, which goes on to
			// tap the menu.
			left.await();
			return real[0].handle(form);
		});
		top().getView().findViewById(R.id.btnStop).performClick();
		TestBackend.waitFor(() -> reached.getCount() == 0);
		home.findViewById(R.id.lnrMenu).findViewWithTag("Café").performClick();
		TestBackend.waitFor(() -> !(top() instanceof ChargingStopFragment));
		// Released only after the stop screen is gone, so the response reaches a fragment that has
		// already left.
		left.countDown();
	}

	@Test
	public void leavingWhileStoppingDoesNotCrashAndTheStopIsStillRecorded() throws Exception {
		final List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread without its own handler are collected, so a crash in a
		// background callback fails the assert below instead of vanishing.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			startCharging();
			// Two operations are held in turn, each from a stop screen the user then leaves: the
			// permission update here, and the stop call after the screen is reopened.
			leaveDuring("updateSocketChargeStartPermissionStatus");
			home.findViewById(R.id.lnrMenu).findViewWithTag("Ladestander").performClick();
			TestBackend.waitFor(() -> top() instanceof ChargingStopFragment && top().getView() != null);
			leaveDuring("callStopCarChargingLocalWS");
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
			// Ends when the app clears isCarCharging (absent counts as true) or as soon as a crash
			// is recorded, rather than waiting out a timeout.
			TestBackend.waitFor(() -> !preferences.getBoolean("isCarCharging", true) || !crashes.isEmpty());
			// Comparing against "[]" makes a failure print every recorded crash.
			assertEquals("[]", crashes.toString());
			assertEquals(0, backend.data.getJSONArray("chargingSessions").length());
		} finally {
			// The default handler is process-wide, so it is put back even when the test fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
