/*
 * Shows the pickup times from OrderFragment.getPickUpTimes() in a list; tapping one removes the
 * top back-stack entry and adds a new OrderFragment whose arguments carry the tapped index under
 * selectedSlot.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hb.coffee.adapters.TimeSlotAdapter;
import com.hb.coffee.model.PickUpTime;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.List;

public class TimeSlotFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private List<PickUpTime> pickUpTimes;
	private View rootView;
	private ListView listView;
	private Coffee coffee;
	private TimeSlotAdapter adapter;
	private int selectedPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.fragment_time_slot, container, false);
			coffee = (Coffee) getActivity().getApplication();
			// Uses the list returned by OrderFragment's static accessor, so list positions follow
			// its order.
			pickUpTimes = OrderFragment.getPickUpTimes();
			adapter = new TimeSlotAdapter(getActivity(), pickUpTimes);
			listView = (ListView) rootView.findViewById(R.id.listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public void update() {

	}

	@Override
	public void onResume() {
		super.onResume();
		coffee.setSelectedFragment("");
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		OrderFragment orderFragment = new OrderFragment();
		Bundle bundle = new Bundle();
		// The slot is passed as the list position, 0 for the first row, not as a time value.
		bundle.putInt("selectedSlot", position);
		orderFragment.setArguments(bundle);
		// popBackStackImmediate runs synchronously, so the top entry is gone before the new
		// OrderFragment is added to the container and recorded on the back stack under this
		// class's name.
		fm.popBackStackImmediate();
		fm.beginTransaction()
				.addToBackStack(TimeSlotFragment.class.getSimpleName()).add(R.id.container, orderFragment)
				.commit();
	}
}
