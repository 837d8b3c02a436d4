/*
 * Shows the locations held by the local SQLite helper in a list backed by LocationAdapter. The
 * adapter is given this fragment, so it can set shouldRefresh. The cart is hidden while the screen
 * is open, and update() does nothing because the list is read once, when the view is made.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.coffee.adapters.LocationAdapter;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

/**
 * The user's locations with their areas; picking one makes it the current location (LocationAdapter).
 */
public class LocationFragment extends BaseFragment {

	/** Set by LocationAdapter when the location changed. */
	public boolean shouldRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Coffee coffee = (Coffee) getActivity().getApplication();
		((HomeActivity) getActivity()).hideCart();
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new LocationAdapter(this, coffee, coffee.getMySQLiteHelper(getActivity()).fetchAllLocations()));
		return listView;
	}

	@Override
	public void update() {
	}
}
