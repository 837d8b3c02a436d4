/*
 * Shows the current area's basket and sends it as an order. The list shows coffee's unique
 * products for the area, while the total sums the per-unit list. The pick-up time comes from the
 * "selectedSlot" argument or stays empty. Tapping the slot text swaps this fragment for
 * TimeSlotFragment. The order button sends the basket on a worker thread and, on success, replaces
 * the whole stack with the receipt, after which the area's cart is emptied.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hb.coffee.adapters.OrderAdapter;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.PickUpTime;
import com.hb.coffee.model.Product;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.coffee.utils.CommonUtil;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The basket of the current area: its products (OrderAdapter), the pick-up time, the payment method,
 * the total and the order button. Opened with or without a "selectedSlot" (index in getPickUpTimes()).
 */
public class OrderFragment extends BaseFragment implements View.OnClickListener {

	private View rootView, loadingLayout;
	private ListView listView;
	private TextView txtTotal;
	private Coffee coffee;
	/** The chosen pick-up time, "" while none is chosen. */
	private String pickUpTime = "";

	/** The pick-up slots of a day: every half hour from 8:00 to 16:00. */
	public static List<PickUpTime> getPickUpTimes() {
		// Minutes from midnight step by 30 from 480 up to and including 960, giving 17 slots.
		// Index 0 is "08:00", 510 becomes "08:30" and 960 gives the last slot, "16:00". Locale.US
		// keeps the digits ASCII.
		List<PickUpTime> times = new ArrayList<PickUpTime>();
		for (int minutes = 8 * 60; minutes <= 16 * 60; minutes += 30) {
			times.add(new PickUpTime(String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)));
		}
		return times;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order, container, false);
		coffee = (Coffee) getActivity().getApplication();
		loadingLayout = rootView.findViewById(R.id.loadingLayout);
		listView = (ListView) rootView.findViewById(R.id.listView);
		txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
		// selectedSlot indexes getPickUpTimes(), so 3 gives "09:30". Without the argument,
		// pickUpTime stays "" and the slot text keeps its layout text.
		if (getArguments() != null && getArguments().containsKey("selectedSlot")) {
			pickUpTime = getPickUpTimes().get(getArguments().getInt("selectedSlot")).getTime();
			((TextView) rootView.findViewById(R.id.txtSlot)).setText("Afhentning: " + pickUpTime);
		}
		rootView.findViewById(R.id.txtSlot).setOnClickListener(this);
		rootView.findViewById(R.id.btnOrder).setOnClickListener(this);
		setUpList();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty name matches none of the screens in HomeActivity.onBackPressed, so Back falls
		// through to its menu and back-stack branches while the basket is shown.
		coffee.setSelectedFragment("");
	}

	public void setUpList() {
		// The last argument tells OrderAdapter whether a pick-up time has been chosen.
		listView.setAdapter(new OrderAdapter(this, coffee.getCurrentAreaUniqOrderList(), false, coffee, !pickUpTime.isEmpty()));
		refreshTotal();
	}

	/** The sum of the units' prices (the cart holds one entry per unit). */
	public void refreshTotal() {
		float total = 0;
		for (Product product : coffee.getCurrentAreaOrderList()) {
			// Prices are strings. Commas are removed before parsing, so "1,250" parses as 1250.0.
			// A product bought twice appears twice in this list and is added twice.
			total += Float.parseFloat(product.getTotalPrice().replace(",", ""));
		}
		// Formatted with two decimals, then any ".00" is removed: 25.0 shows "25" and 25.5 shows
		// "25.50".
		txtTotal.setText("Total: " + String.format(Locale.US, "%.2f", total).replace(".00", "") + " DKK");
	}

	public void showLoadinglayout() {
		loadingLayout.setVisibility(View.VISIBLE);
	}

	public void hideLoadinglayout() {
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtSlot:
			// The slot list takes this basket's place; a slot opens a new basket with it.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// The basket is popped at once, before the slot list is added under the same
			// back-stack name, so the basket does not stay beneath it.
			fm.popBackStackImmediate();
			fm.beginTransaction().addToBackStack(OrderFragment.class.getSimpleName()).add(R.id.container, new TimeSlotFragment()).commit();
			break;
		case R.id.btnOrder:
			placeOrder();
			break;
		}
	}

	private void placeOrder() {
		// The department button gives "Afdeling". Otherwise the other payment method string is
		// sent.
		final String paymentMethod = ((RadioButton) rootView.findViewById(R.id.rbDepartment)).isChecked() ? "Afdeling" : "L\u00f8ntr\u00e6k";
		// The area name and product list are read on the UI thread before the worker starts.
		final String area = coffee.getAreas().get(coffee.getCurrentAreaNumber()).getName();
		final List<Product> products = coffee.getCurrentAreaUniqOrderList();
		showLoadinglayout();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result is treated as failure and shows coffee's message in a dialog. The
				// whole result is dropped if the fragment was detached in the meantime.
				final OrderHistory order = AteaFacilityServer.placeOrder(coffee, area, products, pickUpTime, paymentMethod);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoadinglayout();
							if (order == null) {
								CommonUtil.showDialog("Det er vi kede af :(", coffee.getMessage(), "OK", null, getActivity());
							} else {
								showReceipt(order);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Opens the receipt, then empties the cart once the receipt has listed it. The receipt lists the cart in a
	 * runnable it posts with a 200 ms delay when its view is made, which executePendingTransactions() does here;
	 * this runnable, posted afterwards with the same delay, is due no earlier, and the main looper runs
	 * runnables due at the same time in the order they were posted.
	 */
	private void showReceipt(OrderHistory order) {
		// The activity is kept in home because the replace below removes this fragment, after
		// which getActivity() no longer returns it for the delayed runnable.
		final HomeActivity home = (HomeActivity) getActivity();
		OrderReceiptFragment receipt = new OrderReceiptFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("orderHistory", order);
		receipt.setArguments(bundle);
		FragmentManager fm = home.getSupportFragmentManager();
		// With the stack cleared, Back from the receipt reaches HomeActivity's menu branch and
		// does not return to the basket.
		CommonUtil.clearBackstack(fm);
		fm.beginTransaction().replace(R.id.container, receipt).commit();
		fm.executePendingTransactions();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				coffee.getCurrentAreaOrderList().clear();
				// Only the current area's badge is hidden.
				home.hideMenuCount(coffee.getCurrentAreaNumber());
			}
		}, 200);
	}

	@Override
	public void update() {

	}
}
