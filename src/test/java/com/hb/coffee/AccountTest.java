/*
 * Robolectric tests of the account screens, driven against the stub backend that
 * `TestBackend.start()` launches fresh for each test. Each test clicks through the real activities
 * and then checks both the dialogs shown and the JSON records held in `backend.data`. The private
 * helpers split the work: `alert` reads whatever dialog is already up, `nextAlert` waits for one
 * raised by a backend reply, `byHint` finds generated form fields, and `open` switches screens
 * through the side menu. Registration, password reset, profile editing for Exchange and local
 * users, and changing location each run as their own test.
 */
package com.hb.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.hb.lib.coffee.Coffee;
import com.hb.stub.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, forgot password, profile and location. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Handle to the stub backend; tests read and edit its live `data` JSON to check what the app
	 * sent or to change what it will receive.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the same seeded users and products.
		backend = TestBackend.start();
	}

	/**
	 * Reads the latest alert without waiting, so use it only after a click whose validation shows
	 * a dialog on the spot. It throws if no dialog was ever shown.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits for a new alert after the click that raises it. */
	private static String nextAlert(View button) throws Exception {
		// Keeps the current dialog object so the wait below only ends on a different dialog, even
		// when the new message matches the old one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return alert();
	}

	/**
	 * Searches only the direct children of `form`, because the registration fields are added there
	 * one level deep. A missing hint fails the test with the hint as its message.
	 */
	private static EditText byHint(ViewGroup form, String hint) {
		for (int i = 0; i < form.getChildCount(); i++) {
			if (form.getChildAt(i) instanceof EditText && hint.equals(((EditText) form.getChildAt(i)).getHint().toString())) {
				return (EditText) form.getChildAt(i);
			}
		}
		throw new AssertionError(hint);
	}


	/**
	 * Selects a side-menu entry by its view tag, then idles the main looper so the fragment switch
	 * has run before the caller looks for its views.
	 */
	private static HomeActivity open(HomeActivity home, String menuEntry) {
		home.findViewById(R.id.lnrMenu).findViewWithTag(menuEntry).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void registerANewLocalUserThenLogInAsIt() throws Exception {
		LoginActivity login = LoginTest.openLogin();
		login.findViewById(R.id.btnRegister).performClick();
		// The register form is built in code after the activity opens, so the test waits until it
		// has children before filling it.
		RegisterActivity register = TestBackend.next(login);
		final ViewGroup form = (ViewGroup) register.findViewById(R.id.lnrForm);
		TestBackend.waitFor(() -> form.getChildCount() > 0);
		String[][] values = { { "Navn", "Nina Ny" }, { "Brugernavn", "lokal" }, { "Email", "nina@firma.dk" }, { "Password", "kaffe123" },
				{ "Mobilnummer", "+4512345678" }, { "Firma", "Firma" } };
		for (String[] value : values) {
			byHint(form, value[0]).setText(value[1]);
		}
		View btnRegister = register.findViewById(R.id.btnRegister);
		btnRegister.performClick();
		// Every other field is filled and no location is picked, so the first click must stop at
		// the location check.
		assertEquals("Please enter Lokation", alert());
		byHint(form, "Lokation").performClick();
		// Tapping the location field opens a chooser dialog; its first item fills in the field's
		// text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Atea Ballerup, Lautrupvang 6, Ballerup", byHint(form, "Lokation").getText().toString());
		byHint(form, "Email").setText("nina");
		btnRegister.performClick();
		assertEquals("Please enter valid Email", alert());
		byHint(form, "Email").setText("nina@firma.dk");
		byHint(form, "Password").setText("kaffe");
		btnRegister.performClick();
		assertEquals("Password should contain minimum 6 characters.", alert());
		// The three rejected attempts above were all caught in the app, so the backend still holds
		// only its four seeded users.
		assertEquals(4, backend.data.getJSONArray("users").length());

		byHint(form, "Password").setText("kaffe123");
		// The username `lokal` belongs to a seeded user, so the backend refuses it; renaming the
		// user to `nina` then lets the registration through.
		assertEquals("Brugernavnet er allerede i brug.", nextAlert(btnRegister));
		byHint(form, "Brugernavn").setText("nina");
		assertEquals("Din registrering er gennemført.", nextAlert(btnRegister));
		// Confirming the success dialog closes the register screen and returns to login, where the
		// new account is used at once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(register.isFinishing());

		LoginTest.login(login, R.id.btnLoginLocal, "nina", "kaffe123");
		HomeActivity home = TestBackend.next(login);
		assertTrue(LoginTest.menu(home).toString(), LoginTest.menu(home).contains("Café"));
		assertEquals("Nina Ny", ((Coffee) home.getApplication()).getName());

		// the profile holds only what she gave, so changing the phone number alone saves it
		open(home, "Profil");
		final ViewGroup profile = (ViewGroup) home.findViewById(R.id.lnrFormDynamic);
		TestBackend.waitFor(() -> profile.findViewWithTag("vMobile") != null);
		((EditText) profile.findViewWithTag("vMobile")).setText("+4587654321");
		// Tapping the menu icon while the profile is open is what saves it; the wait below polls
		// the backend record for the new phone number.
		home.findViewById(R.id.imgMenu).performClick();
		final JSONObject nina = TestBackend.find(backend.data.getJSONArray("users"), "userName", "nina");
		TestBackend.waitFor(() -> "+4587654321".equals(nina.getString("phoneNumber")));
	}

	@Test
	public void askForANewPassword() throws Exception {
		LoginActivity login = LoginTest.openLogin();
		login.findViewById(R.id.txtForgotPassword).performClick();
		ForgotPasswordActivity forgot = TestBackend.next(login);
		View btnSend = forgot.findViewById(R.id.btnSend);
		btnSend.performClick();
		assertEquals("Indtast et brugernavn eller en email.", alert());

		((EditText) forgot.findViewById(R.id.edtUserName)).setText("lokal@firma.dk");
		assertEquals("En ny adgangskode er sendt til lokal@firma.dk.", nextAlert(btnSend));
		assertTrue(TestBackend.find(backend.data.getJSONArray("users"), "userName", "lokal").getBoolean("passwordRequested"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void profileReadOnlyForExchangeEditableForLocal() throws Exception {
		// An Exchange login shows name and email taken from the directory in disabled fields, so
		// they cannot be edited.
		HomeActivity home = open(LoginTest.loginToHome(R.id.btnLoginExchange, "JDO", "kaffe123"), "Profil");
		EditText edtName = (EditText) home.findViewById(R.id.edtName);
		assertEquals("Jens Dose", edtName.getText().toString());
		assertEquals("jens.dose@atea.dk", ((EditText) home.findViewById(R.id.edtEmail)).getText().toString());
		assertFalse(edtName.isEnabled());
		home.findViewById(R.id.lnrMenu).findViewWithTag("Log ud").performClick();
		LoginActivity login = TestBackend.next(home);

		LoginTest.login(login, R.id.btnLoginLocal, "lokal", "kaffe123");
		home = open(TestBackend.next(login), "Profil");
		final ViewGroup form = (ViewGroup) home.findViewById(R.id.lnrFormDynamic);
		TestBackend.waitFor(() -> form.findViewWithTag("vJobTitle") != null);
		assertNull(form.findViewWithTag("vSalaryNumber")); // "lokal" has no salary number on record: nine fields
		((EditText) form.findViewWithTag("vJobTitle")).setText("Barista");
		home.findViewById(R.id.imgMenu).performClick();
		final JSONObject user = TestBackend.find(backend.data.getJSONArray("users"), "userName", "lokal");
		TestBackend.waitFor(() -> "Barista".equals(user.getString("jobtitle")));
		((EditText) form.findViewWithTag("vDepartment")).setText("Kaffe");
		// Pressing back also saves the profile; both the backend record and the application's
		// cached department must catch up.
		home.onBackPressed();
		TestBackend.waitFor(() -> "Kaffe".equals(user.getString("department")));
		Coffee coffee = (Coffee) home.getApplication();
		TestBackend.waitFor(() -> "Kaffe".equals(coffee.getDepartment()));
		assertEquals("Barista", coffee.getJobtitle());

		// Reopening the profile rebuilds the form from saved data, so it shows the edits stored
		// above.
		open(home, "Profil");
		final ViewGroup fresh = (ViewGroup) home.findViewById(R.id.lnrFormDynamic);
		TestBackend.waitFor(() -> fresh.findViewWithTag("vJobTitle") != null);
		assertEquals("Barista", ((EditText) fresh.findViewWithTag("vJobTitle")).getText().toString());
		assertEquals("Kaffe", ((EditText) fresh.findViewWithTag("vDepartment")).getText().toString());
		((EditText) fresh.findViewWithTag("vMobile")).setText("");
		home.findViewById(R.id.imgMenu).performClick();
		// An empty mobile number is refused before anything is sent, so the stored phone number
		// keeps its seeded value.
		assertEquals("Please enter Mobilnummer", alert());
		assertEquals("+4544556677", user.getString("phoneNumber"));
		((EditText) fresh.findViewWithTag("vMobile")).setText("+4544556677");
		((EditText) fresh.findViewWithTag("vPassword")).setText("kaffe");
		String before = user.toString();
		home.findViewById(R.id.imgMenu).performClick();
		assertEquals("Password should contain minimum 6 characters.", alert());
		// Comparing the whole serialised record shows that a 5-character password blocks the save
		// of every field.
		assertEquals(before, user.toString());
	}

	@Test
	public void chooseAnotherLocation() throws Exception {
		HomeActivity home = LoginTest.loginToHome(R.id.btnLoginLocal, "lokal", "kaffe123");
		assertTrue(LoginTest.menu(home).contains("Kantine Aarhus"));
		// Picking the first location sets location id `"1"` and rebuilds the menu: `Café` appears
		// and the Aarhus canteen entry is removed.
		ListView list = RoomsTest.list(open(home, "Lokation"));
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		assertEquals("1", ((Coffee) home.getApplication()).getLocationId());
		assertTrue(LoginTest.menu(home).toString(), LoginTest.menu(home).contains("Café"));
		assertFalse(LoginTest.menu(home).contains("Kantine Aarhus"));
	}
}
