/*
 * Shows a receipt for a finished order and lets the user email it as a CSV attachment.
 * onCreateView inflates the layout and runs initComponent, which caches the application object,
 * reads an optional OrderReceipt and OrderHistory from the arguments, binds views and fills them.
 * The receipt is filled only when an OrderHistory argument exists; a present OrderReceipt then
 * takes precedence and supplies a single subscription line, otherwise product rows come from the
 * application's current-area order list. After 200 ms the receipt container is shown and the
 * activity's session is cleared. The send button writes a CSV to external storage and opens an
 * email chooser, or shows a no-internet dialog that can call the same method again.
 */
package com.hb.coffee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.OrderReceipt;
import com.hb.coffee.model.OrderedProduct;
import com.hb.coffee.model.Product;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This Class provides the functionality for Email Receipt
 */
public class OrderReceiptFragment1 extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView before initComponent runs; every view lookup in this class goes through
	 * it, including the one in setReferences.
	 */
	private View rootView;
	/**
	 * Cast from the activity's application in initialSetUp; onResume and setUpLayout read it, so
	 * initComponent must have run before either.
	 */
	private Coffee coffee;
	private LinearLayout lnrReceipt,lnrProducts;
	/**
	 * When non-null, setUpLayout and exportEmailInCSV take all their data from its nested order
	 * history and subscription data and ignore orderHistory's fields.
	 */
	private OrderReceipt orderReceipt;
	/**
	 * Must be non-null for anything to be filled: setValues checks only this field, even when
	 * orderReceipt is what gets displayed.
	 */
	private OrderHistory orderHistory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_order_detail,
					container, false);
			// Any exception during setup is only printed, so a partly filled view can still be
			// returned.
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

	/**
	 * The order matters: coffee and the argument fields must exist before setValues picks a
	 * branch, and setReferences must bind lnrProducts and lnrReceipt before setUpLayout adds rows
	 * and shows the receipt.
	 */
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
		if (bundle != null) {
			// Each argument is read in its own try so a failed cast of one still lets the other
			// load; a missing key leaves the field null.
			try {
				orderReceipt = (OrderReceipt) bundle.getSerializable("orderReceipt");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				orderHistory = (OrderHistory) bundle.getSerializable("orderHistory");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method sets the references of necessary components
	 * 
	 * @param view
	 *            View: contains base view of fragment
	 */
	private void setReferences(View view) {
		lnrReceipt = (LinearLayout)rootView.findViewById(R.id.lnrReceipt);
		lnrProducts = (LinearLayout)rootView.findViewById(R.id.lnrProducts);
	}

	/**
	 * This method sets the click events of necessary components
	 */
	private void setClickEvents() {

		rootView.findViewById(R.id.btnSend).setOnClickListener(this);
	}

	/**
	 * This method sets the values of necessary components
	 */
	private void setValues() {

		if (orderHistory != null) {
			setUpLayout();

		}
	}

	private void setUpLayout() {

		LinearLayout lnrSubscription = (LinearLayout)rootView.findViewById(R.id.lnrSubscription);
		LinearLayout lnrCart = (LinearLayout)rootView.findViewById(R.id.lnrCart);
		LinearLayout lnrAutomater = (LinearLayout)rootView.findViewById(R.id.lnrAutomater);
		if (orderReceipt != null) {

			((TextView) lnrCart.findViewById(R.id.txtTransactionId)).setText(orderReceipt.getOrderHistory().getTransactionId());
			((TextView) lnrCart.findViewById(R.id.txtPaymentMethod)).setText(orderReceipt.getOrderHistory().getPaymentMethod());
			
			// A "-" fee is rewritten to "0" in the shared object so the Float.parseFloat in the
			// total line below does not throw.
			if(orderReceipt.getOrderHistory().getFee().equalsIgnoreCase("-")){
				orderReceipt.getOrderHistory().setFee("0");
			}

			// Clears any rows left from an earlier fill before the single subscription row is
			// added.
			lnrProducts.removeAllViews();
			View view = getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);
			((TextView)view.findViewById(R.id.txtItem)).setText("1 x " + orderReceipt.getBuySubscriptionData().getSubscription());
			((TextView)view.findViewById(R.id.txtPrice)).setText(getPriceInDecimalString(orderReceipt.getBuySubscriptionData().getPrice()) + " DKK");
			lnrProducts.addView(view);

			
			((TextView) rootView.findViewById(R.id.txtArea)).setText(orderReceipt.getOrderHistory().getArea());
			((TextView) rootView.findViewById(R.id.txtOrderNo)).setText("Ordre nr." + orderReceipt.getOrderHistory().getOrderCode());

			((TextView) rootView.findViewById(R.id.txtFee)).setText(getPriceInDecimalString(orderReceipt.getOrderHistory().getFee()) + " DKK");
			((TextView) rootView.findViewById(R.id.txtTotal)).setText(getPriceInDecimalString((Float.parseFloat(orderReceipt.getOrderHistory().getTotalAmount()) + Float.parseFloat(orderReceipt.getOrderHistory().getFee())) + "") + " DKK");

			// For either salary payment title the fee and transaction rows are hidden; the match
			// ignores case.
			if(orderReceipt.getOrderHistory().getPaymentMethod().equalsIgnoreCase("Pay With Salary") || orderReceipt.getOrderHistory().getPaymentMethod().equalsIgnoreCase("Løntræk")){
				rootView.findViewById(R.id.relFee).setVisibility(View.GONE);
				rootView.findViewById(R.id.relTransaction).setVisibility(View.GONE);
			}
			// Area names are matched ignoring case; any other area leaves the three sections'
			// visibility unchanged.
			if(orderReceipt.getOrderHistory().getArea().equalsIgnoreCase("Abonnementer")){
				lnrSubscription.setVisibility(View.VISIBLE);
				lnrCart.setVisibility(View.GONE);
				lnrAutomater.setVisibility(View.GONE);
				((TextView) lnrSubscription.findViewById(R.id.txtTransactionId)).setText(orderReceipt.getOrderHistory().getTransactionId());
				((TextView) lnrSubscription.findViewById(R.id.txtPaymentMethod)).setText(orderReceipt.getOrderHistory().getPaymentMethod());
				((TextView) lnrSubscription.findViewById(R.id.txtStartDate)).setText(orderReceipt.getBuySubscriptionData().getStartDate());
				((TextView) lnrSubscription.findViewById(R.id.txtEndDate)).setText(orderReceipt.getBuySubscriptionData().getEndDate());
				((TextView) lnrSubscription.findViewById(R.id.txtOrderDate)).setText(orderReceipt.getOrderHistory().getOrderDate());
			}
			else if(orderReceipt.getOrderHistory().getArea().equalsIgnoreCase("Automater")){
				lnrSubscription.setVisibility(View.GONE);
				lnrCart.setVisibility(View.GONE);
				lnrAutomater.setVisibility(View.VISIBLE);
				((TextView) lnrAutomater.findViewById(R.id.txtTransactionId)).setText(orderReceipt.getOrderHistory().getTransactionId());
				((TextView) lnrAutomater.findViewById(R.id.txtPaymentMethod)).setText(orderReceipt.getOrderHistory().getPaymentMethod());
				((TextView) lnrAutomater.findViewById(R.id.txtOrderDate)).setText(orderReceipt.getOrderHistory().getOrderDate());
			}
		}
		else{

			((TextView) lnrCart.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
			((TextView) lnrCart.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());

			((TextView) lnrSubscription.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
			((TextView) lnrSubscription.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());

			((TextView) lnrAutomater.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
			((TextView) lnrAutomater.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());

			if(orderHistory.getFee().equalsIgnoreCase("-")){
				orderHistory.setFee("0");
			}

			lnrProducts.removeAllViews();
			// Rows come from the application's current-area list, not from orderHistory; e.g.
			// count 2 with total price "12.5" gives "2 X name" and "25.00 DKK".
			if(coffee.getCurrentAreaUniqOrderList() != null)
			{
				for(int i =0; i< coffee.getCurrentAreaUniqOrderList().size(); i++)
				{
					View view = getActivity().getLayoutInflater().inflate(R.layout.row_order_history_product, null);
					((TextView)view.findViewById(R.id.txtItem)).setText(coffee.getCurrentAreaUniqOrderList().get(i).getOrderCount() + " X " + coffee.getCurrentAreaUniqOrderList().get(i).getName());

					((TextView)view.findViewById(R.id.txtPrice)).setText(getTotalAmountString(coffee.getCurrentAreaUniqOrderList().get(i)));
					lnrProducts.addView(view);
				}
			}


			((TextView) rootView.findViewById(R.id.txtArea)).setText(orderHistory.getArea());
			((TextView) rootView.findViewById(R.id.txtOrderNo)).setText("Ordre nr." + orderHistory.getOrderCode());

			((TextView) rootView.findViewById(R.id.txtFee)).setText(getPriceInDecimalString(orderHistory.getFee()) + " DKK");
			((TextView) rootView.findViewById(R.id.txtTotal)).setText(getPriceInDecimalString((Float.parseFloat(orderHistory.getTotalAmount()) + Float.parseFloat(orderHistory.getFee())) + "") + " DKK");

			((TextView) rootView.findViewById(R.id.txtTransactionId)).setText(orderHistory.getTransactionId());
			((TextView) rootView.findViewById(R.id.txtPaymentMethod)).setText(orderHistory.getPaymentMethod());

			if(orderHistory.getPaymentMethod().equalsIgnoreCase("Pay With Salary") || orderHistory.getPaymentMethod().equalsIgnoreCase("Løntræk")){
				rootView.findViewById(R.id.relFee).setVisibility(View.GONE);
				rootView.findViewById(R.id.relTransaction).setVisibility(View.GONE);
			}
			// Every other area shows the cart section, which reads the first ordered product's
			// delivery time, so that list must have at least one entry there.
			if(orderHistory.getArea().equalsIgnoreCase("Automater")){
				lnrSubscription.setVisibility(View.GONE);
				lnrCart.setVisibility(View.GONE);
				lnrAutomater.setVisibility(View.VISIBLE);
				((TextView) lnrAutomater.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());
			}
			else{
				lnrSubscription.setVisibility(View.GONE);
				lnrCart.setVisibility(View.VISIBLE);
				lnrAutomater.setVisibility(View.GONE);
				((TextView) lnrCart.findViewById(R.id.txtOrderDate)).setText(orderHistory.getOrderDate());
				((TextView) lnrCart.findViewById(R.id.txtPickUpDate)).setText(orderHistory.getOrderedProducts().get(0).getDeliveryTime2());
			}

		}
		// The Handler is created on the thread running onCreateView; after 200 ms the receipt is
		// shown, and the session is cleared only while the fragment is still attached.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				lnrReceipt.setVisibility(View.VISIBLE);
				if(getActivity() != null){
					((HomeActivity)getActivity()).clearTheSession();
				}
			}
		}, 200);

	}

	/**
	 * Multiplies the per-item price by the order count and formats with Locale.US so the decimal
	 * separator is a dot on any device, e.g. "3.5" × 2 gives "7.00 DKK".
	 */
	private String getTotalAmountString(Product orderedProduct) {
		String totalAmountString = "";
		Float totalAmount = 0f;
		Float totalAmountPerProduct = Float.parseFloat(orderedProduct.getTotalPrice());

		totalAmount = totalAmountPerProduct * orderedProduct.getOrderCount();
		totalAmountString = String.format(Locale.US, "%.02f", totalAmount) + " DKK";

		return totalAmountString;
	}

	/**
	 * Parses both total and quantity as strings; a non-numeric value throws NumberFormatException,
	 * which during export reaches the catch in onSendClick. The result carries the " DKK" suffix,
	 * which also lands in the CSV Total column.
	 */
	private String getTotalAmountString(OrderedProduct orderedProduct) {
		String totalAmountString = "";
		Float totalAmount = 0f;
		Float totalAmountPerProduct = Float.parseFloat(orderedProduct.getTotal());

		totalAmount = totalAmountPerProduct * Float.parseFloat(orderedProduct.getQuantity());
		totalAmountString = String.format(Locale.US, "%.02f", totalAmount) + " DKK";

		return totalAmountString;
	}

	/**
	 * Returns two decimals, e.g. "12" gives "12.00"; an unparseable value is printed and yields
	 * "", so the caller shows just " DKK".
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
	public void update() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			onSendClick();
			break;
		}
	}

	/**
	 * Must stay public and keep this name: the offline branch looks it up by reflection so the
	 * no-internet dialog can retry it, and a rename would only log NoSuchMethodException.
	 */
	public void onSendClick(){
		if (CommonUtil.isNetworkConnected(getActivity())) {
			try {
				exportEmailInCSV();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Attachment Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			Method m;
			try {
				m = this.getClass().getMethod("onSendClick");
				CommonUtil.showNoInternetDialog(m, this, getActivity());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes subscription.csv in a folder on external storage; FileWriter without an append flag
	 * truncates, so each send replaces the previous file. The header has nine columns that each
	 * row below fills in order.
	 */
	public void exportEmailInCSV() throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory() + "/"
				+ "Folder");

		boolean var = false;
		// The mkdir result is only printed. If the folder cannot be created, the FileWriter below
		// throws an IOException, which onSendClick logs and reports with a toast.
		if (!folder.exists())
			var = folder.mkdir();

		System.out.println("" + var);

		final String filename = folder.toString() + "/" + "subscription.csv";

		FileWriter fw = new FileWriter(filename);

		fw.append("Location,Area,Comment,ProductName,Quantity,SelectedOptionsNames,CategoryName,Total,OrderId");
		fw.append('\n');

		if (orderReceipt != null) {
			// a subscription is written as a single line with quantity 1 and no options or category
			fw.append(orderReceipt.getOrderHistory().getLocation() + ","
					+ orderReceipt.getOrderHistory().getArea() + ","
					+ orderReceipt.getOrderHistory().getComment() + ","
					+ orderReceipt.getBuySubscriptionData().getSubscription() + ","
					+ "1" + ","
					+ "-" + ","
					+ "-" + ","
					+ orderReceipt.getOrderHistory().getTotalAmount() + ","
					+ orderReceipt.getOrderHistory().getOrderId());
			fw.append('\n');
		} else {
			// One row per ordered product, with the options column taken from the comma-free
			// options text.
			for (int i = 0; i < orderHistory.getOrderedProducts().size(); i++) {
				OrderedProduct product = orderHistory.getOrderedProducts().get(i);
				fw.append(orderHistory.getLocation() + ","
						+ orderHistory.getArea() + ","
						+ orderHistory.getComment() + ","
						+ product.getName() + ","
						+ product.getQuantity() + ","
						+ product.getSelectedOptionsWithoutCommaText() + ","
						+ product.getCategoryName() + ","
						+ getTotalAmountString(product) + ","
						+ product.getOrderId());
				fw.append('\n');
			}
		}
		// Closed before the file is checked and attached so its contents are flushed.
		fw.close();

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		// This second setType replaces the text/plain set above.
		i.setType("vnd.android.cursor.dir/email");
		i.putExtra(Intent.EXTRA_SUBJECT, "Order Detail CSV");
		i.putExtra(Intent.EXTRA_TEXT, "Sent from my Android");

		File file = new File(filename);
		// If the written file cannot be found or read, a toast is shown and no chooser opens.
		if (!file.exists() || !file.canRead()) {
			Toast.makeText(getActivity(), "Attachment Error", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Uri uri = Uri.fromFile(file);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(i, "Send email..."));
	}
}
