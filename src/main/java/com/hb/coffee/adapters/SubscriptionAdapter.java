/*
 * Binds a list of Subscription objects to rows inflated from row_subscription and sends taps on to
 * other screens. getView fills each row and sets two listeners, and both of them call open. open
 * packs the tapped subscription into a Bundle and swaps the chosen fragment into the hosting
 * activity's container. Counts and items are read from the list the adapter was given, so changes
 * to that list show after the view is refreshed.
 */
package com.hb.coffee.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hb.coffee.PaymentFragment;
import com.hb.coffee.R;
import com.hb.coffee.SubscriptionDetailFragment;
import com.hb.coffee.SubscriptionFragment;
import com.hb.coffee.model.Subscription;
import com.hb.lib.coffee.Coffee;

import java.util.List;

/**
 * One row per subscription: its name and the user's status. The row opens the subscription's
 * details; "Tilmeld" (shown unless the status is "Aktiv") opens the payment screen.
 */
public class SubscriptionAdapter extends BaseAdapter {

	/**
	 * Used only in open, to reach the hosting activity's fragment manager.
	 */
	private SubscriptionFragment fragment;
	private List<Subscription> subscriptions;

	public SubscriptionAdapter(SubscriptionFragment fragment, List<Subscription> subscriptions, Coffee coffee) {
		this.fragment = fragment;
		this.subscriptions = subscriptions;
	}

	@Override
	public int getCount() {
		return subscriptions.size();
	}

	@Override
	public Object getItem(int position) {
		return subscriptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps whatever it showed before, so every text, visibility and listener
		// below is set again on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription, parent, false);
		}
		final Subscription subscription = subscriptions.get(position);
		((TextView) convertView.findViewById(R.id.txtName)).setText(subscription.getName());
		((TextView) convertView.findViewById(R.id.txtStatus)).setText(subscription.getUserSubscribedStatus());
		View btnSubscribe = convertView.findViewById(R.id.btnSubscribe);
		// Calling equals on the constant also handles a null status: it counts as not active, and
		// the button is shown.
		btnSubscribe.setVisibility("Aktiv".equals(subscription.getUserSubscribedStatus()) ? View.GONE : View.VISIBLE);
		// Both listeners capture this bind's final subscription, so a tap on a recycled row always
		// acts on the item it currently shows.
		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new PaymentFragment(), subscription);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new SubscriptionDetailFragment(), subscription);
			}
		});
		return convertView;
	}

	/** Opens the screen in place of the list with the "subscription" argument; Back returns to the list. */
	private void open(Fragment screen, Subscription subscription) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("subscription", subscription);
		screen.setArguments(bundle);
		// commitAllowingStateLoss still commits after the activity has saved its state, where
		// commit would throw; the change can then be lost if the activity is later restored.
		fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, screen)
				.addToBackStack(null).commitAllowingStateLoss();
	}
}
