/*
 * Loads the user's push notifications through ListScreenFragment's worker thread and shows them
 * with NotificationAdapter, in the order the server returns them.
 */
package com.hb.coffee;

import com.hb.coffee.adapters.NotificationAdapter;
import com.hb.coffee.model.PushNotification;
import com.hb.coffee.server.AteaFacilityServer;
import com.hb.lib.coffee.Coffee;

import java.util.List;

/**
 * The user's notifications, newest first.
 */
public class NotificationFragment extends ListScreenFragment<PushNotification> {

	@Override
	protected List<PushNotification> load(Coffee coffee) {
		return AteaFacilityServer.getNotifications(coffee);
	}

	@Override
	protected void setData(Coffee coffee, List<PushNotification> notifications) {
		// Each load installs a new adapter in place of the old one.
		listView.setAdapter(new NotificationAdapter(getActivity(), notifications));
	}
}
