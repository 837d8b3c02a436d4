/*
 * Tests login against the test backend and holds the login helpers other tests use. openLogin
 * drives the splash to the login screen; login fills both fields, presses a button and accepts the
 * privacy dialog when it shows; loginToHome chains them to reach HomeActivity. menu reads the side
 * menu's titles so tests can check which areas a user got. setUp starts a fresh backend for every
 * test.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hb.coffee.serverutils.WSUtils;
import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Logging in: the five login buttons, refused logins, and the next start from stored credentials. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
	}

	/** Starts the app as the launcher does and follows it to the login screen. */
	static LoginActivity openLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Coffee coffee = (Coffee) splash.getApplication();
		// Once the company info list is set, the splash has its data, and the timed wait that
		// follows can finish.
		TestBackend.waitFor(() -> coffee.getExchangeCompanyInfoList() != null);
		// A real sleep lets off-thread work finish. Then three seconds of main-looper time fire
		// the splash's delayed move to login, which StartTest pins at three seconds.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		return TestBackend.next(splash);
	}

	/** Types the credentials, presses the button and accepts the privacy note. */
	static void login(Activity login, int button, String userName, String password) {
		((EditText) login.findViewById(R.id.edtUserName)).setText(userName);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		login.findViewById(button).performClick();
		// The privacy dialog appears only on some logins, so it is accepted only if the latest
		// dialog is showing and its positive button reads "I Agree"; otherwise an older dialog
		// would be clicked.
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		if (privacy != null && privacy.isShowing() && "I Agree".equals(privacy.getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
			privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	/** Logs in from the splash and answers the home screen. */
	static HomeActivity loginToHome(int button, String userName, String password) throws Exception {
		LoginActivity login = openLogin();
		login(login, button, userName, password);
		return TestBackend.next(login);
	}

	/**
	 * Titles come back in menu order; the first holds the user's name and location on two lines,
	 * as the offline test checks.
	 */
	static List<String> menu(Activity home) {
		ViewGroup menu = (ViewGroup) home.findViewById(R.id.lnrMenu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.txtMenuTitle)).getText().toString());
		}
		return titles;
	}

	@Test
	public void eachLoginButtonOpensHomeWithTheUsersAreas() throws Exception {
		// Each row gives a button, a user name and one area that user's menu must contain; all
		// rows share one password.
		Object[][] logins = {
				{ R.id.btnLoginExchange, "JDO", "Café" },
				{ R.id.btnLoginOffice365, "jens.dose@atea.dk", "Café" },
				{ R.id.btnLoginWithOtherCompany, "MLA", "Kantine Aarhus" },
				{ R.id.btnLoginWithOtherCompanyAxcess, "axcess.user", "Café" },
				{ R.id.btnLoginLocal, "lokal", "Kantine Aarhus" } };
		// One login screen is reused: after each login the test logs out and continues from the
		// LoginActivity that logout opens.
		Activity screen = openLogin();
		for (Object[] each : logins) {
			login(screen, (Integer) each[0], (String) each[1], "kaffe123");
			HomeActivity home = TestBackend.next(screen);
			assertTrue(each[1] + " " + menu(home), menu(home).contains(each[2]));
			home.findViewById(R.id.lnrMenu).findViewWithTag("Log ud").performClick();
			screen = TestBackend.next(home);
			assertEquals(LoginActivity.class, screen.getClass());
		}
	}

	@Test
	public void emptyOrWrongCredentialsStayOnLogin() throws Exception {
		LoginActivity login = openLogin();
		login(login, R.id.btnLoginExchange, "", "kaffe123");
		assertEquals("Indtast et brugernavn.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A password of a single space is refused as empty, as is an empty user name, both with a
		// dialog and no backend call.
		login(login, R.id.btnLoginExchange, "JDO", " ");
		assertEquals("Indtast et password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		login(login, R.id.btnLoginExchange, "JDO", "forkert");
		// A wrong password goes to the backend, so the wait holds until the latest dialog is no
		// longer the privacy note.
		TestBackend.waitFor(() -> !"I Agree".equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		assertEquals("Dit brugernavn eller password er desværre forkert. Prøv venligst igen.\nLog ind med Exchange, benyt dine initialer.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused login starts no activity and leaves isLoggedIn false.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("isLoggedIn", false));
	}

	@Test
	public void credentialsGoOverHttpsByDefault() throws Exception {
		// Without the coffee.ws property, which StartTest sets from COFFEE_WS, WSUtils.BASE_URL
		// keeps its built-in value.
		System.clearProperty("coffee.ws");
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(WSUtils.BASE_URL, WSUtils.BASE_URL.startsWith("https://"));
	}

	@Test
	public void nextStartLogsInFromStoredCredentialsAndOffline() throws Exception {
		HomeActivity home = loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123");
		Coffee coffee = (Coffee) home.getApplication();
		// Each start from stored credentials adds one appEntries record, so this count shows
		// whether the next splash logged in through the backend.
		int appEntries = backend.data.getJSONArray("appEntries").length();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(HomeActivity.class, TestBackend.next(splash).getClass());
		assertEquals(appEntries + 1, backend.data.getJSONArray("appEntries").length());

		// what only the stored sync data gives back offline
		coffee.setAreas(null);
		coffee.setName(null);
		coffee.setLocation(null);
		// With no active network, the restart must still reach home and rebuild the cleared name,
		// location and areas.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		List<String> menu = menu(TestBackend.next(splash));
		assertEquals("Jens Dose\nAtea Ballerup", menu.get(0));
		assertTrue(menu.contains("Café"));
	}
}
