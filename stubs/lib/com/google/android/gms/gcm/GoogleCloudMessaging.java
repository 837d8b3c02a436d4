// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no registry
// serves. register() answers a fixed id at once and sends nothing over the network.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;

public class GoogleCloudMessaging {

	/** The registration id every register() call returns: non-empty and URL-safe. */
	private static final String REGISTRATION_ID = "stub-gcm-registration-id-0001";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Unlike the library, this never blocks on the network or throws IOException.
	 */
	public String register(String... senderIds) throws IOException {
		return REGISTRATION_ID;
	}
}
