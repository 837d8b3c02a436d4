/*
 * Robolectric tests of the basket, run against the stub backend while logged in as an Exchange
 * user. Adding a product reserves stock in the backend: the Latte record `1002` starts at 5 and
 * drops by one per unit in the cart. Returning units or emptying the cart gives the stock back.
 * The static helpers `addLatte`, `openBasket` and `placeOrder` are shared with other test classes.
 * They must be called in order, because `placeOrder` clicks views of the basket fragment that
 * `openBasket` leaves on top. `stored` returns the backend's own product object, so a `put` on it
 * changes what the app sees on its next request.
 */
package com.hb.coffee;

import static com.hb.coffee.CatalogueTest.latestDialog;
import static com.hb.coffee.CatalogueTest.openProduct;
import static com.hb.coffee.CatalogueTest.text;
import static com.hb.coffee.CatalogueTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The basket: adding with reservations, the stand-in's issues, plus/minus/delete, pick-up time, order and receipt. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

	private Backend backend;
	private HomeActivity home;
	private Coffee coffee;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		// Every test starts on the home screen of the same Exchange user, so reservations are
		// recorded on that user's backend record.
		home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
		coffee = (Coffee) home.getApplication();
	}

	/**
	 * Returns the live product record, not a copy, so tests can change price, stock or the expired
	 * flag while the app is running.
	 */
	private JSONObject stored(String id) throws Exception {
		return TestBackend.find(backend.data.getJSONArray("products"), "id", id);
	}

	/** Opens Latte and adds one, waiting until the cart holds units. */
	static void addLatte(HomeActivity home, int units) throws Exception {
		// Row 0's second cell is Latte. `units` is the cart size expected after the click,
		// counting units already there: for example, 2 after an earlier Cappuccino.
		openProduct(home, 0, R.id.rel2, "Latte").findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> ((Coffee) home.getApplication()).getCurrentAreaOrderList().size() == units);
	}

	/** Gives the detail's refresh from the stand-in 300 ms, then runs what it posted to the main looper. */
	private static View settled(View detail) throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	/**
	 * Waits for both the fragment and its view, because the fragment is added asynchronously and
	 * its list does not exist until the view is created.
	 */
	static ListView openBasket(HomeActivity home) throws Exception {
		home.findViewById(R.id.btnCart).performClick();
		TestBackend.waitFor(() -> top(home) instanceof OrderFragment && top(home).getView() != null);
		return (ListView) top(home).getView().findViewById(R.id.listView);
	}

	/** Orders the open basket, paid by the department, and waits for the receipt and the emptied cart. */
	static void placeOrder(HomeActivity home) throws Exception {
		// Chooses payment by department; the backend stores this as the `Afdeling` payment method
		// checked in the receipt test.
		top(home).getView().findViewById(R.id.rbDepartment).performClick();
		top(home).getView().findViewById(R.id.btnOrder).performClick();
		TestBackend.waitFor(() -> top(home) instanceof OrderReceiptFragment && ((Coffee) home.getApplication()).getCurrentAreaOrderList().isEmpty());
	}

	@Test
	public void addingReservesStockAndCountsUnits() throws Exception {
		View detail = openProduct(home, 0, R.id.rel1, "Cappuccino");
		((ViewGroup) detail.findViewById(R.id.lnrOptions)).getChildAt(1).performClick();
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 1);
		addLatte(home, 2);
		// Cappuccino stock goes from 10 to 9 and Latte from 5 to 4, one reserved unit each.
		assertEquals("9", stored("1001").getString("stock"));
		assertEquals("4", stored("1002").getString("stock"));
		assertEquals("3", coffee.getCurrentAreaOrderList().get(0).getSelectedOptions());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnCart).getVisibility());
		assertEquals("2", text(home.getWindow().getDecorView(), R.id.txtCartCount));
		// The same unit count, 2, shows both on the cart badge and on the Café entry in the side
		// menu.
		assertEquals("2", text(home.findViewById(R.id.lnrMenu).findViewWithTag("Café"), R.id.txtMenuCount));
	}

	@Test
	public void changedPriceNoStockAndPassedDeadlineAreHandled() throws Exception {
		addLatte(home, 1);
		// The price changes before the detail opens, so opening it quietly updates the cart line's
		// total to 32.
		stored("1002").put("price", "32");
		View detail = openProduct(home, 0, R.id.rel2, "Latte");
		TestBackend.waitFor(() -> "32".equals(coffee.getCurrentAreaOrderList().get(0).getTotalPrice()));
		// The price changes again after the detail opened, so adding compares against a stale
		// price. The app then shows the administrator-changed dialog and takes 33 into the cart
		// instead of adding.
		stored("1002").put("price", "33");
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> "Latte er blevet ændret af administrator. Klik OK for at opdatere.".equals(latestDialog()));
		assertEquals("33", coffee.getCurrentAreaOrderList().get(0).getPrice());

		detail = settled(openProduct(home, 0, R.id.rel2, "Latte"));
		// With stock at 0 the add is refused, the cart keeps its one line, and the zero is written
		// to the local SQLite copy of the product.
		stored("1002").put("stock", "0");
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> "Produktet er pt. ikke på lager!".equals(latestDialog()));
		assertEquals(1, coffee.getCurrentAreaOrderList().size());
		assertEquals("0", coffee.getMySQLiteHelper(home).fetchProduct("1002").getStock());

		stored("1002").put("expired", true);
		ListView list = openBasket(home);
		// Once the product is expired, pressing plus in the basket removes the line. The one
		// reserved unit goes back to stock (0 becomes 1) and the basket closes.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgPlus).performClick();
		TestBackend.waitFor(() -> "Bestillingsfristen for produktet er udløbet!".equals(latestDialog()) && !(top(home) instanceof OrderFragment));
		assertTrue(coffee.getCurrentAreaOrderList().isEmpty());
		assertEquals("1", stored("1002").getString("stock"));
		assertEquals(View.GONE, home.findViewById(R.id.btnCart).getVisibility());
	}

	@Test
	public void plusMinusAndDeleteFollowTheStandIn() throws Exception {
		addLatte(home, 1);
		final ListView list = openBasket(home);
		// Each tap reserves or returns one unit. At 30 DKK each, two Lattes total 60 DKK with
		// stock 3, and one Latte totals 30 DKK with stock 4.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgPlus).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 2);
		assertEquals("3", stored("1002").getString("stock"));
		assertEquals("Total: 60 DKK", text(top(home).getView(), R.id.txtTotal));
		assertEquals("2 x Latte", text(list.getAdapter().getView(0, null, list), R.id.txtProductName));

		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMinus).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 1);
		assertEquals("4", stored("1002").getString("stock"));
		assertEquals("Total: 30 DKK", text(top(home).getView(), R.id.txtTotal));
		assertEquals("1", text(home.getWindow().getDecorView(), R.id.txtCartCount));

		// Deleting asks for confirmation. Accepting it empties the cart, restores stock to 5 and
		// hides the cart button.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().isEmpty() && !(top(home) instanceof OrderFragment));
		assertEquals("5", stored("1002").getString("stock"));
		assertEquals(View.GONE, home.findViewById(R.id.btnCart).getVisibility());
	}

	@Test
	public void pickUpTimeOrderReceiptAndSharing() throws Exception {
		View detail = openProduct(home, 0, R.id.rel1, "Cappuccino");
		((ViewGroup) detail.findViewById(R.id.lnrOptions)).getChildAt(1).performClick();
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 1);
		openBasket(home);
		top(home).getView().findViewById(R.id.txtSlot).performClick();
		TestBackend.waitFor(() -> top(home) instanceof TimeSlotFragment && top(home).getView() != null);
		ListView slots = (ListView) top(home).getView().findViewById(R.id.listView);
		assertEquals("09:00", text(slots.getAdapter().getView(2, null, slots), android.R.id.text1));
		// Slot position 2 is 09:00, as checked on the line above; picking it returns to the basket
		// with that pick-up time shown.
		slots.performItemClick(null, 2, 2);
		TestBackend.waitFor(() -> top(home) instanceof OrderFragment && top(home).getView() != null);
		assertEquals("Afhentning: 09:00", text(top(home).getView(), R.id.txtSlot));
		placeOrder(home);
		View receipt = top(home).getView();
		View row = ((ViewGroup) receipt.findViewById(R.id.lnrProducts)).getChildAt(0);
		assertEquals("1 X Cappuccino", text(row, R.id.txtItem));
		ViewGroup info = (ViewGroup) row.findViewById(R.id.lnrProductInfo);
		assertEquals("- Havremælk", text(info.getChildAt(0), R.id.txtInfo));
		String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
		// The pick-up line joins today's date in `dd-MM-yy` form with the chosen slot.
		assertEquals(today + " 09:00", text(info.getChildAt(1), R.id.txtValue));
		// 25 DKK for the Cappuccino plus 3.50 for oat milk gives 28.50.
		assertEquals("28.50 DKK", text(receipt, R.id.txtTotal));
		JSONObject order = backend.data.getJSONArray("orders").getJSONObject(0);
		assertEquals("Afdeling", order.getString("paymentMethod"));
		assertEquals("1", order.getJSONArray("orderedProducts").getJSONObject(0).getString("quantity"));
		// Once the order is placed, the user's reservation for `1001` drops back to 0; the stock
		// stays taken.
		assertEquals(0, backend.data.getJSONArray("users").getJSONObject(0).getJSONObject("reservations").getInt("1001"));

		View screen = receipt.findViewById(R.id.relScreenShot);
		// Lays out the screenshot area at 400×600 px so it has a size to capture before it is
		// shared as an image.
		screen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 400, 600);
		receipt.findViewById(R.id.btnSend).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", share.getType());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aReceiptLeftAtOnceIsNotFilledIn() throws Exception {
		addLatte(home, 1);
		openBasket(home);
		top(home).getView().findViewById(R.id.rbDepartment).performClick();
		// Frames wait for the clock to reach them, so the screen is left within the receipt's first 200 ms.
		ShadowChoreographer.setPaused(true);
		top(home).getView().findViewById(R.id.btnOrder).performClick();
		TestBackend.waitFor(() -> top(home) instanceof OrderReceiptFragment);
		// Leaves for order history while frames are still paused; the cart must still be empty
		// after a second of main-looper time.
		home.findViewById(R.id.lnrMenu).findViewWithTag("Ordrehistorik").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(coffee.getCurrentAreaOrderList().isEmpty());
	}

	@Test
	public void theSessionRunningOutEmptiesTheCartAndGivesTheStockBack() throws Exception {
		addLatte(home, 1);
		assertEquals("4", stored("1002").getString("stock"));
		// Fifteen idle minutes end the session, which empties the cart and releases the reserved
		// unit, so stock goes from 4 back to 5.
		shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.MINUTES);
		assertTrue(coffee.getCurrentAreaOrderList().isEmpty());
		TestBackend.waitFor(() -> "5".equals(stored("1002").getString("stock")));
	}

	@Test
	public void offlineAddedUnitsAreTakenFromStockWhenOrdered() throws Exception {
		View detail = openProduct(home, 0, R.id.rel2, "Latte");
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removing the active network makes the add work offline: the unit enters the cart but
		// nothing is reserved, so stock stays at 5.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 1);
		assertEquals("5", stored("1002").getString("stock"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		stored("1002").put("stock", "0");
		openBasket(home);
		// Back online with stock at 0, ordering the offline unit is refused with the out-of-stock
		// dialog. With stock 1 the order goes through and takes that unit.
		top(home).getView().findViewById(R.id.btnOrder).performClick();
		TestBackend.waitFor(() -> "Produktet er pt. ikke på lager!".equals(latestDialog()));
		stored("1002").put("stock", "1");
		placeOrder(home);
		assertEquals("0", stored("1002").getString("stock"));
	}
}
