/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which cannot
 * be had: written from this app's use (Splash compares with SUCCESS). Only the constant.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
