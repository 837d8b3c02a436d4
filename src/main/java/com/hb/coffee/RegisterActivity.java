/*
 * Builds a registration form from field definitions and submits it to the server, while also
 * obtaining a Google Cloud Messaging token for the device. On create, the Play Services check
 * starts a background token request when no token is cached for the current app version. Next, the
 * form is built either from data fetched over the network and cached in SQLite, or, when offline,
 * from that cache. On submit, the visible fields are validated and turned into a URL-encoded
 * parameter string. The register step waits for any pending token request so that regid is filled
 * before it appends it and posts. The success flag and regid are shared between worker threads and
 * the UI thread.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hb.coffee.db.bulk.MyBulkSQLiteHelper;
import com.hb.coffee.model.Field;
import com.hb.coffee.model.Location;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseActivity;
import com.hb.lib.coffee.Coffee;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RegisterActivity extends BaseActivity implements OnClickListener {
	static final String TAG = "RegisterActivity";

	private LinearLayout lnrForm;
	private MyBulkSQLiteHelper mySQLiteHelper;
	private View loadingLayout;
	private Button btnRegister;
	private List<Field> fields;
	private List<Location> locations;
	private Coffee coffee;
	/**
	 * Set only when a row is picked in the locations dialog, and sent instead of the text of the
	 * iLocationId field, which shows the address.
	 */
	private String selectedLocationId = null, selectedCompanyId = null;
	/**
	 * Written on register's worker thread and read on the UI thread, where onAlertOK opens
	 * HomeActivity only when it is true.
	 */
	private boolean success = false;
	private String userName;
	private String password;

	// GCM Parts
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Stored next to the token so that getRegistrationId can reject a token saved under another
	 * versionCode.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();

	/**
	 * Volatile because the AsyncTask's worker thread writes it while register's own worker thread
	 * reads it.
	 */
	volatile String regid;
	/**
	 * Holds the background token task so register can block on it, and stays null when a valid
	 * token was cached or Play Services are missing.
	 */
	AsyncTask<Void, Void, String> registration;
	public static final String EXTRA_MESSAGE = "message";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initComponent();

	}

	/**
	 * The order matters: initialSetUp sets coffee and mySQLiteHelper, and setReferences finds
	 * lnrForm and loadingLayout, before registrationSetUp uses all of them.
	 */
	private void initComponent() {
		initialSetUp();
		setReferences();
		setClickEvents();
		registrationSetUp();

	}

	private void initialSetUp() {
		coffee = (Coffee) getApplication();
		mySQLiteHelper = coffee.getMySQLiteHelper(this);

		// check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(this);

			// The value is empty when no token is stored or the app version changed, and only then
			// is a new one requested.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	private void setReferences() {
		lnrForm = (LinearLayout) findViewById(R.id.lnrForm);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		loadingLayout = findViewById(R.id.loadingLayout);
	}

	private void setClickEvents() {
		btnRegister.setOnClickListener(this);
	}

	/**
	 * When online, fields and locations are downloaded on a worker thread, and only after both
	 * arrive are they cached and rendered on the UI thread. When offline, the cached copies are
	 * read and rendered at once.
	 */
	private void registrationSetUp() {
		if (CommonUtil.isNetworkConnected(this)) {
			loadingLayout.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					fields = AteaFacilityServer.getRegistrationFields(coffee);
					locations = AteaFacilityServer.getLocations(coffee,
							RegisterActivity.this);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// These steps run on the UI thread because createLayout touches views
							// and loadingLayout must be hidden there.
							mySQLiteHelper.insertFields(fields);
							mySQLiteHelper.insertLocations(locations);
							loadingLayout.setVisibility(View.GONE);
							createLayout();
						}
					});
				}
			}).start();
		} else {
			fields = mySQLiteHelper.fetchAllFields();
			locations = mySQLiteHelper.fetchAllLocations();
			createLayout();
		}
	}

	/**
	 * Rebuilds the form with one EditText per mandatory field, each followed by a separator line.
	 * Each EditText carries its Field as its tag, which isFormValid and onClick read back.
	 * Non-mandatory fields get no view, so they are never validated or sent.
	 */
	private void createLayout() {
		lnrForm.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (field.isMandatory()) {
				EditText editText = (EditText) inflater.inflate(
						R.layout.layout_edittext, null);
				editText.setTag(field);
				editText.setSingleLine();
				editText.setTextColor(Color.rgb(109, 111, 111));
				editText.setHintTextColor(Color.rgb(217, 217, 221));

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, CommonUtil.dpToPx(this, 50));

				editText.setBackgroundColor(Color.WHITE);

				editText.setLayoutParams(lp);
				// This must run before the hint is set, because for iLocationId it makes the box
				// untypeable and opens the picker on tap.
				setKeyboardOptions(editText, field.getName());
				setLeftDrawable(editText, field.getName());
				editText.setCompoundDrawablePadding(CommonUtil
						.dpToPx(this, 10));
				editText.setHint(fields.get(i).getPlaceHolder());
				lnrForm.addView(editText);

				View view = new View(this);
				LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lpLine);
				view.setBackgroundResource(R.drawable.line);

				lnrForm.addView(view);
			}
		}

		// This drops the separator after the last field. For example, three fields give six
		// children, and removing the last one leaves five, with no line under the bottom box.
		if (lnrForm.getChildCount() > 1) {
			lnrForm.removeViewAt(lnrForm.getChildCount() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			// Each EditText, in screen order, becomes a "name=value&" part, giving for example
			// "vUserName=bob&vPassword=<md5>&vToken=". When offline, nothing is sent and no
			// message is shown. Any exception is printed and the registration is skipped.
			if (isFormValid()) {
				try {
					if (CommonUtil.isNetworkConnected(this)) {
						String params = "";
						int j = 0;
						for (int i = 0; i < lnrForm.getChildCount(); i++) {
							if (lnrForm.getChildAt(i) instanceof EditText) {
								EditText editText = (EditText) lnrForm
										.getChildAt(i);
								Field field = (Field) editText.getTag();

								params = params + field.getName();
								params = params + "=";

								if (field.getName().equalsIgnoreCase(
										"iLocationId")) {
									// The location box displays an address, so the picked id is
									// sent in its place.
									params = params
											+ URLEncoder.encode(
													selectedLocationId,
													"UTF-8");
								} else if (field.getName().equalsIgnoreCase(
										"vPassword")) {
									// The trimmed password is kept in a field and sent as its MD5
									// hash without URL encoding.
									password = editText.getText().toString()
											.trim();
									params = params
											+ CommonUtil.getMD5(password);
								} else {
									params = params
											+ URLEncoder
													.encode(editText
															.getText()
															.toString().trim(),
															"UTF-8");
								}

								params = params + "&";

								// The user name is kept so that login can reuse it.
								if (field.getName().equalsIgnoreCase(
										"vUserName")) {
									userName = editText.getText().toString()
											.trim();
								}
								j++;
							}
						}

						// vToken is left open here because register appends the GCM token and the
						// device type after it.
						params = params + "vToken";
						params = params + "=";

						register(params);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The loading overlay is shown and the post runs on a worker thread. On success, a dialog
	 * appears whose OK button finishes the activity. On failure, the server message held by coffee
	 * is shown and then cleared so that it is not shown again.
	 */
	private void register(final String params) {
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The token is read once a registration still running in the background has ended.
				try {
					if (registration != null) {
						// This call blocks until doInBackground returns. A failure is only
						// printed, and the post goes on with whatever regid holds, or an empty
						// token when it is null.
						registration.get();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				success = AteaFacilityServer
						.register(params + (regid == null ? "" : regid) + "&device_type=Android", coffee);
				if (success) {
					RegisterActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingLayout.setVisibility(View.GONE);
							CommonUtil.showAlertDialog(
									"",
									getResources().getString(
											R.string.registration_complete),
									"OK",
									getResources().getColor(
											R.color.coffee_green_button), "",
									-1, false, RegisterActivity.this,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											RegisterActivity.this.finish();
										}
									});
						}
					});

				} else {
					RegisterActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingLayout.setVisibility(View.GONE);
							showAlert(null, "" + coffee.getMessage(), true);
							coffee.setMessage("");
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The server calls run on the calling thread before it switches to the UI thread. A successful
	 * exchange triggers a data sync, stores the login flag and credentials in default preferences,
	 * broadcasts an intent with the action "kill", and opens HomeActivity.
	 */
	private void login() {
		success = AteaFacilityServer.exchangeLogin(userName,
				CommonUtil.getMD5(password), coffee, false, false);

		if (success) {
			AteaFacilityServer.syncData((Coffee) getApplication(),
					RegisterActivity.this, true);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				if (success) {
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(RegisterActivity.this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("isLoggedIn", true);
					editor.putString("userName", userName);
					editor.putString("password", password);
					editor.commit();

					Intent intent = new Intent("kill");
					intent.setType("content://hb");
					sendBroadcast(intent);

					Intent homeActivityIntent = new Intent(
							RegisterActivity.this, HomeActivity.class);
					startActivity(homeActivityIntent);
					finish();
				} else {
					showAlert(null, coffee.getMessage(), true);
				}
			}
		});
	}

	/**
	 * The method checks the EditTexts in order and stops at the first problem, showing an alert
	 * about it. The problems are an empty mandatory field, an invalid email, a trimmed password
	 * under 6 characters (for example "abc12" has 5 and fails), and an invalid phone number.
	 */
	private boolean isFormValid() {
		int childCount = lnrForm.getChildCount();
		View view;

		EditText editText;
		Field field;
		boolean isValid = true;
		int fieldPosition = 0;

		for (int i = 0; i < childCount; i++) {
			view = lnrForm.getChildAt(i);
			if (view instanceof EditText) {
				editText = (EditText) view;
				field = (Field) editText.getTag();

				if (field.isMandatory()
						&& editText.getText().toString().trim()
								.equalsIgnoreCase("")) {
					showAlert(null, "Please enter " + field.getPlaceHolder(),
							true);
					return false;
				} else if (field.isMandatory()
						&& !editText.getText().toString().trim()
								.equalsIgnoreCase("")) {
					if (field.getName().equalsIgnoreCase("vEmail")) {
						if (!CommonUtil.isValidEmail(editText.getText()
								.toString().trim())) {
							showAlert(null,
									"Please enter valid "
											+ field.getPlaceHolder(), true);
							return false;
						}
					} else if (field.getName().equalsIgnoreCase("vPassword")) {
						if (editText.getText().toString().trim().length() < 6) {
							showAlert(null,
									"Password should contain minimum 6 characters.",
									true);
							return false;
						}
					} else if (field.getName().equalsIgnoreCase("vMobile")) {
						if (!CommonUtil.isValidPhone(editText.getText()
								.toString().trim())) {
							showAlert(null,
									"Please enter valid "
											+ field.getPlaceHolder(), true);
							return false;
						}
					}
				}
				fieldPosition++;
			}
		}

		return isValid;
	}

	/**
	 * Names that are not listed here get no icon, and vName and vUserName share the same icon.
	 */
	private void setLeftDrawable(EditText edt, String editTextType) {
		switch (editTextType) {
		case "vName":
			edt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_email_user, 0, 0, 0);
			break;
		case "vDepartment":
			edt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_afdelings_nummer, 0, 0, 0);
			break;
		case "vUserName":
			edt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_email_user, 0, 0, 0);
			break;
		case "vCompany":
			edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_company,
					0, 0, 0);
			break;
		case "vEmail":
			edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email,
					0, 0, 0);
			break;
		case "vPassword":
			edt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_password, 0, 0, 0);
			break;
		case "vMobile":
			edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mobile,
					0, 0, 0);
			break;
		case "vSalaryNumber":
			edt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_number,
					0, 0, 0);
			break;
		case "iLocationId":
			edt.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_location, 0, 0, 0);
			break;
		}
	}

	/**
	 * Only vPassword and iLocationId change anything, and every other field keeps the defaults of
	 * the inflated layout.
	 */
	private void setKeyboardOptions(EditText edt, String editTextType) {
		switch (editTextType) {
		case "vName":

			break;
		case "vDepartment":

			break;
		case "vUserName":

			break;
		case "vCompany":

			break;
		case "vEmail":

			break;
		case "vPassword":
			edt.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case "vMobile":

			break;
		case "vSalaryNumber":

			break;
		// The location box takes no focus or typing, and a tap opens the picker, which fills the
		// box and sets selectedLocationId.
		case "iLocationId":
			edt.setCursorVisible(false);
			edt.setFocusable(false);
			edt.setFocusableInTouchMode(false);
			edt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showLocationsDialog(v);
				}
			});
			break;
		}
	}

	/**
	 * The picked index is looked up in locations, so the string array must list the locations in
	 * that same order.
	 */
	private void showLocationsDialog(final View v) {
		String locationArray[] = CommonUtil.convertLocationToStringArray(locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a location");
		builder.setItems(locationArray,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int item) {
						((EditText) v).setText(locations
								.get(item).getFullAddress());
						selectedLocationId = locations
								.get(item).getId();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The activity moves on to HomeActivity only after a successful registration set success.
	 */
	@Override
	public void onAlertOK() {
		if (success) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onAlertCancel() {

	}

	/**
	 * Checks that Google Play Services are available; shows a resolution
	 * dialog when the error is recoverable, otherwise finishes the activity.
	 */
	private boolean checkPlayServices() {
		// Any result other than SUCCESS returns false. A recoverable error shows the resolution
		// dialog with request code 9000, and any other error finishes the activity.
		boolean valid = true;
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

			valid = false;
		}
		return valid;
	}

	/**
	 * The method returns an empty string when no token is stored or its saved versionCode differs.
	 * A missing version reads as Integer.MIN_VALUE and so counts as a mismatch against any other
	 * versionCode.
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
	 * The task is kept in registration so that register can wait on it. On an IOException, regid
	 * keeps its earlier value, nothing is stored, and the message is only logged.
	 */
	private void registerInBackground() {
		registration = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(RegisterActivity.this);
					}
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";

					sendRegistrationIdToBackend();

					storeRegistrationId(RegisterActivity.this, regid);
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
	 * The method reads this app's own package, and a NameNotFoundException is rethrown as an
	 * unchecked exception.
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
	 * The preferences file is named by SplashActivity's simple class name rather than this class's
	 * name.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(SplashActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * The token is saved together with the current versionCode, and commit writes both
	 * synchronously.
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
