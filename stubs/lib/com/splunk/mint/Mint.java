// Stand-in for Splunk Mint (com.splunk:mint-android-sdk), which no registry serves. Nothing is
// sent or kept.
package com.splunk.mint;

public class Mint {

	/**
	 * Empty here: the event is dropped, whereas Splunk Mint records it for upload.
	 */
	public static void logEvent(String eventName) {
	}
}
