/*
 * Shows the payment methods for the current location and opens an ePay payment window when one is
 * tapped. initComponent caches the application object and the subscription argument, shows a
 * loading view and fetches the methods on a background thread. The result is posted back to the UI
 * thread, where setlayout adds one tappable row per method. Tapping a row not titled "Løntræk"
 * builds a parameter map and loads the payment window into the embedded WebView, and
 * resultListener reports the window's progress through toasts and logs.
 */
package com.hb.coffee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hb.coffee.model.PaymentMethod;
import com.hb.coffee.model.Subscription;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import eu.epay.library.EpayWebView;
import eu.epay.library.PaymentResultListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is tbe Fragment for Payment Screen.
 *
 */
public class PaymentFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Created in PaymentWindowLoading and dismissed in PaymentWindowLoaded, so the loaded callback
	 * relies on the loading one having run first.
	 */
	private ProgressDialog dialog;
	private static final String TAG = "MyPaymentResultListener";
	private LayoutInflater inflater;
	private ViewGroup container;
	private View rootView, loadingLayout;
	private Coffee coffee;
	private Map<String, String> data = new HashMap<String, String>();
	/**
	 * Written on the background thread in setValues and read by setlayout only after the UI-thread
	 * post, so the read sees the finished fetch.
	 */
	private List<PaymentMethod> methods;
	private LinearLayout lnrMethods;
	private WebView webView;
	private Subscription subscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		try {
			rootView = inflater.inflate(R.layout.fragment_payment_method,
					container, false);
			initComponent(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		coffee.setSelectedFragment("");
	}

	private void initComponent(View rootView) {
		initialSetUp();
		getBundleData();
		setReferences(rootView);
		setClickEvents();
		setValues();
	}

	/**
	 * This method initialises the necessary variables
	 */
	private void initialSetUp() {
		((HomeActivity) getActivity()).hideCart();
		coffee = ((Coffee) getActivity().getApplication());

	}

	/**
	 * This method retrieves the necessary data from bundle arguments
	 */
	private void getBundleData() {

		Bundle bundle = getArguments();
		// The fragment must be created with arguments; a null bundle throws here, the exception is
		// printed by onCreateView, and the remaining setup steps are skipped.
		subscription = (Subscription) bundle.getSerializable("subscription");

	}

	/**
	 * This method sets the references of necessary components
	 * 
	 * @param view
	 *            View: contains base view of fragment
	 */
	private void setReferences(View view) {

		webView = (WebView) rootView.findViewById(R.id.webView1);
		lnrMethods = (LinearLayout) rootView.findViewById(R.id.lnrMethods);
		loadingLayout = rootView.findViewById(R.id.loadingLayout);
		// Stays visible until the fetched methods are laid out.
		loadingLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * This method sets the click events of necessary components
	 */
	private void setClickEvents() {

		rootView.findViewById(R.id.imgMenu).setOnClickListener(this);

	}

	/**
	 * This method sets the values of necessary components
	 */
	private void setValues() {

		// The request runs off the UI thread and the result is posted back through the activity
		// taken here. The list is laid out only if the fragment is still attached by then.
		final Activity activity = getActivity();
		new Thread(new Runnable() {

			@Override
			public void run() {
				methods = AteaFacilityServer.getPaymentMethods(
						coffee.getLocationId(), coffee, activity, "");

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (getActivity() == null) {
							return;
						}
						// Hides the loading view before the rows are added, even when the fetch
						// returned no methods.
						loadingLayout.setVisibility(View.GONE);
						setlayout();
					}
				});
			}
		}).start();

	}

	private void setlayout() {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// A null or empty list adds no rows, leaving the method area empty.
		if (methods != null && methods.size() > 0) {
			for (int i = 0; i < methods.size(); i++) {
				final PaymentMethod method = methods.get(i);
				View view = inflater.inflate(R.layout.row_payment_method, null);
				((TextView) view.findViewById(R.id.txtTitle)).setText(method
						.getTitle());
				view.findViewById(R.id.imgCard).setVisibility(View.GONE);
				// Fixed width of 680 pixels, since LinearLayout.LayoutParams takes raw pixels,
				// with height wrapping the row's content.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(680,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				// The tag carries the method so the click handler reads it back from the tapped
				// view instead of the loop variable.
				view.setTag(method);

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						PaymentMethod method = (PaymentMethod) v.getTag();
						// Titles are compared ignoring case; tapping the "Løntræk" row does
						// nothing.
						if (!method.getTitle().equalsIgnoreCase("Løntræk")) {
							Log.e("PaymentMethodFragment", "Start ePay");
							startePay();
						}
					}
				});

				lnrMethods.addView(view);

			}

		}

	}

	@Override
	public void update() {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		default:
			break;
		}
	}

	/**
	 * Passed to EpayWebView in startePay; each callback reports its event with a toast and, for
	 * most, a log line under TAG.
	 */
	PaymentResultListener resultListener = new PaymentResultListener() {

		@Override
		public void PaymentWindowLoading() {

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Preparing paymentwindow...");
			dialog.show();
			Toast.makeText(getActivity(), "PaymentWindowLoading",
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "PaymentWindowLoading");
		}

		@Override
		public void PaymentWindowLoaded() {

			Toast.makeText(getActivity(), "PaymentWindowLoaded",
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "PaymentWindowLoaded");
			dialog.dismiss();
		}

		@Override
		public void PaymentLoadingAcceptPage() {

		}

		@Override
		public void PaymentWindowCancelled() {

			Toast.makeText(getActivity(), "PaymentWindowCancelled",
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "PaymentWindowCancelled");
		}

		@Override
		public void PaymentAccepted(Map<String, String> result) {

			Toast.makeText(getActivity(), "PaymentAccepted", Toast.LENGTH_LONG)
					.show();
			Log.d(TAG, "PaymentAccepted" + result);
		}

		@Override
		public void Debug(String message) {

			Toast.makeText(getActivity(), "Debug" + message, Toast.LENGTH_LONG)
					.show();
			Log.d(TAG, message);
		}

		@Override
		public void ErrorOccurred(int errorcode, String errormessage,
				String errordetails) {

			Toast.makeText(getActivity(),
					"ErrorOccurred" + errormessage + "," + errordetails,
					Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * Builds a hash of the merchant JSON and logs it, then fills a map with the merchant id from
	 * the application object and fixed order values, and hands it to an EpayWebView built from
	 * resultListener and the layout's WebView.
	 */
	private void startePay() {

		String json = getJsonStringHash();
		String md5Json = md5(json);
		Log.e("md5", md5Json);
		Map<String, String> data = new HashMap<String, String>();
		data.put("merchantnumber", coffee.getMerchantId());
		data.put("currency", "DKK");
		data.put("amount", "1000");
		data.put("orderid", "1234567890");
		data.put("paymentcollection", "1");
		data.put("lockpaymentcollection", "1");
		data.put("paymenttype", "1,3,4,6,7,8,9,11");
		data.put("instantcapture", "1");
		data.put("instantcallback", "1");
		data.put("ordertext", "Betaling");
		data.put("description", "description");
		data.put("subscription", "1");
		data
				.put(
						"declinetext",
						"declinetext");
		EpayWebView paymentView = new EpayWebView(resultListener, webView,
				false, "EPAY_MD5_KEY_PLACEHOLDER");
		// The field is replaced by the view that LoadPaymentWindow returns, so later uses work on
		// that view.
		webView = paymentView.LoadPaymentWindow(data);
		// turn on the window view
		webView.setVisibility(View.VISIBLE);

	}

	/**
	 * Hex-encodes the MD5 digest byte by byte; masking with 0xFF turns a negative byte such as -1
	 * into 255, printed as "ff", giving 32 lowercase characters. Returns "" when MD5 is
	 * unavailable.
	 */
	public String md5(String input) {

		try {
			MessageDigest digest;

			digest = MessageDigest.getInstance("MD5");

			digest.update(input.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Serialises the merchant id, currency and amount into a JSON string for md5; a JSONException
	 * is only printed, and the string built so far is still returned.
	 */
	private String getJsonStringHash() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("merchantnumber", coffee.getMerchantId());
			jObject.put("currency", "DKK");
			jObject.put("amount", "1000");
		} catch (JSONException e) {

			e.printStackTrace();
		}

		String json = jObject.toString();
		Log.e("json", json);
		return json;
	}
}
