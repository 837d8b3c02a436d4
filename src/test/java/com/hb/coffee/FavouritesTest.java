/*
 * Tests favourites and the order history through the side menu against the test backend.
 * Favourites, products and orders are written into backend.data before a screen opens. openMenu
 * then waits until the screen's ListView holds the expected row count, and addFavorite taps a
 * row's add icon and waits for the basket to open. Screen reading comes from CatalogueTest,
 * BasketTest and RoomsTest, and coffee, the app object, exposes the in-memory basket and the local
 * database.
 */
package com.hb.coffee;

import static com.hb.coffee.BasketTest.placeOrder;
import static com.hb.coffee.CatalogueTest.latestDialog;
import static com.hb.coffee.CatalogueTest.text;
import static com.hb.coffee.CatalogueTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Favourites (added to the basket from the list) and the order history. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private Backend backend;
	private HomeActivity home;
	private Coffee coffee;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
		// The Application is cast to Coffee so tests can read the current area's basket and the
		// SQLite helper directly.
		coffee = (Coffee) home.getApplication();
	}

	/**
	 * Returns the live product object in backend.data, so edits such as stock change what the
	 * backend serves next.
	 */
	private JSONObject stored(String id) throws Exception {
		return TestBackend.find(backend.data.getJSONArray("products"), "id", id);
	}

	/** Opens the side-menu entry and waits for its list, the screen's root. */
	private ListView openMenu(String entry, final Class<?> screen, final int rows) throws Exception {
		home.findViewById(R.id.lnrMenu).findViewWithTag(entry).performClick();
		// Waiting for the exact row count, not just an adapter, ensures the list was built from
		// the data the test set up.
		TestBackend.waitFor(() -> screen.isInstance(top(home)) && RoomsTest.list(home) != null
				&& RoomsTest.list(home).getAdapter() != null && RoomsTest.list(home).getAdapter().getCount() == rows);
		return RoomsTest.list(home);
	}

	/** Adds that favourite to the basket and waits for the basket to open with it. */
	private View addFavorite(ListView favorites, int row) throws Exception {
		// The row is built straight from the adapter with no convertView, so the click reaches the
		// listener the adapter set without laying out the list.
		favorites.getAdapter().getView(row, null, favorites).findViewById(R.id.imgAdd).performClick();
		TestBackend.waitFor(() -> top(home) instanceof OrderFragment && top(home).getView() != null);
		return top(home).getView();
	}

	@Test
	public void favouritesMarkedEarlierGoToTheBasket() throws Exception {
		// Three favourites for the first user: 1001 with selected option "3", and 1002 and 1003
		// with none.
		backend.data.getJSONArray("users").getJSONObject(0).put("favorites", new JSONArray()
				.put(new JSONObject().put("productId", "1001").put("selectedOptions", "3"))
				.put(new JSONObject().put("productId", "1002").put("selectedOptions", ""))
				.put(new JSONObject().put("productId", "1003").put("selectedOptions", "")));
		// Empty stock on 1003 leaves row 2's add icon without a click listener.
		stored("1003").put("stock", "");
		ListView favorites = openMenu("Favoritter", FavoriteFragment.class, 3);
		assertFalse(favorites.getAdapter().getView(2, null, favorites).findViewById(R.id.imgAdd).hasOnClickListeners());
		View row = favorites.getAdapter().getView(0, null, favorites);
		assertEquals("Cappuccino", text(row, R.id.txtProductName));
		// Option "3" shows by its name on the row.
		assertEquals("Havremælk", text(row, R.id.txtOptions));
		assertEquals("28.50 DKK", text(row, R.id.txtTotalPrice));
		assertEquals("Latte", text(favorites.getAdapter().getView(1, null, favorites), R.id.txtProductName));

		// Stock drops to "0" after the list was drawn. The click must refuse with the out-of-stock
		// dialog, leave the basket empty and store the new stock in the local database.
		stored("1002").put("stock", "0");
		favorites.getAdapter().getView(1, null, favorites).findViewById(R.id.imgAdd).performClick();
		TestBackend.waitFor(() -> "Produktet er pt. ikke på lager!".equals(latestDialog()));
		assertTrue(coffee.getCurrentAreaOrderList().isEmpty());
		assertEquals("0", coffee.getMySQLiteHelper(home).fetchProduct("1002").getStock());

		// Adding 1001 opens the basket with one unit and keeps option "3" on the order line; the
		// backend then reports stock "9" for 1001.
		ListView basket = (ListView) addFavorite(favorites, 0).findViewById(R.id.listView);
		assertEquals("1 x Cappuccino", text(basket.getAdapter().getView(0, null, basket), R.id.txtProductName));
		assertEquals("3", coffee.getCurrentAreaOrderList().get(0).getSelectedOptions());
		assertEquals("9", stored("1001").getString("stock"));
	}

	@Test
	public void orderHistoryShowsOrdersUnderTheirAreasAndOneInDetail() throws Exception {
		// Favourite rows 0 and 1 are ordered one after the other. Together with the stored
		// charging order, the history then has three rows headed Kantine, Café and the charger.
		backend.data.getJSONArray("users").getJSONObject(0).put("favorites", new JSONArray()
				.put(new JSONObject().put("productId", "1111").put("selectedOptions", ""))
				.put(new JSONObject().put("productId", "1001").put("selectedOptions", "3")));
		// This charging order has no products. Its row is built from orderCarCharging: chargerName
		// becomes "1 X Lader 1" and chargingEndTime the pickup line.
		backend.data.put("orders", new JSONArray().put(new JSONObject().put("iUserId", "1").put("orderCode", "EV1").put("area", "Ladestander")
				.put("totalAmount", "12.00").put("orderCarCharging", new JSONObject().put("chargerName", "Lader 1").put("chargingEndTime", "10:45"))));
		addFavorite(openMenu("Favoritter", FavoriteFragment.class, 2), 0);
		placeOrder(home);
		addFavorite(openMenu("Favoritter", FavoriteFragment.class, 2), 1);
		placeOrder(home);

		ListView history = openMenu("Ordrehistorik", OrderHistoryFragment.class, 3);
		assertEquals("Kantine", text(history.getAdapter().getView(0, null, history), R.id.txtHeader));
		View cafe = history.getAdapter().getView(1, null, history);
		assertEquals("Café", text(cafe, R.id.txtHeader));
		assertEquals(View.VISIBLE, cafe.findViewById(R.id.relHeader).getVisibility());
		View charging = history.getAdapter().getView(2, null, history);
		assertEquals("1 X Lader 1", text(((ViewGroup) charging.findViewById(R.id.lnrProducts)).getChildAt(0), R.id.txtItem));
		assertEquals("Afhentning: 10:45", text(charging, R.id.txtDeliveryTime));

		// Row 1 is the Café order. Its detail lists the option under the product and the order
		// date in dd-MM-yy form.
		history.performItemClick(null, 1, 1);
		TestBackend.waitFor(() -> top(home) instanceof OrderDetailFragment && top(home).getView() != null
				&& ((ViewGroup) top(home).getView().findViewById(R.id.lnrProducts)).getChildCount() > 0);
		View detail = top(home).getView();
		View row = ((ViewGroup) detail.findViewById(R.id.lnrProducts)).getChildAt(0);
		assertEquals("1 X Cappuccino", text(row, R.id.txtItem));
		ViewGroup info = (ViewGroup) row.findViewById(R.id.lnrProductInfo);
		assertEquals("- Havremælk", text(info.getChildAt(0), R.id.txtInfo));
		String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
		assertEquals(today, text(info.getChildAt(1), R.id.txtValue));
		assertEquals("28.50 DKK", text(detail, R.id.txtTotal));

		View screen = detail.findViewById(R.id.relScreenShot);
		screen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 400, 600);
		detail.findViewById(R.id.btnSend).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void aSubscriptionOrderWithoutItsSubscriptionOpensAndADetailLeftAtOnceIsNotFilledIn() throws Exception {
		// A1 is an Abonnementer order with no subscription data and C1 a plain Café order. Row 1
		// opens A1, whose receipt must still become visible.
		backend.data.put("orders", new JSONArray()
				.put(new JSONObject().put("iUserId", "1").put("orderCode", "A1").put("area", "Abonnementer").put("totalAmount", "150.00"))
				.put(new JSONObject().put("iUserId", "1").put("orderCode", "C1").put("area", "Café").put("totalAmount", "30.00")
						.put("orderedProducts", new JSONArray().put(new JSONObject().put("quantity", "1").put("name", "Latte").put("total", "30")))));
		ListView history = openMenu("Ordrehistorik", OrderHistoryFragment.class, 2);
		history.performItemClick(null, 1, 1);
		TestBackend.waitFor(() -> top(home) instanceof OrderDetailFragment && top(home).getView() != null
				&& top(home).getView().findViewById(R.id.lnrReceipt).getVisibility() == View.VISIBLE);
		assertEquals("Ordre nr.A1", text(top(home).getView(), R.id.txtOrderNo));

		// The other order's detail, left before its layout is filled in, 100 ms after it opened.
		history = openMenu("Ordrehistorik", OrderHistoryFragment.class, 2);
		// Row 0 (C1) is opened and left at once by reopening the history. The extra second of
		// looper time runs whatever the detail had scheduled, and the test passes only if that
		// does not throw.
		history.performItemClick(null, 0, 0);
		TestBackend.waitFor(() -> top(home) instanceof OrderDetailFragment && top(home).getView() != null);
		openMenu("Ordrehistorik", OrderHistoryFragment.class, 2);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}
}
