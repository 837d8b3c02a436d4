/*
 * Runs app startup: sets up the application object, preferences, database and web-service URL,
 * then takes a GCM registration ID from a private preferences file or registers in the background.
 * Both paths end in autoLogin, which, when a login is saved, repeats login, app entry and data
 * sync on worker threads and opens HomeActivity, or LoginActivity if a step fails. The login
 * flags, loginType and the success flags are written on worker threads and read in UI-thread
 * callbacks.
 */
package com.hb.coffee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hb.coffee.db.DatabaseManager;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before LoginActivity opens; used only when no login is saved.
	 */
	private static final int SPLASH_TIME = 3000;

	/**
	 * Initial value only: setUpBaseCompanyData overwrites it with OWA, OFFICE365 or NORMAL before
	 * the login calls that send it.
	 */
	private String loginType = "NORMAL";
	private Coffee coffee;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String userName, password;
	/**
	 * Read from default preferences in autoLogin; setUpBaseCompanyData checks them in the order
	 * Office365, other company, Axcess, local, so the first true one wins.
	 */
	private boolean isLoginOffice365, isLoginOtherCompany, isLoginWithAxcess, isLoginLocal;

	private static final String PROPERTY_APP_VERSION = "appVersion";
	public final static String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	static final String TAG = "SplashActivity";

	String regid;

	AtomicInteger msgId = new AtomicInteger();
	GoogleCloudMessaging gcm;
	/**
	 * Results of login, app entry and sync, set on the worker thread in autoLogin; all three must
	 * be true for the UI-thread callback to open HomeActivity.
	 */
	private boolean success = false;


	private boolean appEntrySuccess = false;
	private boolean syncSuccess = false;

	private String errorMessage = "Something went wrong. Please try again later.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {

			setContentView(R.layout.activity_splash);

			initComponent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The coffee.ws system property overrides the built-in base URL, and the chosen URL is saved
	 * under WS_BASE_URL in default preferences; editor must already be assigned, which
	 * initComponent does first.
	 */
	private void setAppWSUrl() {
		com.hb.coffee.utils.BuildConfig.DEBUG = true;
		setCurrentAppVersion();
		WSUtils.BASE_URL = System.getProperty("coffee.ws", "https://203.0.113.10/coffee/apps/index.php/UserApi12/");
		editor.putString("WS_BASE_URL", WSUtils.BASE_URL).commit();
	}

	/**
	 * Uses versionName, the display string, whereas the GCM checks use the numeric versionCode
	 * from getAppVersion.
	 */
	private void setCurrentAppVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = pInfo.versionName;
			coffee.setCurrentAppVersion(currentVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initComponent() {
		coffee = (Coffee) getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		//Initialize DB
		DatabaseManager.init(this);

		//Clear previous cart objects
		coffee.clearAllCarts();
		setAppWSUrl();

		getSlotNo(10,30,false);



		//Check if Google Play Services APK is installed
		if (checkPlayServices()) {
			//Step 1.1
			//Get a GCM objectfrom Google Play Services APK if it is installed
			gcm = GoogleCloudMessaging.getInstance(this);

			//Step 1.2
			//Get a registration ID if available
			regid = getRegistrationId(this);

			//Step 1
			//If registration ID is not available, generate new one
			if (regid.isEmpty()) {
				// registerInBackground calls autoLogin itself once registration ends, whether it
				// succeeded or not.
				registerInBackground();
			}
			//If registration ID is available, then auto Login
			else {
				autoLogin();
			}
		}
		//If Google Play Services APK is not installed, then auto login
		else {
			Log.i(TAG, "No valid Google Play Services APK found.");
			autoLogin();
		}

	}

	/**
	 * Maps a time of day to a 1-based index of 15-minute slots. A time on a quarter hour is moved
	 * one minute forward for a start time or back for an end time, so it falls inside the slot it
	 * opens or closes. Example: 10:30 as an end time becomes 10:29, 629 / 15 = 41, slot 42; as a
	 * start time 10:31 gives 631 / 15 = 42, slot 43.
	 */
	private int getSlotNo(int hour, int min, boolean isStartTime){
		int slotNo = 0;

		//Move times on a slot boundary into the neighbouring slot
		if(min == 0 || min == 15 || min == 30 || min == 45){
			if (isStartTime) {
				min++;
			} else {
				min--;
			}
		}
		int totalMin = hour * 60 + min;
		slotNo = totalMin / 15;
		slotNo++;

		Log.e("Slot No", "" + slotNo);

		return slotNo;
	}

	/**
	 * Loads user data on a new thread, then decides on the UI thread; every branch ends by opening
	 * HomeActivity or LoginActivity and finishing this activity, except when the login thread
	 * throws, which shows a dialog instead.
	 */
	public void autoLogin() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AteaFacilityServer.preUserData("", coffee);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
						Profile profile = LocalStorage.getInstance(SplashActivity.this).getUserInfo();
						// Set before the login check, so the location ID reaches the application
						// object in the online, offline and logged-out branches alike.
						coffee.setLocationId(profile.getLocationId());
						// Auto Login check
						if (preferences.getBoolean("isLoggedIn", false)) {
							//Update User Name and Password
							userName = preferences.getString("userName", null);
							password = preferences.getString("password", null);
							isLoginOffice365 = preferences.getBoolean("isLoginOffice365", false);
							isLoginOtherCompany = preferences.getBoolean("isLoginOtherCompany", false);
							isLoginWithAxcess = preferences.getBoolean("isLoginWithAxcess", false);
							isLoginLocal = preferences.getBoolean("isLoginLocal", false);

							//Get GPS LatLng on login click
							final double[] gps = CommonUtil.getGPS(SplashActivity.this);

							//Login
							if (CommonUtil.isNetworkConnected(SplashActivity.this)) {
                                  /*Login and app entry in a background thread */
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Each stage runs only if the one before succeeded, so a
										// failed login leaves appEntrySuccess and syncSuccess at
										// false and the user is sent to LoginActivity.
										try {
											// regid can still be empty if registration failed;
											// setUpBaseCompanyData must run before the login calls
											// because it sets loginType.
											coffee.setToken(regid);

											//Setup BaseCompanyID
											setUpBaseCompanyData();

											/*Login with atea axcess*/
											if (isLoginWithAxcess || isLoginLocal) {
                                                          /* AxCess Login*/
												success = AteaFacilityServer.localLogin(userName,
														password, coffee, regid, loginType);
											} else {
                                                          /* Ordinary Login */
												success = AteaFacilityServer.exchangeLogin(
														userName, password, coffee, isLoginOffice365,
														isLoginOtherCompany);
											}

											/*If login success*/
											if (success) {
                                                          /*Appentry*/
												if (isLoginWithAxcess || isLoginLocal) {
													// Axcess and local logins skip the app entry call
													// and count it as passed.
													appEntrySuccess = true;
												} else {
													appEntrySuccess = AteaFacilityServer
															.appEntryPoint("", coffee, gps, loginType);
												}
												/*Syncing*/
												if (appEntrySuccess) {
													String result = AteaFacilityServer
															.syncData(
																	(Coffee) getApplication(),
																	SplashActivity.this, true);
													syncSuccess = checkSuccess(result);
												}
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (success && appEntrySuccess && syncSuccess)
													/* If successful show HomePage */ {
														Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
														startActivity(intent);
														SplashActivity.this.finish();
													} else {
														Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
														startActivity(intent);
														SplashActivity.this.finish();
													}
												}
											});
										} catch (final Exception e) {
											e.printStackTrace();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// An exception in any stage skips navigation,
													// leaving the splash screen under this dialog.
													CommonUtil.showAteaDialog("Atea Facility", "Could not connect to AteaFacilityServer. Please try again.", Color.BLACK, SplashActivity.this, true);

												}
											});
										}

									}
								}).start();
							} else {
							      /*No Internet.. but logged in , so initialize application globals*/

								//Initialize basic values
								coffee.initializeCoffee(SplashActivity.this);

                                /* Show HomePage */
								Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
								// Offline with a saved login: HomeActivity opens without any
								// server call, after globals were initialised locally above.
								startActivity(intent);
								SplashActivity.this.finish();
							}
						} else {
                             /* Not logged in, show Login Screen after Splash Screen Timeout */
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									startActivity(intent);
									SplashActivity.this.finish();
								}
							}, SPLASH_TIME);
						}

					}
				});

			}
		}).start();
	}

	/*Setup BaseCompanyID for further operation*/
	private void setUpBaseCompanyData() {
		// Picks loginType, app origin and a company name from the flags, then takes the base
		// company ID from the first exchange company whose name contains that name. Example: with
		// isLoginOtherCompany set, loginType is OWA, origin is Other and the match is on
		// Columbusit. With no flag set, OWA and Atea apply; with no match, the ID is left
		// unchanged.
		String companyName = "Atea";
		coffee.setAppFrom("Atea");
		loginType = "OWA";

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
		} else if (isLoginLocal) {
			loginType = "NORMAL";
			companyName = "Other";
			coffee.setAppFrom("Other");
		}

		if (coffee.getExchangeCompanyInfoList() != null && coffee.getExchangeCompanyInfoList().size() > 0) {
			List<ExchangeCompanyInfo> exchangeCompanyInfoList = new ArrayList<>(coffee.getExchangeCompanyInfoList());
			for (int i = 0; i < exchangeCompanyInfoList.size(); i++) {
				ExchangeCompanyInfo company = exchangeCompanyInfoList.get(i);
				if (!TextUtils.isEmpty(company.getCompanyName()) && company.getCompanyName().contains(companyName)) {
					coffee.setBaseCompanyId(company.getBaseCompanyId());
					break;
				}
			}
		}

	}

	/**
	 * Reads only the first object of the JSON array. A success value other than 0 passes; a value
	 * of 0 passes only when user_info is present, and it also copies the response message into
	 * errorMessage. Empty text, an empty array or unparsable JSON return false. Example:
	 * [{"success":0,"message":"x"}] returns false and sets errorMessage to x.
	 */
	private boolean checkSuccess(String result) {
		boolean success = false;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray jsonArrayResult = new JSONArray(result);
				JSONObject jsonObjectResult = jsonArrayResult.getJSONObject(0);
				if (jsonObjectResult.getInt("success") == 0) {
					//Without user info in the response, consider it not successful
					if (jsonObjectResult.has("user_info")) {
						success = true;
					}
					else
					{
						success = false;
					}
					errorMessage = jsonObjectResult.getString("message");
				} else {
					success = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	@Override
	public void onAlertOK() {

	}

	@Override
	public void onAlertCancel() {

	}

   /*
		********************************************
		GCM
		********************************************
	 */
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * True only when Play Services report SUCCESS; otherwise it shows the resolution dialog for
	 * recoverable errors or finishes the activity, and returns false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/* Step 1
	  Gets the current registration ID for application on GCM service, if there is one.
	  If result is empty, the app needs to register.
	  @return registration ID, or empty string if there is no existing
	  registration ID.*/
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
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// A missing stored version defaults to Integer.MIN_VALUE, which never equals a real
		// versionCode, so the stored ID is discarded.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/*
	See step 2.
	Registers the application with GCM servers asynchronously.
	Stores the registration ID and the app versionCode in the application's
	shared preferences.*/
	private void registerInBackground() {
		// On IOException regid keeps its earlier value and nothing is stored; onPostExecute runs
		// on the UI thread and continues to autoLogin in both cases.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
					}
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";

					// Persist the regID - no need to register again.
					storeRegistrationId(SplashActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.e(TAG, msg);
				autoLogin();
			}
		}.execute(null, null, null);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// A file named after this class, kept apart from the default preferences that hold login
		// data.
		return getSharedPreferences(SplashActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
  	/*
  	Step 3
  	 Sends the registration ID to the server; not implemented.*/
	private void sendRegistrationIdToBackend() {}

	/**
	 * Step 2
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Storing the versionCode with the ID lets getRegistrationId reject it after an app
		// update; commit runs inside doInBackground, off the UI thread.
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " +appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
