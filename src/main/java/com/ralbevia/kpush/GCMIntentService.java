/*
 * Handles each incoming push on the IntentService worker thread. It reads the stored user and
 * device ids, picks message_flag, id and badge_count out of the extras, then branches on the flag.
 * "update_device" posts the user id, device id and phone number to update_device_info; any other
 * flag sets the launcher badge and stores its count, and "common" also reports receipt to
 * update_receive_gcm. A "talk" or "common" flag then sends a local "custom-event" broadcast, and
 * the wakeful intent is completed last.
 */
package com.ralbevia.kpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.fragment.TalkFragment;

import java.util.HashMap;

@SuppressLint("NewApi")
public class GCMIntentService extends IntentService implements Commons.AsyncResponse {

	private static final String TAG = "GCM";
	/**
	 * Instance fields shared by every intent this service handles; usr_id and device_id are
	 * reloaded from preferences on each call.
	 */
	String message_flag = "", message_id = "", usr_id = "", async_type = "", device_id = "", phone = "", badge_count = "";
	Activity mActivity;
	Commons.AsyncResponse asyncResponse = this;
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	HashMap<String, String> mData = null;
	TalkFragment tm = new TalkFragment();

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		usr_id = prefs.getString("usr_id", "");
		device_id = prefs.getString("device_id", "");

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		gcm.getMessageType(intent);

		// Only message_flag, id and badge_count are kept, fresh for each push. Every other extra is just logged.
		message_flag = "";
		message_id = "";
		badge_count = "";
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (key.equals("message_flag")) {
				message_flag = value.toString();
			} else if (key.equals("id")) {
				this.message_id = value.toString();
			} else if (key.equals("badge_count")) {
				this.badge_count = value.toString();
			}
			Log.d(TAG, "key --> " + key + " value : " + value.toString());
		}
		// Every post made below reports back to processFinish on this service.
		asyncResponse = this;
		if (message_flag.trim().equals("update_device")) {
			String mUrl = getString(R.string.base_url) + "update_device_info";

			Integer.toString(Commons.getVersionCode(getApplicationContext()));
			TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			String phone = telManager.getLine1Number();
			if (phone == null) {
				phone = "";
			}
			// convert the +82 country prefix to the local 0 prefix
			if (!phone.equals("")) {
				String temp = phone.substring(0, 3);
				String temp2 = phone.substring(3);
				// For example "+821012345678" splits into "+82" and "1012345678" and becomes
				// "01012345678"; a number with another prefix is sent unchanged.
				if (temp.equals("+82")) {
					phone = "0" + temp2;
				}
			}

			async_type = "registration";

			mData = new HashMap<String, String>();
			mData.put("usr_id", usr_id);

			// device_type and device_id are only sent once a device id has been stored; usr_id and
			// phone are always sent.
			if (!device_id.equals("")) {
				mData.put("device_type", "android");
				mData.put("device_id", device_id);
			}
			mData.put("phone", phone);

			Log.d(TAG, "GCMIntentService :: URL --->" + mUrl);
			// The delegate is assigned before execute starts the post.
			asyncPost = cm.new AsyncPost(mData, getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(mUrl);

		} else {
			// A pushed count such as "5" is broadcast as 5 and stored as "5". With no count, the
			// badge is reset to 0 and "0" is stored. A non-numeric count makes Integer.parseInt
			// throw before anything is sent.
			if (!this.badge_count.equals("")) {
				Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent2.putExtra("badge_count", Integer.parseInt(this.badge_count));
				intent2.putExtra("badge_count_package_name", Commons.getPackageName(getApplicationContext()));
				intent2.putExtra("badge_count_class_name", Commons.getLauncherClassName(getApplicationContext()));
				sendBroadcast(intent2);

				// commit writes synchronously, which is acceptable on this worker thread.
				SharedPreferences.Editor sEdit = prefs.edit();
				sEdit.putString("badge_count", this.badge_count);
				sEdit.commit();
			} else {
				Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent2.putExtra("badge_count", 0);
				intent2.putExtra("badge_count_package_name", Commons.getPackageName(getApplicationContext()));
				intent2.putExtra("badge_count_class_name", Commons.getLauncherClassName(getApplicationContext()));
				sendBroadcast(intent2);

				SharedPreferences.Editor sEdit = prefs.edit();
				sEdit.putString("badge_count", "0");
				sEdit.commit();

			}
			// This is reached only in the non-"update_device" branch, so the receipt report never
			// goes out together with a device update.
			if (message_flag.trim().equals("common")) {
				String mUrl = getString(R.string.base_url) + "update_receive_gcm";
				async_type = "receive";
				mData = new HashMap<String, String>();
				mData.put("usr_id", usr_id);
				mData.put("id", message_id);
				mData.put("message_flag", message_flag);

				Log.e(TAG, "mData --- > " + mData);
				// Only failures while building or starting the post are caught and logged here.
				try {
					Log.d(TAG, "GCMIntentService :: URL --->" + mUrl);
					asyncPost = cm.new AsyncPost(mData, getApplicationContext());
					asyncPost.delegate = asyncResponse;
					asyncPost.execute(mUrl);
				} catch (Exception e) {
					Log.e(TAG, "Exception : " + e);
				}

			}
		}

		// This runs after either branch. An "update_device" push matches neither flag and sends no
		// local broadcast.
		if (message_flag.equals("talk") || message_flag.equals("common")) {
			Log.d(TAG, "talk message");
			Intent intent2 = new Intent("custom-event");
			// add data
			intent2.putExtra("message", "This is my message!");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
		}

		// Sits after both branches so that a handled push reaches it.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "GCMIntentService :: Output --->" + output);
	}

}
