/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which cannot
 * be had: written from this app's calls (Splash, GCMBroadcastReceiver, GCMIntentService). It is a
 * plain stand-in for the push service, not a rebuild: register makes a registration id once and keeps
 * it in its own SharedPreferences file; pushes reach the app as GCM delivers them, a
 * com.google.android.c2dm.intent.RECEIVE broadcast to GCMBroadcastReceiver.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class GoogleCloudMessaging {

	private static final String TAG = "GoogleCloudMessaging";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "gcm_stand_in";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	/** Returns this device's registration id for the senders, made on the first call and kept. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String key = "registration_id:" + TextUtils.join(",", senderIds);
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			// Made locally from a random UUID with no server reached, unlike GCM's register, which
			// asks Google's servers and throws IOException when it cannot reach them.
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
		}
		Log.d(TAG, "register " + key + " -> " + id);
		return id;
	}

	/** Type of a received push: its message_type extra, "gcm" for a plain message, null for other intents. */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
