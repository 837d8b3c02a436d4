/*
 * Tests the meeting-room and notification lists opened from the side menu, and provides list
 * helpers to the other tests. openList clicks a menu entry by tag and waits until the container's
 * root is a ListView with an adapter. list finds that ListView, and text reads a TextView inside a
 * row. Rows come from adapter.getView, so checks see the adapter's output without scrolling.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.stub.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Meeting rooms and notifications, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
	}

	/** Opens a side-menu entry and answers its list (the screen's root) once filled. */
	static ListView openList(final HomeActivity home, String entry) throws Exception {
		home.findViewById(R.id.lnrMenu).findViewWithTag(entry).performClick();
		TestBackend.waitFor(() -> list(home) != null && list(home).getAdapter() != null);
		return list(home);
	}

	/**
	 * Returns null both when the container is empty and when its root is not a ListView, so waits
	 * can poll it before the screen exists.
	 */
	static ListView list(HomeActivity home) {
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.container);
		View root = fragment == null ? null : fragment.getView();
		return root instanceof ListView ? (ListView) root : null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void meetingRoomsShowFreeOnesUnderLedigeAndBusyOnesUnderOptaget() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
		ListView list = openList(home, "Møderumsbooking");
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Each entry is header, room name and status, with null where the header is hidden. The
		// free rooms share one "Ledige" header on their first row, and the busy room starts the
		// "Optaget" group.
		String[][] expected = { { "Ledige", "Mødelokale Syd", "Ledig" }, { null, "Bestyrelseslokalet", "Ledig" },
				{ "Optaget", "Mødelokale Nord", "Unavailable til 2999-12-31 23:59" } };
		for (int i = 0; i < expected.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(expected[i][0] != null, row.findViewById(R.id.relHeader).getVisibility() == View.VISIBLE);
			if (expected[i][0] != null) {
				assertEquals(expected[i][0], text(row, R.id.txtStatusTitle));
			}
			assertEquals(expected[i][1], text(row, R.id.txtRoomName));
			assertEquals(expected[i][2], text(row, R.id.txtRoomAvailableTimeStatus));
			// The first two rows are free and get round_green; the busy one gets offline.
			assertEquals(i < 2 ? R.drawable.round_green : R.drawable.offline,
					shadowOf(row.findViewById(R.id.imgAvailableTag).getBackground()).getCreatedFromResId());
		}

		// Logging back in with the local button gives a user whose menu has notifications but no
		// meeting rooms.
		home.findViewById(R.id.lnrMenu).findViewWithTag("Log ud").performClick();
		LoginActivity login = TestBackend.next(home);
		LoginTest.login(login, R.id.btnLoginLocal, "lokal", "kaffe123");
		home = TestBackend.next(login);
		assertFalse(LoginTest.menu(home).contains("Møderumsbooking"));
		assertTrue(LoginTest.menu(home).contains("Notifikationer"));
	}

	@Test
	public void anOrderPlacedShowsAsANotificationWithItsNumberAndProducts() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
		BasketTest.addLatte(home, 1);
		BasketTest.openBasket(home);
		BasketTest.placeOrder(home);
		// An order carrying only iUserId adds a second notification with no products; it lands in
		// row 0 and the placed order in row 1.
		backend.data.getJSONArray("orders").put(new JSONObject().put("iUserId", "1"));

		ListView list = openList(home, "Notifikationer");
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Café", text(row, R.id.txtArea));
		assertEquals("Ordre nr.C1001", text(row, R.id.txtOrderNo));
		assertEquals("Din ordre er modtaget", text(row, R.id.txtDesc));
		assertEquals("1 X Latte", text(((ViewGroup) row.findViewById(R.id.lnrProducts)).getChildAt(0), R.id.txtItem));

		// The row recycled for a notification without products keeps nothing of the order before.
		ViewGroup products = (ViewGroup) list.getAdapter().getView(0, row, list).findViewById(R.id.lnrProducts);
		assertEquals(View.GONE, products.getVisibility());
		assertEquals(0, products.getChildCount());
		assertEquals("", text(row, R.id.txtArea) + text(row, R.id.txtOrderNo) + text(row, R.id.textTimeAgo));
	}
}
