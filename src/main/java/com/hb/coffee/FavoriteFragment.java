/*
 * Shows the user's favourite products in a list view built in code. Each creation of the view and
 * each update starts a background fetch from the server. The products are saved to the local
 * database with an order count of one, then handed to the adapter on the UI thread.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.coffee.adapters.FavoriteAdapter;
import com.hb.coffee.model.Product;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite products, each with an add-to-basket button.
 */
public class FavoriteFragment extends BaseFragment {

	private FavoriteAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		// Starts with an empty list; rows appear once the fetch finishes.
		adapter = new FavoriteAdapter(this, new ArrayList<Product>(), true, (Coffee) getActivity().getApplication());
		listView.setAdapter(adapter);
		getDataFromServer();
		return listView;
	}

	@Override
	public void update() {
		getDataFromServer();
	}

	/** Refetches the favourites, stores them in the DB (the adapter reads them there) and shows them. */
	public void getDataFromServer() {
		// Taken on the calling thread and kept for the worker thread; the fragment must be
		// attached, since the application is read from it at once.
		final FragmentActivity activity = getActivity();
		final Coffee coffee = (Coffee) activity.getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Product> products = AteaFacilityServer.getFavorites(coffee);
				for (Product product : products) {
					// The adapter puts one unit in the basket (it freezes 1) and keeps this count.
					product.setOrderCount(1);
					coffee.getMySQLiteHelper(activity).updateProductFromFavorite(product);
				}
				// The adapter is changed only on the UI thread, as Android requires for views,
				// hence the hop back.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setData(products);
					}
				});
			}
		}).start();
	}
}
