/*
 * Loads the order history through ListScreenFragment and reorders it for OrderHistoryAdapter.
 * Orders are grouped by area in coffee's area order, and orders matching no area follow in server
 * order. positionMap tells the adapter at which list positions an area group starts. A tap opens
 * OrderDetailFragment on the back stack for the order at that position.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.hb.coffee.adapters.OrderHistoryAdapter;
import com.hb.coffee.model.Area;
import com.hb.coffee.model.OrderHistory;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's past orders of every kind: café orders grouped under their area's header, then the others.
 * A row opens the order's detail.
 */
public class OrderHistoryFragment extends ListScreenFragment<OrderHistory> implements AdapterView.OnItemClickListener {

	/**
	 * The rows in display order. The adapter gets this same list, so onItemClick's position
	 * indexes it directly.
	 */
	private final List<OrderHistory> orderHistories = new ArrayList<OrderHistory>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	protected List<OrderHistory> load(Coffee coffee) {
		return AteaFacilityServer.getOrderHistory(coffee);
	}

	@Override
	protected void setData(Coffee coffee, List<OrderHistory> orders) {
		orderHistories.clear();
		Map<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
		List<Area> areas = coffee.getAreas();
		for (int i = 0; i < areas.size(); i++) {
			for (OrderHistory order : orders) {
				if (areas.get(i).getName().equals(order.getArea())) {
					// The first order of area i records its row position as the start of group i.
					// For example, with areas [A0, A1] and orders [X in A1, Y in A0, Z in A1], the
					// rows are Y, X, Z and the map is {0→0, 1→1}.
					if (!positionMap.containsValue(i)) {
						positionMap.put(orderHistories.size(), i);
					}
					orderHistories.add(order);
				}
			}
		}
		for (OrderHistory order : orders) {
			// Orders whose area matches none of coffee's areas are appended. contains relies on
			// OrderHistory's equals.
			if (!orderHistories.contains(order)) {
				orderHistories.add(order);
			}
		}
		listView.setAdapter(new OrderHistoryAdapter(getActivity(), coffee, orderHistories, positionMap, true));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrderDetailFragment fragment = new OrderDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("OrderHistory", orderHistories.get(position));
		fragment.setArguments(bundle);
		// Added on top instead of replacing, so popping the back stack shows this list again.
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment)
				.addToBackStack("OrderHistoryFragment").commit();
	}
}
