// Stand-in for Google Play Services (com.google.android.gms:play-services-base), which no registry
// serves. Only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
