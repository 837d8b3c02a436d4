package com.hb.coffee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hb.coffee.adapters.NotificationAdapter;
import com.hb.coffee.model.PushNotification;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.BaseFragment;
import com.hb.lib.coffee.Coffee;

import java.util.List;

/**
 * The user's notifications, newest first.
 */
public class NotificationFragment extends BaseFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		((HomeActivity) getActivity()).hideCart();
		update();
		return listView;
	}

	@Override
	public void update() {
		final Coffee coffee = (Coffee) getActivity().getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<PushNotification> notifications = AteaFacilityServer.getNotifications(coffee);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setAdapter(new NotificationAdapter(getActivity(), notifications));
						}
					});
				}
			}
		}).start();
	}
}
