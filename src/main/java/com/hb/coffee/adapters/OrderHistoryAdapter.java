/*
 * Binds order history entries to rows showing the order number, the date, an optional area header
 * and a body chosen by which part of the order is present. The parts are checked in this order:
 * ordered products, subscription, automater, car charging, and if none is present the body is
 * hidden. Product prices are computed as quantity times total, and the other kinds use
 * getTotalAmount(). Prices are shown with " DKK" and a trailing ".00" dropped. Header rows come
 * from positionMap, which maps list positions to indexes in coffee.getAreas().
 */
package com.hb.coffee.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.coffee.R;
import com.hb.coffee.model.Area;
import com.hb.coffee.model.OrderCarCharging;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.model.OrderedProduct;
import com.hb.coffee.utils.Log;
import com.hb.lib.coffee.Coffee;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderHistoryAdapter extends BaseAdapter {

	private Coffee coffee;
	private List<OrderHistory> orderHistories;
	/**
	 * Maps a list position to an index in coffee.getAreas(); it is set only by the second
	 * constructor, so the first constructor gives rows without headers.
	 */
	Map<Integer, Integer> positionMap;
	private LayoutInflater mInflater;
	/**
	 * The inflater stays null when context is null, and getView then cannot inflate rows.
	 */
	public OrderHistoryAdapter(Context context, Coffee coffee, List<OrderHistory> orderHistoriesTemp, boolean isForAllArea) {

		this.coffee = coffee;
		this.orderHistories = orderHistoriesTemp;

		if (context != null){
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * Unlike the first constructor, this one calls context.getSystemService directly, so context
	 * must not be null.
	 */
	public OrderHistoryAdapter(Context context, Coffee coffee,	List<OrderHistory> orderHistoriesTemp, Map<Integer, Integer> positionMap, boolean isForAllArea) {

		this.coffee = coffee;
		this.orderHistories = orderHistoriesTemp;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.positionMap = positionMap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Logs each bound position at error level.
		Log.e("Position-Start", position + "");

		final ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.row_order_history, null);

			holder = new ViewHolder();

			holder.txtOrderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
			holder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
			holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
			holder.txtDeliveryTime = (TextView) convertView.findViewById(R.id.txtDeliveryTime);
			holder.txtStartDate = (TextView) convertView.findViewById(R.id.txtStartDate);
			holder.txtEndDate = (TextView) convertView.findViewById(R.id.txtEndDate);
			holder.relHeader = (RelativeLayout)convertView.findViewById(R.id.relHeader);
			holder.relMain = (RelativeLayout) convertView.findViewById(R.id.relMain);
			holder.relSubscription = (RelativeLayout) convertView.findViewById(R.id.relSubscription);
			holder.lnrProducts = (LinearLayout) convertView.findViewById(R.id.lnrProducts);
			convertView.setTag(holder);

		}else{

			holder = (ViewHolder) convertView.getTag();
		}

		OrderHistory orderHistory = (OrderHistory)getItem(position);

		// Example: with positionMap {0=1, 4=0}, row 0 is headed by the name of area 1 and row 4 by
		// the name of area 0.
		if(positionMap!=null && positionMap.containsKey(position)){

			holder.relHeader.setVisibility(View.VISIBLE);
			Area area = coffee.getAreas().get(positionMap.get(position));
			holder.txtHeader.setText(area.getName());
		}else{

			holder.relHeader.setVisibility(View.GONE);
		}

		holder.txtOrderNo.setText("Ordre nr. "+orderHistory.getOrderCode());

		holder.txtDateTime.setText(orderHistory.getOrderDate());

		List<OrderedProduct> orderedProducts = orderHistory.getOrderedProducts();

		// Cleared before any branch, so a recycled row never shows the previous order's lines,
		// even when no branch adds new ones.
		holder.lnrProducts.removeAllViews();

		// A non-null product list takes this branch even when it is empty; the pickup text is then
		// cleared and no lines are added.
		if (orderedProducts != null) {

			holder.relSubscription.setVisibility(View.GONE);
			holder.relMain.setVisibility(View.VISIBLE);

			if(orderHistory.getOrderedProducts()!=null && orderHistory.getOrderedProducts().size() > 0){

				// The pickup time is taken from the first product only.
				holder.txtDeliveryTime.setText("Afhentning: "+orderHistory.getOrderedProducts().get(0).getDeliveryTime2());

				holder.lnrProducts.setVisibility(View.VISIBLE);

				for (int i = 0; i < orderedProducts.size(); i++) {

					View v = mInflater.inflate(R.layout.row_order_history_product, null);
					((TextView) v.findViewById(R.id.txtItem)).setText(orderedProducts.get(i).getQuantity()+" X "+orderedProducts.get(i).getName());

					int mQuantity = 0;
					float mTotal;
					String mTotalValue = null;

					try {

						// Example: quantity "2" and total "12.5" give 25.0, formatted as "25.00
						// DKK", and replace turns it into "25 DKK", while 3 × 1.5 stays "4.50
						// DKK". If either value fails to parse, mTotalValue stays null and the
						// price is left blank.
						mQuantity = Integer.valueOf(orderedProducts.get(i).getQuantity());
						mTotal = Float.valueOf(orderedProducts.get(i).getTotal());

						double total = mQuantity * mTotal;
						mTotalValue = String.format(Locale.US, "%.02f", total)+" DKK";

						if(!TextUtils.isEmpty(mTotalValue) && mTotalValue.contains(".00")){

							// replace removes every ".00" in the string, not only the last one.
							mTotalValue = mTotalValue.replace(".00", "");
						}
					}catch (NumberFormatException e) {
						e.getMessage();
					}
					((TextView) v.findViewById(R.id.txtPrice)).setText(mTotalValue);
					v.findViewById(R.id.txtLine).setVisibility(View.GONE);
					holder.lnrProducts.addView(v);
				}
			}else{

				holder.txtDeliveryTime.setText("");
			}
		}else if (orderHistory.getOrderSubscription() != null) {

			holder.lnrProducts.setVisibility(View.VISIBLE);
			holder.relSubscription.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the main block's space in the layout, while the other branches use
			// GONE.
			holder.relMain.setVisibility(View.INVISIBLE);

			holder.txtStartDate.setText("Starter: "+orderHistory.getOrderSubscription().getStartDate());
			holder.txtEndDate.setText("Udløber: "+orderHistory.getOrderSubscription().getEndDate());

			View v = mInflater.inflate(R.layout.row_order_history_product, null);
			((TextView) v.findViewById(R.id.txtItem)).setText("1 X "+orderHistory.getOrderSubscription().getSubscription());

			// Example: "150.00" loses its last three characters and shows "150 DKK", while
			// "149.50" shows "149.50 DKK".
			if (orderHistory.getTotalAmount().endsWith(".00")) {

				String amount = orderHistory.getTotalAmount().substring(0, orderHistory.getTotalAmount().length()-3);
				((TextView) v.findViewById(R.id.txtPrice)).setText(amount+" DKK");

			}else{

				((TextView) v.findViewById(R.id.txtPrice)).setText(orderHistory.getTotalAmount()+" DKK");
			}
			v.findViewById(R.id.txtLine).setVisibility(View.GONE);
			holder.lnrProducts.addView(v);

		}else if(orderHistory.getOrderAutomater()!=null){

			holder.relSubscription.setVisibility(View.GONE);
			holder.relMain.setVisibility(View.VISIBLE);
			holder.txtDeliveryTime.setText(orderHistory.getOrderAutomater().getTitle());

			holder.lnrProducts.setVisibility(View.VISIBLE);
			View v = mInflater.inflate(R.layout.row_order_history_product, null);
			((TextView) v.findViewById(R.id.txtItem)).setText("1 X "+"Overføresle a");

			if (orderHistory.getTotalAmount().endsWith(".00")) {
				String mBill = orderHistory.getTotalAmount().substring(0, orderHistory.getTotalAmount().length()-3);
				((TextView) v.findViewById(R.id.txtPrice)).setText(mBill+" DKK");
			}else{

				((TextView) v.findViewById(R.id.txtPrice)).setText(orderHistory.getTotalAmount()+" DKK");
			}
			v.findViewById(R.id.txtLine).setVisibility(View.GONE);
			holder.lnrProducts.addView(v);
		}else if(orderHistory.getOrderCarCharging()!=null){

			// Car charging reuses the pickup line for the charging end time and shows the charger
			// name as a single item.
			OrderCarCharging carCharger = orderHistory.getOrderCarCharging();
			holder.relSubscription.setVisibility(View.GONE);
			holder.relMain.setVisibility(View.VISIBLE);

			//show charging end time and charger name
			holder.txtDeliveryTime.setText("Afhentning: "+carCharger.getChargingEndTime());

			holder.lnrProducts.setVisibility(View.VISIBLE);
			View v = mInflater.inflate(R.layout.row_order_history_product, null);
			((TextView) v.findViewById(R.id.txtItem)).setText("1 X "+carCharger.getChargerName());

			if (orderHistory.getTotalAmount().endsWith(".00")) {
				String mBill = orderHistory.getTotalAmount().substring(0, orderHistory.getTotalAmount().length()-3);
				((TextView) v.findViewById(R.id.txtPrice)).setText(mBill+" DKK");
			}else{

				((TextView) v.findViewById(R.id.txtPrice)).setText(orderHistory.getTotalAmount()+" DKK");
			}
			v.findViewById(R.id.txtLine).setVisibility(View.GONE);
			holder.lnrProducts.addView(v);

		}else{

			// With none of the four parts present, only the order number, date and optional header
			// remain, and the product list has already been emptied.
			holder.relSubscription.setVisibility(View.GONE);
			holder.relMain.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Parses s as a float and formats it to two decimals with a dot, so "7.5" gives "7.50";
	 * unparsable input gives an empty string.
	 */
	private String getPriceInDecimalString(String s) {

		String price = "";
		try {

			Float mFloat = Float.parseFloat(s);
			price = String.format(Locale.US, "%.02f", mFloat);
		}catch (Exception e) {

			e.printStackTrace();
		}

		return price;
	}

	@Override
	public int getCount() {
		return orderHistories.size();
	}

	@Override
	public Object getItem(int position) {
		return orderHistories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	private class ViewHolder {

		TextView txtOrderNo, txtDateTime, txtHeader;
		TextView txtDeliveryTime, txtStartDate, txtEndDate;
		RelativeLayout relHeader, relMain, relSubscription;
		LinearLayout lnrProducts;
	}
}
