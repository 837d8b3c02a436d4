// Stand-in for Splunk Mint (com.splunk:mint-android-sdk), which no registry serves. Nothing is
// sent: events are only kept in memory.
package com.splunk.mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mint {

	/** Every event logged so far, in order. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void logEvent(String eventName) {
		events.add(eventName);
	}
}
