/*
 * Shows the receipt for a finished order and lets the user share a screenshot of it. The order
 * arrives in the arguments as a serializable order history. onCreateView runs the setup steps in a
 * fixed order: hide the cart and get the application object, read the arguments, find the views,
 * wire the clicks, then fill the receipt fields, but only when an order history arrived. Shortly
 * after layout the receipt panel becomes visible and the host activity's session is cleared. The
 * send button either renders the screenshot area into a JPEG on external storage and opens a share
 * chooser addressed to the app's stored email, or shows a no-internet dialog that can call
 * onSendClick again through reflection.
 */
package com.hb.coffee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.OrderReceipt;
import com.hb.coffee.model.OrderedProduct;
import com.hb.coffee.model.Product;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class AutomaterOrderReceiptFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private LinearLayout lnrReceipt;
	/**
	 * Null when the fragment has no arguments; setValues then leaves every receipt field as
	 * inflated.
	 */
	private OrderHistory orderHistory;
	private Coffee coffee;
	private OrderReceipt orderReceipt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {

			rootView = inflater.inflate(
					R.layout.fragment_automater_order_receipt, container, false);
			initComponent(rootView);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty name is stored as the selected fragment while this receipt is showing.
		coffee.setSelectedFragment("");
	}

	/**
	 * The order matters: setUpLayout uses lnrReceipt, so setReferences must run before setValues.
	 * setClickEvents relies on rootView already being assigned in onCreateView.
	 */
	private void initComponent(View rootView) {
		initialSetUp();
		getBundleData();
		setReferences(rootView);
		setClickEvents();
		setValues();
	}

	/**
	 * Assumes the host is a HomeActivity and the application a Coffee; any other host throws
	 * ClassCastException, which onCreateView catches.
	 */
	private void initialSetUp() {
		((HomeActivity) getActivity()).hideCart();
		coffee = (Coffee) getActivity().getApplication();
	}

	private void getBundleData() {

		Bundle bundle = getArguments();

		if (bundle != null) {
			orderHistory = (OrderHistory) bundle.getSerializable("orderHistory");
		}
	}

	private void setReferences(View rootView) {
		lnrReceipt = (LinearLayout) rootView.findViewById(R.id.lnrReceipt);
	}

	private void setClickEvents() {
		rootView.findViewById(R.id.imgMenu).setOnClickListener(this);
		rootView.findViewById(R.id.btnSend).setOnClickListener(this);
	}

	private void setValues() {
		if (orderHistory != null) {
			setUpLayout();
		}
	}

	private void setUpLayout() {
		LinearLayout lnrAutomater = (LinearLayout) rootView
				.findViewById(R.id.lnrAutomat);

		// A fee of "-" or an empty fee is set to "0" so it parses for the fee and total fields
		// below; e.g. fee "-" with total "45" shows 0.00 DKK fee and 45.00 DKK total.
		if (orderHistory.getFee().equalsIgnoreCase("-")
				|| orderHistory.getFee().equalsIgnoreCase("")) {
			orderHistory.setFee("0");
		}
		((TextView) rootView.findViewById(R.id.txtArea)).setText(orderHistory
				.getArea());
		((TextView) rootView.findViewById(R.id.txtOrderNo)).setText("Ordre nr."
				+ orderHistory.getOrderCode());
		((TextView) rootView.findViewById(R.id.txtFee)).setText(getPriceInDecimalString(orderHistory.getFee())+" DKK");
		((TextView) rootView.findViewById(R.id.txtPrice)).setText(getPriceInDecimalString(""+(Float.parseFloat(orderHistory.getTotalAmount())) )+" DKK");
		// The sum is built as a float, turned into a string, then reformatted to two decimals;
		// e.g. total "40" plus fee "5.5" gives "45.5", shown as 45.50 DKK. A non-numeric total
		// throws NumberFormatException, which onCreateView catches.
		if(!orderHistory.getFee().equalsIgnoreCase("")){
		((TextView) rootView.findViewById(R.id.txtTotal))
				.setText(getPriceInDecimalString(
						""+(Float.parseFloat(orderHistory.getTotalAmount())
						+ Float.parseFloat(orderHistory.getFee())))
						+" DKK");
		}else{
			((TextView) rootView.findViewById(R.id.txtTotal))
			.setText(getPriceInDecimalString(""+Float.parseFloat( orderHistory.getTotalAmount())   )+" DKK");
		}
		
		((TextView) rootView.findViewById(R.id.txtPaymentMethod))
				.setText(orderHistory.getPaymentMethod());
		((TextView) rootView.findViewById(R.id.txtAutomat)).setText(orderHistory
				.getComment());
		// For the three listed payment methods, compared ignoring case, the fee row is hidden, but
		// the fee still counts in the total above.
		if (orderHistory.getPaymentMethod().equalsIgnoreCase(
				"Pay With Salary")
				|| orderHistory.getPaymentMethod().equalsIgnoreCase(
						"L" + (char) 248 + "ntr" + (char) 230 + "k")
				|| orderHistory.getPaymentMethod().equalsIgnoreCase(
						"Afdeling")) {
			rootView.findViewById(R.id.relFee).setVisibility(View.GONE);

		}

		// The order date is shown only when the area name is Automater, ignoring case.
		if (orderHistory.getArea().equalsIgnoreCase("Automater")) {
			((TextView) lnrAutomater.findViewById(R.id.txtOrderDate))
					.setText(orderHistory.getOrderDate());
			((TextView) lnrAutomater.findViewById(R.id.txtOrderDate))
					.setText(orderHistory.getOrderDate());

		}
		// The handler posts to the thread that created it. After 200 ms the receipt panel appears
		// and the session is cleared; the null check skips clearing if the fragment has detached
		// by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lnrReceipt.setVisibility(View.VISIBLE);
				if(getActivity()!=null){
				((HomeActivity) getActivity()).clearTheSession();
				}
			}
		}, 200);

	}

	/**
	 * Multiplies the unit price string by the order count and formats to two places with a dot
	 * separator; e.g. "12.5" times 3 gives "37.50 DKK".
	 */
	private String getTotalAmountString(Product orderedProduct) {
		Float totalAmountPerProduct = Float.parseFloat(orderedProduct
				.getTotalPrice());
		Float totalAmount = totalAmountPerProduct
				* orderedProduct.getOrderCount();
		return String.format(Locale.US, "%.02f", totalAmount) + " DKK";
	}

	/**
	 * Here the quantity is a string too and is parsed; a non-numeric total or quantity throws
	 * NumberFormatException to the caller.
	 */
	private String getTotalAmountString(OrderedProduct orderedProduct) {
		Float totalAmountPerProduct = Float.parseFloat(orderedProduct
				.getTotal());
		Float totalAmount = totalAmountPerProduct
				* Float.parseFloat(orderedProduct.getQuantity());
		return String.format(Locale.US, "%.02f", totalAmount) + " DKK";
	}

	/**
	 * Formats to two decimals in the US locale, so the separator is always a dot. When
	 * Float.parseFloat rejects the input, the exception is printed and an empty string is
	 * returned, so the label shows only " DKK".
	 */
	private String getPriceInDecimalString(String price) {
		String newPrice = "";
		try {
			Float priceInFlot = Float.parseFloat(price);
			newPrice = String.format(Locale.US, "%.02f", priceInFlot);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newPrice;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnSend:
			onSendClick();
			break;
		case R.id.imgMenu:
			((HomeActivity) getActivity()).getSlidingMenu().showMenu();
			break;
		}
	}

	/**
	 * Must stay public and keep this name: the no-internet dialog receives it as a Method looked
	 * up with getMethod, which finds only public methods.
	 */
	public void onSendClick() {
		if (CommonUtil.isNetworkConnected(getActivity())) {
			try {
				exportEmailInCSV();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Method m = getClass().getMethod("onSendClick");
				CommonUtil
						.showNoInternetDialog(m, this, getActivity());

			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only delegates to sendScreenShot; no CSV is written here.
	 */
	public void exportEmailInCSV() throws IOException {
		sendScreenShot();
	}

	@Override
	public void update() {
	}

	// To take ScreenShot of an order detail layout
	private void sendScreenShot() {
		// Always the same file name in the root of external storage, so each send overwrites the
		// previous image.
		String mPath = Environment.getExternalStorageDirectory().toString()
				+ "/" + "screen" + ".jpg";
		View v1 = rootView.findViewById(R.id.relScreenShot);
		v1.setDrawingCacheEnabled(true);
		// Uses the view's current size; if the view has not been laid out, width or height is 0
		// and Bitmap.createBitmap throws.
		Bitmap bitmap = loadBitmapFromView(v1, v1.getWidth(), v1.getHeight());
		v1.setDrawingCacheEnabled(false);
		File imageFile = new File(mPath);
		try {
			FileOutputStream fout = new FileOutputStream(imageFile);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
			if (!written) {
				return;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Sharing goes ahead only if the file was written above.
		Uri uri = Uri.fromFile(imageFile);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The recipient is the email held by the application object, wrapped in a one-element
		// array as EXTRA_EMAIL expects.
		String email = ((Coffee) getActivity().getApplication()).getEmail();
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Order Detail");
		shareIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { email });
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/*");
		// The chooser lists apps that accept a send intent with an image type and the file URI as
		// stream.
		startActivity(Intent.createChooser(shareIntent, "Share image"));

	}

	/**
	 * Lays the view out at the origin with the given size, then draws it onto a canvas backed by a
	 * new ARGB_8888 bitmap of that size.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, width, height);
		v.draw(c);
		return b;
	}

}
