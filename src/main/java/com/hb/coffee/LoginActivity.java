/*
 * Runs the sign-in screen. A click clears four mode flags and sets at most one. onLoginClick
 * checks the fields, shows a consent dialog, then runs the server login, the entry-point call and
 * the data sync on a worker thread. The UI thread then saves the credentials and opens
 * HomeActivity, or shows a failure message. setUpBaseCompanyData turns the flags into loginType
 * and a base company id, which the server calls read afterwards. The GCM helpers keep the
 * registration id for each app version code in a separate preferences file.
 */
package com.hb.coffee;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hb.coffee.db.LocalStorage;
import com.hb.coffee.model.ExchangeCompanyInfo;
import com.hb.coffee.model.Profile;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.serverutils.WSUtils;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseActivity;
import com.hb.lib.coffee.Coffee;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTextTitle;

	private EditText edtUserName;
	private EditText edtPassword;
	private TextView txtForgotPassword;
	private Button btnLoginExchange;
	private Button btnLoginOffice365;
	private Button btnRegister;

	private View loadingLayout;

	/**
	 * Registration id passed to the server as the token and to localLogin. It is empty until a
	 * cached or freshly registered id is available.
	 */
	String regid;
	/**
	 * The four mode flags are reset to false by every onClick, so at most one is true; all false
	 * is the mode chosen by btnLoginExchange.
	 */
	private boolean isLoginOffice365 = false;
	private boolean isLoginOtherCompany = false;
	private boolean isLoginWithAxcess = false;
	private boolean isLoginLocal = false;
	
	private Button btnLoginWithOtherCompany;
	private Button btnLoginWithOtherCompanyAxcess;
	private Button btnLoginLocal;

	/**
	 * Set by setUpBaseCompanyData to OWA, OFFICE365 or NORMAL, then passed to localLogin and
	 * appEntryPoint.
	 */
	private String loginType = "";
	
	private Coffee coffee;

	private SharedPreferences sharedPreferences;
	/**
	 * One editor serves every write in this class; its values are committed only after a
	 * successful login.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initComponents();
	}

	/**
	 * A coffee.ws system property wins over the stored WS_BASE_URL preference, which wins over the
	 * built-in default. sharedPreferences must already be assigned, which initialSetUp does before
	 * calling this.
	 */
	private void setAppWSUrl() {
		WSUtils.BASE_URL = System.getProperty("coffee.ws", sharedPreferences.getString("WS_BASE_URL",
				"https://203.0.113.10/coffee/apps/index.php/UserApi12/"));
	}

	/**
	 * Method to Initialize the Components of Screen
	 */
	private void initComponents() {
		// Order matters: initialSetUp assigns coffee and sharedPreferences, which the version and
		// URL steps read, before any view is looked up.
		initialSetUp();

		setReferences();

		setClickEvents();
	}

	/**
	 * Method to Set Global Reference of all the Components of the Screen
	 */
	private void setReferences() {

		loadingLayout = findViewById(R.id.loadingLayout);

		btnLoginExchange = (Button) findViewById(R.id.btnLoginExchange);
		btnLoginOffice365 = (Button) findViewById(R.id.btnLoginOffice365);
		
		btnLoginWithOtherCompany = (Button) findViewById(R.id.btnLoginWithOtherCompany);
		btnLoginWithOtherCompanyAxcess = (Button) findViewById(R.id.btnLoginWithOtherCompanyAxcess);
		btnLoginLocal = (Button) findViewById(R.id.btnLoginLocal);
		
		btnRegister = (Button) findViewById(R.id.btnRegister);

		tvTextTitle = (TextView) findViewById(R.id.textTitle);

		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);

		edtUserName.setTextColor(Color.rgb(109, 111, 111));
		edtPassword.setTextColor(Color.rgb(109, 111, 111));
		tvTextTitle.setTextColor(Color.rgb(103, 121, 131));
		tvTextTitle.setVisibility(View.GONE);

		edtUserName.setHintTextColor(Color.rgb(194, 201, 205));
		edtPassword.setHintTextColor(Color.rgb(194, 201, 205));
	}

	/**
	 * Method to Set Click Events of Components
	 */
	private void setClickEvents() {
		btnLoginExchange.setOnClickListener(this);
		btnLoginOffice365.setOnClickListener(this);
		btnLoginWithOtherCompany.setOnClickListener(this);
		btnLoginWithOtherCompanyAxcess.setOnClickListener(this);
		btnLoginLocal.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		txtForgotPassword.setOnClickListener(this);
	}

	/**
	 * Method for Initial setup of Stuff like SharedPreference, GCM etc
	 */
	private void initialSetUp() {
		// coffee must be set before setCurrentAppVersion, which stores the version name on it.
		coffee = (Coffee) getApplication();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		setCurrentAppVersion();
		setAppWSUrl();

		/**
		 * Initailizing Google GCM
		 * */
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			/**
			 * Registering GCM ID
			 * */
			gcm = GoogleCloudMessaging.getInstance(this);

			// Comes back empty when nothing is cached or the cached id belongs to another version
			// code. A new id is then requested in the background, and regid stays empty until that
			// task finishes.
			regid = getRegistrationId(this);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Method to Save Current App Version inside Global Application
	 */
	private void setCurrentAppVersion() {
		// If the package can't be found, no version is recorded and the exception is only printed.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String currentVersion = pInfo.versionName;
			coffee.setCurrentAppVersion(currentVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		CommonUtil.hideEdtKeyboard(v, this);

		// Clearing every flag first keeps a mode picked by an earlier click out of this one.
		isLoginOffice365 = false;
		isLoginOtherCompany = false;
		isLoginWithAxcess = false;
		isLoginLocal = false;
		
		switch (v.getId()) {

		case R.id.btnLoginOffice365:

			isLoginOffice365 = true;
			onLoginClick();

			break;

		// No flag is set, so the default branch of every later flag check applies.
		case R.id.btnLoginExchange:
 
			onLoginClick();

			break;

		case R.id.btnLoginWithOtherCompany:

			isLoginOtherCompany = true;
			onLoginClick();

			break;
			
		case R.id.btnLoginWithOtherCompanyAxcess:

			isLoginWithAxcess = true;
			onLoginClick();

			break;

		case R.id.btnLoginLocal:
			
			isLoginLocal = true;
			onLoginClick();
			
			break;
			
		case R.id.txtForgotPassword:

			onForgotPasswordClick();

			break;

		case R.id.btnRegister:
			
			// Register counts as local mode, so setUpBaseCompanyData picks loginType NORMAL and
			// the matching base company before RegisterActivity opens.
			isLoginLocal = true;
			
			setUpBaseCompanyData();
			onRegisterClick();

			break;

		default:

			break;
		}
	}

	/**
	 * Method is called on login click
	 */
	public void onLoginClick() {
		Log.e("onLoginClick Timestamp1: ", Calendar.getInstance().getTime()
				.toString());
		// Read on the UI thread before the worker starts; the worker later hands it to
		// appEntryPoint.
		double[] gps = CommonUtil.getGPS(this);

		Profile profile = LocalStorage.getInstance(this).getUserInfo();
		// The location id comes from the stored profile and is set before the network check, so it
		// is applied even when offline.
		coffee.setLocationId(profile.getLocationId());

		if (CommonUtil.isNetworkConnected(this)) {

			// Username is checked before password, and each empty field gets its own alert and
			// stops here. Text is trimmed first, so a field holding only spaces counts as empty.
			if (TextUtils.isEmpty(edtUserName.getText().toString().trim())) {

				if (isLoginOffice365) {
					showAlert("Atea Facility",
							"Indtast et email.", true);
				} else {
					showAlert("Atea Facility",
							"Indtast et brugernavn.", true);
				}
			} else if (TextUtils.isEmpty(edtPassword.getText().toString()
					.trim())) {

				showAlert("Atea Facility",
						"Indtast et password.", true);
			} else {

				// The login work starts only from the button listener of this consent dialog.
				showAlertWithListener(
						"Privacy Policy",
						"We log information about your personal details which you provide upon entering competition run in an application to trace crashes.",
						"I Agree", true, new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								loadingLayout.setVisibility(View.VISIBLE);

								// Network calls run on a plain thread. Their result goes into the
								// success field, which the runnable posted back to the UI thread
								// reads.
								new Thread(new Runnable() {

									@Override
									public void run() {
										coffee.setToken(regid);
										// Sets loginType and the base company id before the server
										// calls that use them.
										setUpBaseCompanyData();

										Log.e("onLoginClick Timestamp2: ",
												Calendar.getInstance().getTime()
														.toString());

										// Modes with isLoginWithAxcess or isLoginLocal go through
										// localLogin with loginType; the rest go through
										// exchangeLogin with the isLoginOffice365 and
										// isLoginOtherCompany flags.
										if (isLoginWithAxcess || isLoginLocal) {
											success = AteaFacilityServer
													.localLogin(edtUserName
															.getText()
															.toString().trim(),
															edtPassword
																	.getText()
																	.toString()
																	.trim(),
															coffee, regid, loginType);
										} else {
											success = AteaFacilityServer
													.exchangeLogin(
															edtUserName
																	.getText()
																	.toString()
																	.trim(),
															edtPassword
																	.getText()
																	.toString()
																	.trim(),
															coffee, isLoginOffice365,
															isLoginOtherCompany);
										}

										Log.e("onLoginClick Timestamp3: ",
												Calendar.getInstance().getTime()
														.toString());

										if (success) {

											// appEntryPoint runs only for the non-local modes. It
											// gets an empty first argument and the gps read before
											// the thread started.
											if (!isLoginWithAxcess && !isLoginLocal) {
												AteaFacilityServer
														.appEntryPoint(
																"",
																coffee,
																gps,
																loginType);
											}

											Log.e("onLoginClick Timestamp4: ",
													Calendar.getInstance()
															.getTime()
															.toString());

											// syncData runs for every successful login, still on
											// the worker thread, so HomeActivity opens only after
											// it returns.
											AteaFacilityServer
													.syncData(
															(Coffee) getApplication(),
															LoginActivity.this, true);

											Log.e("onLoginClick Timestamp5: ",
													Calendar.getInstance()
															.getTime()
															.toString());
										}

										// Views and dialogs are touched only on the UI thread, so
										// the result is handed back here.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												loadingLayout
														.setVisibility(View.GONE);

												if (success) {
													// Login state, the four mode flags and the trimmed
													// credentials are written together and land in one
													// commit.
													editor.putBoolean(
															"isLoggedIn",
															true);
													editor.putBoolean(
															"isLoginOffice365",
															isLoginOffice365);
													editor.putBoolean(
															"isLoginOtherCompany",
															isLoginOtherCompany);
													editor.putBoolean(
															"isLoginWithAxcess",
															isLoginWithAxcess);
													editor.putBoolean(
															"isLoginLocal",
															isLoginLocal);
													
													editor.putString(
															"userName",
															edtUserName.getText()
																	.toString()
																	.trim());
													editor.putString(
															"password",
															edtPassword
																	.getText()
																	.toString()
																	.trim());
													editor.commit();
													Intent intent = new Intent(
															LoginActivity.this,
															HomeActivity.class);
													startActivity(intent);
													// finish removes the login screen, so Back from
													// HomeActivity does not return here.
													finish();

													Log.e("onLoginClick Timestamp6: ",
															Calendar.getInstance()
																	.getTime()
																	.toString());
												} else {
													// The failure text depends on the mode and on
													// whether the username contains an @. For example,
													// an isLoginOffice365 failure with a name lacking @
													// gets the message asking for the email address, not
													// the wrong-password one.
													if (isLoginOffice365) {

														if (edtUserName
																.getText()
																.toString()
																.trim()
																.contains("@")) {

															showAlert(
																	"Det er vi kede af :(",
																	"Dit brugernavn eller password er desværre forkert. Prøv venligst igen. Log ind med Office365, benyt din lange Atea email.",
																	true);
														} else {
															showAlert(
																	"Det er vi kede af :(",
																	"Log ind med Office365, benyt din lange Atea email.",
																	true);
														}
													} else if (isLoginLocal || isLoginWithAxcess) {
														showAlert(
																"Det er vi kede af :(",
																"Forkert brugernavn eller password.",
																true);
													} else {
														if (edtUserName
																.getText()
																.toString()
																.trim()
																.contains("@")) {

															showAlert(
																	"Det er vi kede af :(",
																	"Log ind med Exchange, benyt dine initialer.",
																	true);
														} else {

															// In the default mode, a stored Microsoft login
															// response code of 401 or 403 selects this message,
															// and any other code selects the else branch.
															if (coffee
																	.getMicrosoftLoginResponseCode() == 401
																	|| coffee
																			.getMicrosoftLoginResponseCode() == 403) {

																String message = "Dit brugernavn eller password er desværre forkert. Prøv venligst igen.\nLog ind med Exchange, benyt dine initialer.";

																if (isLoginOffice365) {
																	message = "Dit brugernavn eller password er desværre forkert. Prøv venligst igen.\nLog ind med Office365, benyt din lange Atea email.";
																}

																showAlert(
																		"Det er vi kede af :(",
																		message,
																		true);
															} else {
																showAlert(
																		"Det er vi kede af :(",
																		"Dit brugernavn eller password er desværre forkert. Prøv venligst igen. Log ind med Exchange, benyt dine initialer.",
																		true);
															}
														}
													}
												}
											}
										});
									}
								}).start();
							}
						});
			}
		} else {
			// When offline, this method is found by name through reflection and handed to
			// showNoInternetDialog. getMethod sees only public methods, so renaming onLoginClick
			// or making it private throws NoSuchMethodException.
			try {
				Method m = this.getClass().getMethod("onLoginClick");
				CommonUtil.showNoInternetDialog(m, this, this);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts from OWA and the default company for the all-false mode, and the flag chain then
	 * overrides both. The first entry whose name contains companyName supplies the base company
	 * id; if the list is null, empty or has no match, the id is left as it was.
	 */
	private void setUpBaseCompanyData() {
		loginType = "OWA";
		String companyName = "Atea";
		coffee.setAppFrom("Atea");
		
		if (isLoginOffice365) {
			loginType = "OFFICE365";
			companyName = "Atea";
			coffee.setAppFrom("Atea");
		} else if (isLoginOtherCompany) {
			loginType = "OWA";
			companyName = "Columbusit";
			coffee.setAppFrom("Other");
		} else if (isLoginWithAxcess) {
			loginType = "NORMAL";
			companyName = "Axcess";
			coffee.setAppFrom("Other");
		} else if (isLoginLocal){
			loginType = "NORMAL";
			companyName = "Other";
			coffee.setAppFrom("Other");
		}

		if (coffee.getExchangeCompanyInfoList() != null
				&& coffee.getExchangeCompanyInfoList().size() > 0) {

			// The loop iterates over a copy, so the application's own list isn't walked directly.
			ArrayList<ExchangeCompanyInfo> exchangeCompanyInfoList = new ArrayList<ExchangeCompanyInfo>();
			exchangeCompanyInfoList.addAll(coffee.getExchangeCompanyInfoList());

			for (int i = 0; i < exchangeCompanyInfoList.size(); i++) {
				ExchangeCompanyInfo company = exchangeCompanyInfoList.get(i);

				if (!TextUtils.isEmpty(company.getCompanyName())
						&& company.getCompanyName().contains(companyName)) {
					coffee.setBaseCompanyId(company.getBaseCompanyId());
					break;
				}
			}
		}
	}
	
	/**
	 * Same offline retry pattern as onLoginClick, so it must stay public for getMethod.
	 */
	public void onRegisterClick() {
		if (CommonUtil.isNetworkConnected(this)) {
			Intent intentRegister = new Intent(this, RegisterActivity.class);
			startActivity(intentRegister);
		} else {
			try {
				Method m = this.getClass().getMethod("onRegisterClick");
				CommonUtil.showNoInternetDialog(m, this, this);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Method is called on forgot password click
	 */
	public void onForgotPasswordClick() {
		// Must stay public too: the offline branch looks it up by name.
		if (CommonUtil.isNetworkConnected(this)) {
			Intent intent = new Intent(this, ForgotPasswordActivity.class);
			startActivity(intent);
		} else {
			try {
				Method m = this.getClass().getMethod("onForgotPasswordClick");
				CommonUtil.showNoInternetDialog(m, this, this);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to Show Dialog
	 * 
	 * @param message
	 *            to show
	 * @param focusView
	 *            to set focus after clicking OK
	 */
	private void showDialog(String message, final View focusView) {
		// The dialog can't be cancelled, so only Ok closes it; focus then moves to focusView when
		// one is given.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (focusView != null)
							focusView.requestFocus();
					}
				});

		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	public void onAlertOK() {

	}

	@Override
	public void onAlertCancel() {

	}

	/**
	 * Holds the result of the latest server login. The worker thread writes it and the UI runnable
	 * reads it.
	 */
	private boolean success = false;

	/**
	 * GCM Methods
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code given to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	static final String TAG = "LoginActivity";

	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Preferences key for the cached registration id, stored next to PROPERTY_APP_VERSION.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();

	/**
	 * Returns true only when Play Services reports SUCCESS. A recoverable error shows the
	 * resolution dialog; any other error finishes the activity. Both return false, so GCM setup is
	 * skipped.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("SplashActivity", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * An id with no stored version reads as Integer.MIN_VALUE and is treated as stale. An id saved
	 * at version code 5 while the app is now at 6 also returns empty, which triggers a new
	 * registration.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Writes regid on a background thread, so a login started earlier uses whatever regid held at
	 * that moment.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
					}
					// The id is stored only after register returns; an IOException skips storing,
					// so the next launch tries again.
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(LoginActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.e(TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Uses versionCode, while setCurrentAppVersion records versionName. A missing package becomes
	 * a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registration data lives in a private file named after SplashActivity, separate from the
	 * default preferences that hold login state.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(SplashActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Saves the id together with the current version code, so getRegistrationId can detect an app
	 * update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
