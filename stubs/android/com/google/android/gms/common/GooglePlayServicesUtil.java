/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), which
 * cannot be had: written from this app's call (Splash.checkPlayServices). The push stand-in
 * (com.google.android.gms.gcm.GoogleCloudMessaging) is always there, so it reports SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, whatever the context, unlike Play services, which returns an error code
		// such as SERVICE_MISSING on a device without them.
		return ConnectionResult.SUCCESS;
	}
}
