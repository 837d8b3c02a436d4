/*
 * Base for side-menu screens that show one ListView filled from the backend. onCreateView builds
 * the list, hides the cart and calls update(). update() runs the subclass's load on a new thread
 * and hands the result to setData on the UI thread. A subclass supplies only those two methods,
 * and listView already exists before either runs.
 */
package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.List;

/**
 * A side-menu screen that is one list, loaded from the backend off the UI thread.
 */
public abstract class ListScreenFragment<T> extends BaseFragment {

	protected ListView listView;

	/** The list's items from the backend; called on a worker thread. */
	protected abstract List<T> load(Coffee coffee);

	/** Shows the items; called on the UI thread. */
	protected abstract void setData(Coffee coffee, List<T> items);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		((HomeActivity) getActivity()).hideCart();
		update();
		return listView;
	}

	@Override
	public void update() {
		// Read while the fragment is attached; the worker and setData use this reference.
		final Coffee coffee = (Coffee) getActivity().getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<T> items = load(coffee);
				// If the fragment was detached while loading, the result is dropped and setData
				// never runs.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setData(coffee, items);
						}
					});
				}
			}
		}).start();
	}
}
