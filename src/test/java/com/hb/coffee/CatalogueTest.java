/*
 * Robolectric tests of browsing the catalogue: an area's category grid, the Kaffe category's
 * product rows, the product detail, favourites and the quantity wheel. Each test logs in as the
 * Exchange user against a fresh stub backend. The static helpers build on one another, so they
 * must run in this order: `openArea` shows the grid, `openKaffe` clicks its second category, and
 * `openProduct` clicks a cell in a product row. Each one polls with `TestBackend.waitFor` until
 * the backend's reply has reached the fragment on top. `BasketTest` reuses the same helpers, along
 * with `text`, `top` and `latestDialog`.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.coffee.model.Category;
import com.hb.coffee.model.ProductDuo;
import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;
import com.lukedeighton.wheelview.CircleDrawable;
import com.lukedeighton.wheelview.WheelView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The catalogue: an area's categories, a category's products, a product's detail, favourites, the quantity wheel. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private Backend backend;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		home = LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
	}

	/** Opens the area from the side menu and waits for its categories from the stand-in. */
	static GridView openArea(final HomeActivity home, String area, final int categories) throws Exception {
		// Waits for a non-null adapter holding exactly `categories` items, because the grid can
		// exist empty before the backend answers.
		home.findViewById(R.id.lnrMenu).findViewWithTag(area).performClick();
		TestBackend.waitFor(() -> home.findViewById(R.id.gridView1) != null && ((GridView) home.findViewById(R.id.gridView1)).getAdapter() != null
				&& ((GridView) home.findViewById(R.id.gridView1)).getAdapter().getCount() == categories);
		return (GridView) home.findViewById(R.id.gridView1);
	}

	/**
	 * The visible screen is whatever fragment currently fills `R.id.container`.
	 */
	static Fragment top(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens the category Kaffe of the Café and waits for its product rows. */
	static ListView openKaffe(HomeActivity home) throws Exception {
		GridView grid = openArea(home, "Café", 2);
		// Grid position 1 is Kaffe; position 0 is Kage.
		grid.performItemClick(null, 1, 1);
		TestBackend.waitFor(() -> top(home) instanceof ProductListingFragment && top(home).getView() != null);
		final ListView list = (ListView) top(home).getView().findViewById(R.id.listView);
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return list;
	}

	/** Opens the product of that row's first (or second) cell and waits for its detail. */
	static View openProduct(HomeActivity home, int row, int cell, String name) throws Exception {
		ListView list = openKaffe(home);
		list.getAdapter().getView(row, null, list).findViewById(cell).performClick();
		// The title check makes sure the detail on screen is the requested product, not one left
		// over from an earlier open.
		TestBackend.waitFor(() -> top(home) instanceof ProductDetailFragment && top(home).getView() != null
				&& name.equals(((TextView) top(home).getView().findViewById(R.id.txtProductTitle)).getText().toString()));
		return top(home).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when no alert exists or the latest one was dismissed, so polling waits compare
	 * against a showing dialog only.
	 */
	static String latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void areaShowsItsCategoriesInOrderAndSearchOpensOne() throws Exception {
		Coffee coffee = (Coffee) home.getApplication();
		GridView grid = openArea(home, "Café", 2);
		assertEquals(1, coffee.getCurrentAreaNumber());
		assertEquals("Kage", ((Category) grid.getAdapter().getItem(0)).getName());
		assertEquals("Kaffe", ((Category) grid.getAdapter().getItem(1)).getName());
		assertEquals("Café", text(top(home).getView(), R.id.txtTitle));

		home.findViewById(R.id.imgSearch).performClick();
		final AutoCompleteTextView search = (AutoCompleteTextView) home.findViewById(R.id.edtSearch);
		search.setText("Kaf");
		TestBackend.waitFor(() -> search.getAdapter().getCount() == 1);
		// Passes a `ListView` that wraps the search adapter as the parent, so the autocomplete's
		// item listener can be called directly with suggestion 0.
		ListView suggestions = new ListView(home);
		suggestions.setAdapter(search.getAdapter());
		search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
		TestBackend.waitFor(() -> top(home) instanceof ProductListingFragment);
		assertEquals("Kaffe", top(home).getArguments().getString("categoryName"));
	}

	@Test
	public void closedAreaShowsTheUnavailableDialog() throws Exception {
		// Marks an area inactive in the backend data, so opening Café raises the area-closed
		// dialog.
		backend.data.put("areaStatus", new org.json.JSONObject().put("12", "Inactive"));
		openArea(home, "Café", 2);
		TestBackend.waitFor(() -> ((Coffee) home.getApplication()).isAreaInActiveDialogOpen());
		assertEquals("Området er lukket i øjeblikket. Vælg et andet område i menuen.", latestDialog());
	}

	@Test
	public void categoryShowsProductsTwoARowAndBrandedAlone() throws Exception {
		ListView list = openKaffe(home);
		ListAdapter rows = list.getAdapter();
		// Row 0 holds two plain products side by side. Row 1 holds the branded Espresso, which
		// carries a label.
		assertEquals(2, ((ProductDuo) rows.getItem(0)).getProducts().size());
		assertTrue(((ProductDuo) rows.getItem(1)).isContainsBranded());
		assertEquals("Espresso", ((ProductDuo) rows.getItem(1)).getProducts().get(0).getName());
		assertEquals("Nyhed", text(rows.getView(1, null, list), R.id.txtLable));
		View row = rows.getView(0, null, list);
		assertEquals("Cappuccino", text(row, R.id.txtName));
		assertEquals("Latte", text(row, R.id.txtName2));
		assertEquals("25 DKK", text(row, R.id.txtPrice));

		row.findViewById(R.id.rel2).performClick();
		TestBackend.waitFor(() -> top(home) instanceof ProductDetailFragment && top(home).getView() != null
				&& "Latte".equals(text(top(home).getView(), R.id.txtProductTitle)));
	}

	@Test
	public void detailShowsActiveOptionsAndTheirPrice() throws Exception {
		View detail = openProduct(home, 0, R.id.rel1, "Cappuccino");
		assertEquals("Espresso med skummet mælk", text(detail, R.id.txtDesc));
		ViewGroup options = (ViewGroup) detail.findViewById(R.id.lnrOptions);
		assertEquals(2, options.getChildCount());
		assertEquals("Havremælk", text(options.getChildAt(1), R.id.txtTitleOption));
		assertEquals("25 DKK", text(detail, R.id.txtPrice));
		// Cappuccino starts at 25 DKK. Oat milk adds 3.50, giving 28.50, and selecting option 0 as
		// well gives 33.50, so the price is the base plus every selected option.
		options.getChildAt(1).performClick();
		assertEquals("28.50 DKK", text(detail, R.id.txtPrice));
		options.getChildAt(0).performClick();
		assertEquals("33.50 DKK", text(detail, R.id.txtPrice));
	}

	@Test
	public void productThatCannotBeOrderedShowsWhy() throws Exception {
		Coffee coffee = (Coffee) home.getApplication();
		// An empty stock string counts as out of stock, just like Americano's seeded stock.
		TestBackend.find(backend.data.getJSONArray("products"), "name", "Latte").put("stock", "");
		// Each case gives a row, a cell, a product name and the reason its info button must show.
		for (Object[] each : new Object[][] { { 2, R.id.rel1, "Americano", "Produktet er pt. ikke på lager!" },
				{ 2, R.id.rel2, "Iskaffe", "Bestillingsfristen for produktet er udløbet!" }, { 0, R.id.rel2, "Latte", "Produktet er pt. ikke på lager!" } }) {
			View detail = openProduct(home, (Integer) each[0], (Integer) each[1], (String) each[2]);
			detail.findViewById(R.id.imgInfo).performClick();
			assertEquals(each[3], latestDialog());
			View basket = detail.findViewById(R.id.imgAddToBasketMain);
			// Passes when the basket button is not long-clickable or its long press is not
			// handled, so no quantity wheel opens.
			assertFalse(basket.isLongClickable() && basket.performLongClick());
			// Stock is read before the tap, so the test can show that the refused add reserved
			// nothing.
			String stock = TestBackend.find(backend.data.getJSONArray("products"), "name", (String) each[2]).getString("stock");
			basket.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(coffee.getCurrentAreaOrderList().isEmpty());
			assertEquals(stock, TestBackend.find(backend.data.getJSONArray("products"), "name", (String) each[2]).getString("stock"));
		}
	}

	@Test
	public void favouriteIsMarkedAndUnmarkedOnlineOnly() throws Exception {
		View detail = openProduct(home, 0, R.id.rel2, "Latte");
		View star = detail.findViewById(R.id.imgFavorite);
		star.performClick();
		TestBackend.waitFor(() -> "Latte er nu tilføjet til dine favoritter!".equals(latestDialog()));
		JSONArray favorites = backend.data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites");
		assertEquals("1002", favorites.getJSONObject(0).getString("productId"));
		assertEquals(R.drawable.favorite_yellow, shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId());

		star.performClick();
		TestBackend.waitFor(() -> "Latte er nu fjernet fra dine favoritter!".equals(latestDialog()));
		assertEquals(0, backend.data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites").length());
		assertEquals(R.drawable.btn_favotites_gry, shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the star shows the no-connection dialog at once, with no wait, and the
		// favourites list stays empty.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		star.performClick();
		assertEquals("Der er ingen forbindelse til internettet. Tjek din forbindelse og prøv igen.", latestDialog());
		assertEquals(0, backend.data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites").length());
	}

	/** Taps wheel item i of n (the stand-in lays items out on a circle, starting at the top). */
	static void tapWheel(WheelView wheel, int i, int n) {
		// Aims at three quarters of the radius, inside the ring of items. On a 400 px wheel, `i =
		// 1` and `n = 8` give an angle of −π/4 and a point near (306, 94).
		float outer = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
		double angle = -Math.PI / 2 + 2 * Math.PI * i / n;
		float x = wheel.getWidth() / 2f + 0.75f * outer * (float) Math.cos(angle);
		float y = wheel.getHeight() / 2f + 0.75f * outer * (float) Math.sin(angle);
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Long-presses the basket and lays out the wheel that opens, 400 px square. */
	static WheelView openWheel(View detail) {
		detail.findViewById(R.id.imgAddToBasketMain).performLongClick();
		WheelView wheel = (WheelView) detail.findViewById(R.id.wheelview);
		// The wheel is measured and laid out at 400 × 400 px here, so `tapWheel` has a real size
		// to compute touch points from.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 400, 400);
		return wheel;
	}

	@Test
	public void wheelGreysUnitsPastStockAndAddsThePickedUnits() throws Exception {
		final Coffee coffee = (Coffee) home.getApplication();
		View detail = openProduct(home, 0, R.id.rel2, "Latte");
		WheelView wheel = openWheel(detail);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.animated_layout).getVisibility());
		// Eight wheel items stand for 1 to 8 units. Latte stock is 5, so item index 4 (5 units)
		// keeps its colour and index 5 (6 units) is greyed.
		assertEquals(8, wheel.getAdapter().getCount());
		int grey = home.getResources().getColor(R.color.transparent_40_grey);
		CircleDrawable fifth = (CircleDrawable) ((LayerDrawable) wheel.getAdapter().getDrawable(4)).getDrawable(0);
		CircleDrawable sixth = (CircleDrawable) ((LayerDrawable) wheel.getAdapter().getDrawable(5)).getDrawable(0);
		assertTrue(fifth.getPaint().getColor() != grey);
		assertEquals(grey, sixth.getPaint().getColor());

		// Item 1 adds 2 units. Afterwards stock is 3, so item 6 (7 units) is refused silently: the
		// cart stays at 2 and no new dialog is counted.
		tapWheel(wheel, 1, 8);
		detail.findViewById(R.id.imgAddToBasketTemp).performClick();
		TestBackend.waitFor(() -> coffee.getCurrentAreaOrderList().size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		int dialogs = ShadowDialog.getShownDialogs().size();
		tapWheel(openWheel(detail), 6, 8);
		detail.findViewById(R.id.imgAddToBasketTemp).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, coffee.getCurrentAreaOrderList().size());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// Offline the stock check is skipped, so item 1 adds 2 more units and a plain tap adds a
		// fifth.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapWheel(openWheel(detail), 1, 8);
		detail.findViewById(R.id.imgAddToBasketTemp).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(4, coffee.getCurrentAreaOrderList().size());
		detail.findViewById(R.id.imgAddToBasketMain).performClick();
		assertEquals(5, coffee.getCurrentAreaOrderList().size());
	}
}
