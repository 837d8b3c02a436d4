/*
 * Robolectric tests of buying from a vending machine. Each test logs the local user in and scans a
 * seeded machine by placing its QR payload in the coffee.qr property. It then picks a payment
 * method, types an amount on the keypad and follows the progress screen, the receipt or the error
 * dialog, while checking the orders and vends that the backend recorded. The helpers find keys and
 * buttons by their visible text. screen() idles the main looper before every read, so pending
 * fragment transactions have committed.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Vending machines: scan, amount, payment, progress, receipt. */
@RunWith(RobolectricTestRunner.class)
public class VendingTest {

	private Backend backend;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		// Every test starts on the home screen, logged in, with a freshly seeded backend.
		home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
	}

	private Fragment screen() {
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens the scanner from the side menu and taps it with machine n's QR code in front of the camera. */
	private VoucherFragment scan(int machine) throws Exception {
		home.findViewById(R.id.lnrMenu).findViewWithTag("Automater").performClick();
		// machine indexes the seeded vendingMachines array; the payload copies six of its fields
		// and adds a baseURL under the backend's facility/ path.
		JSONObject data = backend.data.getJSONArray("vendingMachines").getJSONObject(machine);
		JSONObject code = new JSONObject().put("baseURL", backend.url() + "facility/");
		for (String key : new String[] { "model", "spotLocation", "imei", "tenant", "userName", "password" }) {
			code.put(key, data.getString(key));
		}
		// Set only around the scan click and cleared right after, so no later scan or test sees
		// this payload.
		System.setProperty("coffee.qr", code.toString());
		assertTrue(click(screen().getView(), "Scan QR-koden på automaten"));
		System.clearProperty("coffee.qr");
		return (VoucherFragment) screen();
	}

	/** Clicks the view under root that shows that text. */
	private static boolean click(View root, String text) {
		View view = find(root, text);
		return view != null && view.performClick();
	}

	/** The view under root that shows that text, or null. */
	private static View find(View root, String text) {
		// Depth-first, parent before children, exact text match; the first match in child order
		// wins, and a leaf that is no ViewGroup skips the loop below.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Only the current screen's view is in the container: no earlier screen is left attached beneath it. */
	private void assertOnlyScreenAttached() {
		ViewGroup container = (ViewGroup) home.findViewById(R.id.container);
		// An earlier screen left in the container would make the count 2 and could catch taps
		// meant for the current one.
		assertEquals(1, container.getChildCount());
		assertEquals(screen().getView(), container.getChildAt(0));
	}

	/** Picks the payment method (loaded from the backend), types the amount on the keypad and presses Betal. */
	private void pay(final VoucherFragment voucher, String method, String amount) throws Exception {
		voucher.getView().findViewById(R.id.relCard).performClick();
		final ViewGroup methods = (ViewGroup) voucher.getView().findViewById(R.id.lnrMethods);
		// The methods load from the backend only after relCard is clicked, so the list starts
		// empty.
		TestBackend.waitFor(() -> methods.getChildCount() > 0);
		// No break: every entry with that title is clicked.
		for (int i = 0; i < methods.getChildCount(); i++) {
			if (method.equals(((TextView) methods.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString())) {
				methods.getChildAt(i).performClick();
			}
		}
		assertEquals(method, ((TextView) voucher.getView().findViewById(R.id.txtCardName)).getText().toString());
		// Each character is pressed as the keypad key with that text, so "25" presses 2 then 5.
		for (char digit : amount.toCharArray()) {
			assertTrue(click(voucher.getView().findViewById(R.id.lnrKeyPad), String.valueOf(digit)));
		}
		assertTrue(click(voucher.getView().findViewById(R.id.lnrKeyPad), "Betal"));
	}

	private JSONObject storedOrder() throws Exception {
		assertEquals(1, backend.data.getJSONArray("orders").length());
		return backend.data.getJSONArray("orders").getJSONObject(0);
	}

	@Test
	public void salaryPaymentVendsAndShowsTheReceipt() throws Exception {
		VoucherFragment voucher = scan(0);
		assertEquals("Snackautomat", ((TextView) voucher.getView().findViewById(R.id.txtModel)).getText().toString());
		pay(voucher, "Løntræk", "25");
		final ProgressViewFragment progress = (ProgressViewFragment) screen();
		TestBackend.waitFor(() -> screen() instanceof AutomaterOrderReceiptFragment);
		assertEquals(360, progress.progress);

		final View receipt = screen().getView();
		TestBackend.waitFor(() -> receipt.findViewById(R.id.lnrReceipt).getVisibility() == View.VISIBLE);
		JSONObject order = storedOrder();
		assertEquals("Snackautomat", ((TextView) receipt.findViewById(R.id.txtAutomat)).getText().toString());
		// The typed 25 shows as "25.00 DKK", while the stored totalAmount stays "25".
		assertEquals("25.00 DKK", ((TextView) receipt.findViewById(R.id.txtPrice)).getText().toString());
		assertEquals("Ordre nr." + order.getString("orderCode"), ((TextView) receipt.findViewById(R.id.txtOrderNo)).getText().toString());
		assertEquals("SUCCESSFUL", order.getString("status"));
		assertEquals("25", order.getString("totalAmount"));
		assertEquals("Løntræk", order.getString("paymentMethod"));
		assertEquals(((Coffee) home.getApplication()).getUserId_2(), order.getString("iUserId"));
	}

	@Test
	public void twoVendsInARowWithATapOnEachProgressScreenVendOnceEach() throws Exception {
		// The whole flow runs twice in the same activity; the counts below must equal the round
		// number, so round two adds exactly one order and one vend.
		for (int vend = 1; vend <= 2; vend++) {
			VoucherFragment voucher = scan(0);
			assertOnlyScreenAttached();
			// Measured while the voucher screen is still laid out, before paying replaces it.
			int[] betal = TestBackend.centreOf(find(voucher.getView().findViewById(R.id.lnrKeyPad), "Betal"));
			pay(voucher, "Løntræk", "5");
			assertTrue(screen() instanceof ProgressViewFragment);
			// A real tap at Betal's old spot reaches whatever lies on top now; if the voucher view
			// were still attached beneath, its Betal could pay again, and the counts would show
			// it.
			TestBackend.tap(home, betal);
			TestBackend.waitFor(() -> screen() instanceof AutomaterOrderReceiptFragment
					&& screen().getView().findViewById(R.id.lnrReceipt).getVisibility() == View.VISIBLE);
			assertOnlyScreenAttached();
			assertEquals(vend, backend.data.getJSONArray("orders").length());
			// vends is an object with one key per vend, so its length counts vends.
			assertEquals(vend, backend.data.getJSONObject("vends").length());
		}
	}

	@Test
	public void failedVendShowsTheErrorAndGoesBackToTheScanner() throws Exception {
		pay(scan(1), "Afdeling", "10");
		// Waits for the app's own dialog, the one with btnOK, rather than any dialog.
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnOK) != null);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("Oooops", ((TextView) error.findViewById(R.id.txtTitle)).getText().toString());
		// The progress screen stays under the dialog, and the order is stored as FAILED.
		assertTrue(screen() instanceof ProgressViewFragment);
		assertEquals("FAILED", storedOrder().getString("status"));

		error.findViewById(R.id.btnOK).performClick();
		TestBackend.waitFor(() -> screen() instanceof QRCodeScannerFragment);
		assertFalse(error.isShowing());
	}

	@Test
	public void refusedVoucherShowsTheErrorAndStoresNoOrder() throws Exception {
		VoucherFragment voucher = scan(0);
		// The machine's password changes after the scan, so the voucher carries old credentials
		// and the vend is refused.
		backend.data.getJSONArray("vendingMachines").getJSONObject(0).put("password", "skiftet");
		pay(voucher, "Løntræk", "5");
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnOK) != null);
		assertEquals("Oooops", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString());
		// The orders key is absent altogether, so no order was ever stored.
		assertFalse(backend.data.has("orders"));
	}

	@Test
	public void leavingWhileThePaymentMethodsLoadIsNoCrash() throws Exception {
		final VoucherFragment voucher = scan(0);
		assertNull(TestBackend.crashAfter(backend, () -> {
			voucher.getView().findViewById(R.id.relCard).performClick();
			home.findViewById(R.id.lnrMenu).findViewWithTag("Automater").performClick();
			// Idling inside the locked block commits the switch to the scanner while the request
			// still waits.
			screen();
		}));
		assertTrue(screen() instanceof QRCodeScannerFragment);
	}

	@Test
	public void noPaymentMethodsOrAFailedCardWindowLeaveTheOverlayWithAMessage() throws Exception {
		VoucherFragment voucher = scan(0);
		final View loading = voucher.getView().findViewById(R.id.loadingLayout);
		JSONObject methods = backend.data.getJSONObject("paymentMethods");
		// Two replies: one maps the user's location to an empty array, and one has no entry for it
		// at all; both must clear the overlay and show the same message.
		for (JSONObject reply : new JSONObject[] {
				new JSONObject().put(((Coffee) home.getApplication()).getLocationId(), new JSONArray()), new JSONObject() }) {
			backend.data.put("paymentMethods", reply);
			voucher.getView().findViewById(R.id.relCard).performClick();
			TestBackend.waitFor(() -> loading.getVisibility() == View.GONE);
			assertEquals("Ingen betalingsmetoder for lokationen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(View.GONE, loading.getVisibility());
		}

		// Puts the seeded methods back so that the card payment below can pick Betalingskort.
		backend.data.put("paymentMethods", methods);
		pay(voucher, "Betalingskort", "25");
		// After paying by card, the overlay stays up while the card window loads.
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Reports a card-window failure straight to the listener; the message shown afterwards is
		// the app's own, not the one passed here.
		voucher.resultListener.ErrorOccurred(1, "Fejl", "Betalingsvinduet kunne ikke hentes.");
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals("Betalingen blev ikke godkendt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void cancelledCardPaymentStartsNoVend() throws Exception {
		VoucherFragment voucher = scan(0);
		pay(voucher, "Betalingskort", "25");
		shadowOf(Looper.getMainLooper()).idle();
		// The card window is shown and the overlay gone, yet the screen stays on the voucher and
		// no vend or order is recorded.
		assertEquals(View.VISIBLE, voucher.getView().findViewById(R.id.webViewEpay).getVisibility());
		assertEquals(View.GONE, voucher.getView().findViewById(R.id.loadingLayout).getVisibility());
		assertTrue(screen() instanceof VoucherFragment);
		assertFalse(backend.data.has("vends"));
		assertFalse(backend.data.has("orders"));
	}

	@Test
	public void emptyAmountIsRefused() throws Exception {
		VoucherFragment voucher = scan(0);
		// Betal is pressed with no digits typed.
		assertTrue(click(voucher.getView().findViewById(R.id.lnrKeyPad), "Betal"));
		assertEquals("Indtast beløb", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(screen() instanceof VoucherFragment);
		assertFalse(backend.data.has("vends"));
	}
}
