/*
 * Lets the user enter an amount for a coffee machine on a built-in keypad, pick a payment method,
 * pay, and then hand the result to ProgressViewFragment. The setup runs in a fixed order from
 * onCreateView: initialSetUp, getBundleData, setReferences, setClickEvents, setValues. Payment
 * methods are fetched on a background thread. The first method's merchant id and secret key are
 * kept in the shared Coffee application object, and both the ePay window and the card subscription
 * authorize call read them from there. The remembered method title is kept in default
 * SharedPreferences so the choice survives between visits.
 */
package com.hb.coffee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.coffee.model.CardSubscription;
import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import eu.epay.library.EpayWebView;
import eu.epay.library.PaymentResultListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

/**
 * Payment screen fragment; every path to payment ends in submitVoucher, which replaces this
 * fragment in R.id.container.
 */
public class VoucherFragment extends BaseFragment implements OnClickListener {

	private View rootView;
	private EditText edtAmount;
	private Coffee coffee;
	private WebView webView;
	private LinearLayout lnrKeyPad;
	/**
	 * Connection and machine values copied from the fragment arguments and forwarded unchanged to
	 * ProgressViewFragment.
	 */
	private String model, spotLocation, imei, tenant, userName, password,
			baseURL, paymentMethod,fee;
	private TextView txtCardName, textHistoryTitle;
	private RelativeLayout relCard;
	private View paymentMethodView, loadingLayout;
	/**
	 * Written by the picker's background thread and read later on the UI thread by setlayout.
	 */
	private List<PaymentMethod> methods;
	private LinearLayout lnrMethods, lnrHistory;
	private String orderId;
	/**
	 * When both selections are set, the pay key checks this field first, so it wins; choosing a
	 * row in the picker clears selectedCardSubscription.
	 */
	private PaymentMethod selectedPaymentMethod;
	private CardSubscription selectedCardSubscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		try {
			rootView = inflater.inflate(R.layout.fragment_voucher, container,
					false);
			initComponent(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void update() {

	}

	/**
	 * The order matters: initialSetUp must set coffee before setReferences uses it, and
	 * getBundleData must fill model before setValues shows it.
	 */
	private void initComponent(View rootView) {
		initialSetUp();
		getBundleData();
		setReferences(rootView);
		setClickEvents();
		setValues();
	}

	private void initialSetUp() {
		((HomeActivity) getActivity()).hideCart();
		coffee = (Coffee) getActivity().getApplication();

	}

	/**
	 * Requires the fragment to have been created with arguments; getArguments() returning null
	 * would throw here.
	 */
	private void getBundleData() {
		Bundle bundle = getArguments();
		model = bundle.getString("model");
		spotLocation = bundle.getString("spotLocation");
		imei = bundle.getString("imei");
		tenant = bundle.getString("tenant");
		userName = bundle.getString("userName");
		password = bundle.getString("password");
		baseURL = bundle.getString("baseURL");
	}

	private void setReferences(View rootView) {
		paymentMethodView = rootView.findViewById(R.id.paymentMethodView);
		webView = (WebView) rootView.findViewById(R.id.webViewEpay);
		loadingLayout = rootView.findViewById(R.id.loadingLayout);
		edtAmount = (EditText) rootView.findViewById(R.id.edtAmount);
		lnrKeyPad = (LinearLayout) rootView.findViewById(R.id.lnrKeyPad);
		txtCardName = (TextView) rootView.findViewById(R.id.txtCardName);
		relCard = (RelativeLayout) rootView.findViewById(R.id.relCard);
		lnrMethods = (LinearLayout) rootView.findViewById(R.id.lnrMethods);
		coffee.setSelectedFragment("");
		
		// Restores the method title saved by a picker row click in setlayout; an empty string
		// means nothing has been chosen yet.
		String selectedPaymentMethodName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("selectedPaymentMethod", "");
		
		if (!selectedPaymentMethodName.equalsIgnoreCase("")) {
			methods = coffee.getMySQLiteHelper(getActivity())
					.fetchPaymentMethods();
			// The label shows the saved title even if no cached method matches it;
			// selectedPaymentMethod then stays null and the pay key asks the user to choose.
			txtCardName.setText(selectedPaymentMethodName);
			
			for (PaymentMethod method : methods) {
				if(method.getTitle().equalsIgnoreCase(selectedPaymentMethodName)){
					selectedPaymentMethod = method;
					break;
				}
			}
		}
	}

	private void setClickEvents() {
		relCard.setOnClickListener(this);
	}

	private void setValues() {
		((TextView) rootView.findViewById(R.id.txtModel)).setText(model);
		((TextView) rootView.findViewById(R.id.txtLocation))
				.setText(spotLocation);
				
		((TextView) rootView.findViewById(R.id.txtMachineText)).setText(((TextView) rootView.findViewById(R.id.txtMachineText)).getText().toString() + model);

		// Add values to KeyPad
		for (int i = 0; i < lnrKeyPad.getChildCount(); i++) {
			LinearLayout lnr = (LinearLayout) lnrKeyPad.getChildAt(i);

			for (int j = 0; j < lnr.getChildCount(); j++) {
				// Button extends TextView, so Button has to be tested first; otherwise every digit
				// key would be wired as a pay key.
				if (lnr.getChildAt(j) instanceof Button) {
					Button btn = (Button) lnr.getChildAt(j);
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							edtAmount.setText(edtAmount.getText().toString()
									+ ((Button) v).getText().toString());
							// Moves the cursor to the end so that it follows the appended digit.
							edtAmount.setSelection(edtAmount.getText()
									.toString().length());
						}
					});

				} else if (lnr.getChildAt(j) instanceof TextView) {
					TextView btn = (TextView) lnr.getChildAt(j);
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Payment only starts for a non-empty amount, which keeps the
							// Float.parseFloat calls in getTotalForEpay from seeing empty text.
							if (!edtAmount.getText().toString()
									.equalsIgnoreCase("")) {
								if (selectedPaymentMethod != null) {
									payWithPaymentMethod(selectedPaymentMethod);
								} else if (selectedCardSubscription != null) {
									payWithCard(selectedCardSubscription);
								} else {
									// Error
									CommonUtil
											.showAlertDialog(
													"Vi gør opmærksom på...",
													"Du skal først vælge en betalingmethode.",
													"OK",
													getActivity()
															.getResources()
															.getColor(
																	R.color.coffee_green_button),
													"", -1, false,
													getActivity(),
													new OnClickListener() {

														@Override
														public void onClick(
																View view) {
															// Closing the alert opens the method picker so the
															// user can choose right away.
															showPaymentMethodView();
														}
													});
								}
							} else {
								CommonUtil
										.showAteaDialog("Vi gør opmærksom på...",
												"Indtast beløb", -1,
												getActivity(), true);
							}
						}
					});
				}
			}
		}

		rootView.findViewById(R.id.imgClear).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						edtAmount.setText("");
					}
				});

		// Make EditText non editable
		edtAmount.setInputType(InputType.TYPE_NULL);
		// With TYPE_NULL the soft keyboard stays hidden, so the amount can only come from the
		// keypad.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			edtAmount.setRawInputType(InputType.TYPE_CLASS_TEXT);
		}

		edtAmount.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgMenu:
			((HomeActivity) getActivity()).getSlidingMenu().showMenu();
			break;
		case R.id.relCard:
			showPaymentMethodView();
			break;
		default:
			break;
		}

	}

	/**
	 * Receives ePay window events from the EpayWebView created in startePay.
	 */
	PaymentResultListener resultListener = new PaymentResultListener() {

		@Override
		public void PaymentLoadingAcceptPage() {
			Log.e("PaymentMethodFragment", "PaymentLoadingAcceptPage");
		}

		@Override
		public void PaymentWindowLoaded() {
			// Hides the spinner that startePay turned on once the window has finished loading.
			loadingLayout.setVisibility(View.GONE);
			Log.e("PaymentMethodFragment", "PaymentWindowLoaded");
		}

		@Override
		public void PaymentWindowLoading() {
			Log.e("PaymentMethodFragment", "PaymentWindowLoading");
		}

		@Override
		public void PaymentWindowCancelled() {
			Log.e("PaymentMethodFragment", "PaymentWindowCancelled");
		}

		@Override
		public void PaymentAccepted(Map<String, String> PaymentDetailsMap) {
			Log.e("PaymentMethodFragment", "PaymentAccepted");
			Log.e("Map Values", PaymentDetailsMap.toString());
			// Stores the card name for submitVoucher before the submit call, which reads
			// paymentMethod.
			paymentMethod = CommonUtil.getCardName(PaymentDetailsMap
					.get("paymenttype"));
			submitVoucher(PaymentDetailsMap.get("txnid"));
		}

		@Override
		public void ErrorOccurred(int ErrorCode, String ErrorCaption,
				String ErrorDescription) {
			Log.e("PaymentMethodFragment", "ErrorOccurred");
			loadingLayout.setVisibility(View.GONE);
			CommonUtil.showAteaDialog("Vi gør opmærksom på...",
					"Betalingen blev ikke godkendt.", -1, getActivity(), true);
		}

		@Override
		public void Debug(String debugInfo) {
			Log.e("PaymentMethodFragment", "Debug");
		}

	};

	/**
	 * Bound to the looper of the thread that constructs the fragment; the receiver posts through
	 * it so the view changes run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Handles the back-press broadcast. If the picker is open it is closed, and the
	 * selected-fragment marker is reset.
	 */
	private BroadcastReceiver onbackclicked = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (paymentMethodView.getVisibility() == View.VISIBLE) {
						paymentMethodView.setVisibility(View.GONE);
					}
					coffee.setSelectedFragment("");
				}
			});
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onPause, so the receiver only listens
		// while the fragment is resumed.
		if (getActivity() != null) {
			getActivity().registerReceiver(onbackclicked,
					new IntentFilter("OnVoucherFragmentBackpressed"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			getActivity().unregisterReceiver(onbackclicked);
		}
	}

	/**
	 * Passes the amount as typed, for example "12.5", not in minor units. transactionId is empty
	 * for methods that skip ePay.
	 */
	private void submitVoucher(String transactionId) {
		ProgressViewFragment progressViewFragment = new ProgressViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("imei", imei);
		bundle.putString("tenant", tenant);
		bundle.putString("userName", userName);
		bundle.putString("password", password);
		bundle.putString("baseURL", baseURL);
		bundle.putString("amount", edtAmount.getText().toString());
		bundle.putString("model", model);
		bundle.putString("paymentMethod", paymentMethod);
		bundle.putString("spotLocation", spotLocation);
		bundle.putString("transactionId", transactionId);
		bundle.putString("fee", fee);
		progressViewFragment.setArguments(bundle);
		getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, progressViewFragment)
				.commit();
	}

	/**
	 * Marks in Coffee that the picker is open; every path that hides the picker resets this marker
	 * to "".
	 */
	private void showPaymentMethodView() {
		coffee.setSelectedFragment("VoucherFragment");
		// Clears earlier rows so that reopening the picker does not add the methods twice.
		lnrMethods.removeAllViews();

		loadingLayout.setVisibility(View.VISIBLE);

		// Captured before the thread starts, because getActivity() can return null once the
		// fragment is detached.
		final Activity activity = getActivity();
		new Thread(new Runnable() {

			@Override
			public void run() {
				methods = AteaFacilityServer.getPaymentMethods(
						coffee.getLocationId(), coffee, activity, "");
				if (methods != null && methods.size() > 0) {
					// Only non-empty values replace the stored merchant id and secret key, so an
					// earlier value survives a blank one.
					if(!TextUtils.isEmpty(methods.get(0).getMerchantId())){
						coffee.setMerchantId(methods.get(0).getMerchantId());
					}
					if(!TextUtils.isEmpty(methods.get(0).getSecretKey())){
						coffee.setSecretKey(methods.get(0).getSecretKey());
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The fragment may have been detached while the request was running;
							// in that case the view is left untouched.
							if (getActivity() == null) {
								return;
							}
							loadingLayout.setVisibility(View.GONE);
							paymentMethodView.setVisibility(View.VISIBLE);
							setlayout();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadingLayout.setVisibility(View.GONE);
							// On an empty or failed result, the text comes from
							// coffee.getMessage().
							CommonUtil.showAteaDialog("Vi gør opmærksom på...",
									coffee.getMessage(), -1, getActivity(), true);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Builds one row per fetched method and stores the PaymentMethod in the view tag so the shared
	 * click logic knows which row was tapped.
	 */
	private void setlayout() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		PaymentMethod method;
		TextView txtTitle;
		View view;
		LayoutParams params;

		if (methods != null && methods.size() > 0) {
			for (int i = 0; i < methods.size(); i++) {
				method = methods.get(i);
				view = inflater.inflate(R.layout.row_payment_method, null);
				txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				txtTitle.setText(method.getTitle());
				view.findViewById(R.id.imgCard).setVisibility(View.GONE);
				params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				view.setTag(method);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						PaymentMethod method = (PaymentMethod) v.getTag();
						selectedPaymentMethod = method;
						selectedCardSubscription = null;
						txtCardName.setText(method.getTitle());
						paymentMethodView.setVisibility(View.GONE);
						coffee.setSelectedFragment("");
						
						//Store selected payment method for later
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("selectedPaymentMethod", method.getTitle());
						// The stored title is read back by setReferences the next time this
						// fragment is built.
						editor.commit();
					}
				});

				lnrMethods.addView(view);
			}
		}

	}

	/**
	 * Methods with either of the two titles checked here submit the voucher without a payment
	 * window; every other method opens ePay.
	 */
	private void payWithPaymentMethod(PaymentMethod method) {
		// These methods need no ePay payment; the voucher is submitted
		// directly

		if (method.getTitle().equalsIgnoreCase("Løntræk")
				|| method.getTitle().equalsIgnoreCase("Afdeling")) {
			paymentMethod = method.getTitle();
			submitVoucher("");
		} else {
			Log.e("PaymentMethodFragment", "Start ePay");

			startePay();
		}
	}

	/**
	 * The hash is the MD5 of a JSON object holding the merchant number, currency and amount. The
	 * payment window itself is driven by the parameter map and reports back through
	 * resultListener.
	 */
	private void startePay() {
		String json = getJsonStringHash();
		String md5Json = md5(json);
		Log.e("md5", md5Json);

		Map<String, String> data = new HashMap<String, String>();
		data.put("merchantnumber", coffee.getMerchantId());
		data.put("currency", "DKK");
		data.put("amount", getTotalForEpay());
		data.put("windowid", "1");
		data.put("windowstate", "2");
		data.put("paymentcollection", "1");
		data.put("lockpaymentcollection", "0");
		data.put("language", "0");
		data.put("encoding", "UTF-8");
		data.put("instantcapture", "0");
		data.put("instantcallback", "1");
		data.put("ordertext", "Order Text");
		data.put("description", "Order Description");
		data.put("hash", md5Json);
		data.put("subscription", "1");
		data.put("subscriptionname", coffee.getUserName());
		data.put("mailreceipt", "");
		data.put("backgroundcolor", "A7A7A7");
		data.put("declinetext", "decline text");
		data.put("mobile", "1");

		EpayWebView paymentView = new EpayWebView(resultListener, webView,
				false, coffee.getSecretKey());
		// The WebView returned by LoadPaymentWindow replaces the field, so later code works on the
		// view that shows the window.
		webView = paymentView.LoadPaymentWindow(data);
		webView.setVisibility(View.VISIBLE);
		// The spinner stays visible until PaymentWindowLoaded or ErrorOccurred hides it.
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns lowercase hex with two characters per byte, 32 in total, or "" if MD5 is not
	 * available.
	 */
	public String md5(String s) {
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF treats the byte as unsigned, so -1 gives "ff" instead of a
				// sign-extended value. Single-digit results get padding: 0x0A gives "a", which
				// becomes "0a".
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				if (hex.length() == 1)
					hexString.append('0');
				hexString.append(hex);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getJsonStringHash() {
		JSONObject jObject = new JSONObject();

		try {
			jObject.put("merchantnumber", coffee.getMerchantId());
			jObject.put("currency", "DKK");
			jObject.put("amount", getTotalForEpay());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String json = jObject.toString();
		Log.e("json", json);
		return json;
	}

	/**
	 * Converts the typed amount to minor units by formatting it with two decimals and dropping the
	 * point: "12.5" → "12.50" → "1250", and "7" → "7.00" → "700". Locale.US makes sure the
	 * separator is ".". Text that is not a number throws NumberFormatException.
	 */
	private String getTotalForEpay() {
		float amount = Float.parseFloat(edtAmount.getText().toString());
		return String.format(Locale.US, "%.02f", amount).replace(".", "");
	}

	/**
	 * Reverses getTotalForEpay: "1250" → 12.5 → "12.50".
	 */
	private String convertEpayAmountToLocal(String amount) {
		Float x = Float.parseFloat(amount);
		Float newX = x / 100;
		Log.e("New Amount", String.format(Locale.US, "%.02f", newX));
		return String.format(Locale.US, "%.02f", newX);
	}

	/**
	 * Multiplies by 100 and keeps the digits before the point: "12.5" → 1250.00 → "1250".
	 */
	private String convertLocalAmountToEpay(String amount) {
		Float x = Float.parseFloat(amount);
		Float newX = x * 100;
		String newString = String.format(Locale.US, "%.02f", newX);
		String epayAmount = newString.substring(0, newString.indexOf("."));
		return epayAmount;
	}

	/**
	 * Does nothing when the activity is gone or there is no network. Otherwise it authorizes in
	 * the background and then submits on the UI thread.
	 */
	private void payWithCard(final CardSubscription cardSubscription) {
		if (getActivity() != null
				&& CommonUtil.isNetworkConnected(getActivity())) {
			loadingLayout.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The order id is the current time in milliseconds written as decimal text,
					// and the amount is sent in minor units.
					final String transactionId = authorize(
							coffee.getMerchantId(), cardSubscription.getId(),
							coffee.getSecretKey(), getTotalForEpay(), ""
									+ Calendar.getInstance().getTime()
											.getTime(), "");

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingLayout.setVisibility(View.GONE);
								// An empty transaction id is how authorize reports a decline or a
								// failure, so no voucher is submitted.
								if (TextUtils.isEmpty(transactionId)) {
									CommonUtil.showAteaDialog(
											"Vi gør opmærksom på...",
											"Betalingen blev ikke godkendt.",
											-1, getActivity(), true);
									return;
								}
								paymentMethod = cardSubscription.getName();
								submitVoucher(transactionId);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Makes a SOAP authorize call for a stored card subscription. It returns the transaction id
	 * only when authorizeResult is "true", and "" otherwise, including when the call throws.
	 */
	private String authorize(String merchantNumber, String subscriptionId,
			String pwd, String amount, String orderId, String email) {
		String transactinId = "";
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		soapEnvelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";

		SoapObject Request = new SoapObject(
				"https://ssl.ditonlinebetalingssystem.dk/remote/subscription",
				"authorize");
		Request.addProperty("merchantnumber", merchantNumber);
		Request.addProperty("subscriptionid", subscriptionId);
		Request.addProperty("pwd", pwd);
		Request.addProperty("amount", amount);
		// Here the currency is a numeric code, while startePay sends the letter code.
		Request.addProperty("currency", "208");
		Request.addProperty("instantcapture", "0");
		Request.addProperty("orderid", orderId);
		Request.addProperty("email", email);
		this.orderId = orderId;
		Log.e("Request", "authorize orderid=" + orderId);
		// Sets the dotNet flag on the envelope before it is attached and sent.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(Request);
		AndroidHttpTransport aht = new AndroidHttpTransport(
				"https://ssl.ditonlinebetalingssystem.dk/remote/subscription.asmx");
		aht.debug = true;
		try {
			aht.call(
					"https://ssl.ditonlinebetalingssystem.dk/remote/subscription/authorize",
					soapEnvelope);
			if (soapEnvelope.getResponse() != null) {

				SoapObject resultsRequestSOAP = (SoapObject) soapEnvelope.bodyIn;
				Log.v("Response", "" + resultsRequestSOAP);

				// Response properties are read by name; the transaction id is read only after the
				// result flag is "true".
				if (resultsRequestSOAP.getProperty("authorizeResult")
						.toString().equalsIgnoreCase("true")) {
					transactinId = resultsRequestSOAP.getProperty(
							"transactionid").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return transactinId;
	}

}
