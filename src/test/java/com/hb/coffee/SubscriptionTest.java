/*
 * Robolectric tests that log a local user in and check, against an in-process Backend, the
 * subscription list, a subscription's details, the payment screen a subscription leads to, and a
 * side-menu document. openFromMenu clicks a menu entry found by its tag and then calls
 * waitForScreen. waitForScreen runs the main looper until the container fragment has the wanted
 * type. openSubscriptions uses both and also waits for the list's two rows. setUp gives each test
 * a freshly seeded backend, so a test's edits to its data never reach the next test.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.model.Subscription;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Subscriptions (list, details, taking one through the payment screen) and the documents of the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Stops the previous test's server and publishes the new one's URL in the coffee.ws system
		// property.
		backend = TestBackend.start();
	}

	/** Clicks the side-menu entry and answers the screen it opens. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T openFromMenu(final HomeActivity home, String title, final Class<T> type) throws Exception {
		// Menu entries are found by a tag equal to their title; an unknown title makes
		// findViewWithTag give null, which fails here with a NullPointerException.
		home.findViewById(R.id.lnrMenu).findViewWithTag(title).performClick();
		return (T) waitForScreen(home, type);
	}

	static Fragment waitForScreen(final HomeActivity home, final Class<?> type) throws Exception {
		// Fragment transactions and the results posted by worker threads both run on the main
		// looper, which waitFor keeps idling; the container is read again below because the
		// condition's value is not kept.
		TestBackend.waitFor(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.container)));
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The local user's location (Aarhus) lists its subscriptions, the user's own one first. */
	static ListView openSubscriptions(HomeActivity home) throws Exception {
		final ListView list = (ListView) openFromMenu(home, "Abonnementer", SubscriptionFragment.class).getView().findViewById(R.id.listView1);
		// The adapter is set only once the list has loaded, hence the null check; with the seeded
		// data, row 0 is the user's active subscription and row 1 one not yet taken, which the
		// tests below index.
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	@Test
	public void subscriptionsShowAfterRefreshAndNoDataGoesWhenTheyArrive() throws Exception {
		// The seeded list is kept to be put back later; the empty array makes the first load bring
		// no subscriptions.
		JSONArray subscriptions = backend.data.getJSONArray("subscriptions");
		backend.data.put("subscriptions", new JSONArray());
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		SubscriptionFragment screen = openFromMenu(home, "Abonnementer", SubscriptionFragment.class);
		final View noData = screen.getView().findViewById(R.id.txtNoData);
		// Advances the paused looper clock a second, gives the worker thread a real second for its
		// request, then runs whatever it posted, before the empty state is checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, noData.getVisibility());
		assertEquals(View.GONE, screen.loadingLayout.getVisibility());

		backend.data.put("subscriptions", subscriptions);
		screen.loadData();
		TestBackend.waitFor(() -> noData.getVisibility() == View.GONE);
		ListView list = (ListView) screen.getView().findViewById(R.id.listView1);
		assertEquals(View.GONE, screen.loadingLayout.getVisibility());
		// Rows are built straight from the adapter with no convertView, so their contents can be
		// checked whether or not the ListView has laid out children.
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		assertEquals("Kaffeabonnement", ((TextView) first.findViewById(R.id.txtName)).getText().toString());
		assertEquals("Aktiv", ((TextView) first.findViewById(R.id.txtStatus)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.btnSubscribe).getVisibility());
		assertEquals("Ikke tilmeldt", ((TextView) second.findViewById(R.id.txtStatus)).getText().toString());
		List<Subscription> stored = ((Coffee) home.getApplication()).getMySQLiteHelper(home).fetchSubscriptions("2");
		assertEquals(2, stored.size());
	}

	@Test
	public void aSubscriptionShowsItsTitleAndContent() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		ListView list = openSubscriptions(home);
		// The click goes to the row view itself, so it is the row's own listener that opens the
		// details, not the ListView's item click.
		list.getAdapter().getView(1, null, list).performClick();
		View detail = waitForScreen(home, SubscriptionDetailFragment.class).getView();
		assertEquals("Frokostordning", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
		// The content reaches the WebView as an HTML string through loadDataWithBaseURL; the html
		// doubles as the failure message, so a mismatch shows what was loaded.
		String html = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Dagens ret i kantinen"));
	}

	@Test
	public void takingASubscriptionListsThePaymentMethodsAndTheCardWindowIsCancelled() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		Coffee coffee = (Coffee) home.getApplication();
		ListView list = openSubscriptions(home);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnSubscribe).performClick();
		View payment = waitForScreen(home, PaymentFragment.class).getView();
		final ViewGroup methods = (ViewGroup) payment.findViewById(R.id.lnrMethods);
		TestBackend.waitFor(() -> methods.getChildCount() == 3);
		assertEquals("Løntræk", ((TextView) methods.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Afdeling", ((TextView) methods.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
		List<PaymentMethod> stored = coffee.getMySQLiteHelper(home).fetchPaymentMethods();
		assertEquals("8888882", stored.get(0).getMerchantId());
		assertEquals("stubkey2", stored.get(0).getSecretKey());

		// The third entry opens the card window in webView1; the test waits for the toast text the
		// app shows once that window reports it was cancelled.
		methods.getChildAt(2).performClick();
		TestBackend.waitFor(() -> "PaymentWindowCancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, payment.findViewById(R.id.webView1).getVisibility());

		// Called directly for a location id with no methods: it answers an empty list and sets the
		// app's message.
		assertTrue(AteaFacilityServer.getPaymentMethods("99", coffee, home, "").isEmpty());
		assertEquals("Ingen betalingsmetoder for lokationen.", coffee.getMessage());
	}

	@Test
	public void leavingThePaymentScreenWhileItsMethodsLoadIsNoCrash() throws Exception {
		final HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		final ListView list = openSubscriptions(home);
		// crashAfter holds the backend's lock, so the payment-method request started by the click
		// stays unanswered until the user has left for Automater; the late reply then meets a
		// screen that is gone, and any uncaught worker-thread exception comes back instead of
		// null.
		assertNull(TestBackend.crashAfter(backend, () -> {
			list.getAdapter().getView(1, null, list).findViewById(R.id.btnSubscribe).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			home.findViewById(R.id.lnrMenu).findViewWithTag("Automater").performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QRCodeScannerFragment);
	}

	@Test
	public void aDocumentOpensFromTheSideMenu() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		assertTrue(LoginTest.menu(home).contains("Åbningstider"));
		View document = openFromMenu(home, "Husregler", DocumentFragment.class).getView();
		assertEquals("Husregler", ((TextView) document.findViewById(R.id.txtTitle)).getText().toString());
		String html = shadowOf((WebView) document.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ryd op efter dig selv"));
	}
}
