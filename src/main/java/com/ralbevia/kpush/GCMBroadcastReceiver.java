/*
 * Handles incoming GCM pushes and a few system broadcasts. Boot, power-connected and the
 * replacement of this app's own package start a background GCM re-registration; a new ID is saved
 * and posted to the server. For a push, the extras are copied into fields. The receiver then posts
 * either device details or the saved login to the server, shows a notification (with an image
 * loaded through Universal Image Loader when one is named), and may open PopupView or a toast.
 * Finally it passes the intent to GCMIntentService under a wake lock. The stored bl_popup_Flag
 * links successive pushes: opening a popup sets it to t, which keeps popups on while the app is in
 * front.
 */
package com.ralbevia.kpush;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.PopupView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * Implements Commons.AsyncResponse so the server posts it starts can report back to processFinish.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver implements Commons.AsyncResponse {

    private static final String TAG = "GCMBroadCastReceiver";
    private GoogleCloudMessaging gcm;
    /**
     * Whether alerts are on, from the alrim preference; cleared for a push whose id matches the
     * saved talk_id.
     */
    Boolean bl_alrim = false;
	Commons cm = new Commons();
	ImageView image = null;
	Commons.AsyncPost asyncPost = null;
	Commons.AsyncResponse asyncResponse = null;
    /**
     * Push fields start empty and are overwritten only for keys present in the extras; the flag
     * checks below compare against them.
     */
    String talk_id = "";
    String from_name = "";
    String title = "";
    String message = "";
    String message_id = "";
    String message_flag = "";
    String filename = "";

    /**
     * Endpoint and payload for the one server post each push makes; update_device fills them
     * differently from every other flag.
     */
    String mUrl = "";
    String phone = "";
    String usr_id = "";

    String version_code = "";
    String mac_address = "";
    String device_id = "";
    String login_id = "";
    String login_pw = "";
    HashMap<String, String> mData = null;
    /**
     * Stored as t or f; read by the foreground check in onReceive and set to t when a popup is
     * opened.
     */
    String bl_popup_Flag;


	@Override
	public void onReceive(Context context, Intent intent) {

        // Final copy so the anonymous image listeners can still use the context after onReceive's
        // body has finished.
        final Context mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        talk_id = prefs.getString("talk_id", "");
        bl_alrim = prefs.getBoolean("alrim", false);
        Boolean bl_popup = prefs.getBoolean("popup", false);
        usr_id = prefs.getString("usr_id", "");
        device_id = prefs.getString("device_id", "");
        login_id = prefs.getString("login_id", "");
        login_pw = prefs.getString("login_pw", "");
        bl_popup_Flag = prefs.getString("bl_popup_Flag", "");

        Log.d("tttttttt", "test bl_popup_Flag == : " + bl_popup_Flag);

        // Must be set before registerInBackground runs, because its onPostExecute passes this
        // value to the post as its delegate.
        asyncResponse = this;

		Bundle bundle = intent.getExtras();

		// System actions only start re-registration; the extras handling below still runs
		// afterwards for any intent that carries extras.
		if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                registerInBackground(mContext);
            } else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){

                    registerInBackground(mContext);

            }else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) &&
                    intent.getDataString().equals("package:com.ralbevia.kpush")) {

                // Runs only when the replaced package is this app, as checked by the data string
                // above.
                registerInBackground(mContext);
            }
        }


		if(bundle != null)
		{
        	// Only the six known keys are kept; every key and value is logged.
        	for (String key : bundle.keySet()) {

                Object value = bundle.get(key);

                if(key.equals("message_flag")){
                    message_flag = value.toString();
                }else if(key.equals("id")){
                    message_id = value.toString();
                }else if(key.equals("title")){
                    title = value.toString();
                }else if(key.equals("message")){
                    message = value.toString();
                }else if(key.equals("from_name")){
                    from_name = value.toString();
                }else if(key.equals("filename")){
                    filename = value.toString();
                }

                Log.d(TAG, "key : " + key + " | Value : " + value);

            }


            // The result is compared with this app's package name below, so the popup handling can
            // treat the case where the app is in front.
            String fp = cm.getForegroundActivity(mContext,1);

            // For non-talk pushes while the app is in front, a stored t keeps popups on. Otherwise
            // the flag is reset to f and the popup is suppressed. For example, a first common push
            // with the app open gets a notification but no PopupView.
            if(!message_flag.equals("talk")) {
                if (fp.equals(context.getPackageName())) {
                    if(bl_popup_Flag.equals("t")){
                        bl_popup = true;
                    }else{
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit();
                        editor.putString("bl_popup_Flag", "f");
                        editor.commit();
                        bl_popup = false;
                    }
                }
            }

            Log.d("tttttttt", "test bl_popup222 == : " + bl_popup);


            // A push whose id equals the saved talk_id gets no notification, popup or toast; trim
            // ignores surrounding spaces.
            if (talk_id.trim().equals(message_id.trim())) {
                bl_alrim = false;
            }

            // Shown whatever the alrim setting, with the same string resource as title and body
            // and the app name as sender.
            if (message_flag.equals("duplication_device")) {
                String from_name = mContext.getString(R.string.app_name);
                String dupTitle = mContext.getString(R.string.duplication_device);
                String dupMessage = mContext.getString(R.string.duplication_device);
                cm.notification(mContext, message_id, message_flag, dupTitle, dupMessage, from_name, null);
            }


            // update_device posts current device details to update_device_info; every other flag,
            // including talk and common, posts the saved login again.
            if (message_flag.equals("update_device")) {
                mUrl = mContext.getString(R.string.base_url) + "update_device_info";

                version_code = Integer.toString(Commons.getVersionCode(mContext));
                WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();

                mac_address = info.getMacAddress();
                TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                phone = telManager.getLine1Number();

                if (phone == null) {
                    phone = "";
                }

                // Replaces a leading +82 with 0: +821012345678 splits into +82 and 1012345678 and
                // becomes 01012345678. Other prefixes are left as they are.
                if(!phone.equals("")){
                    String temp = phone.substring(0, 3);
                    String temp2 = phone.substring(3);
                    if(temp.equals("+82")){
                        phone = "0"+temp2;
                    }
                }


                mData = new HashMap<String, String>();
                mData.put("usr_id", usr_id);
                mData.put("device_type", "android");
                mData.put("phone", phone);
                mData.put("version", version_code);
                mData.put("mac_address", mac_address);
                // device_id is added only when one has been saved, so the server never gets an
                // empty value for it.
                if (!device_id.equals("")) {
                    mData.put("device_id", device_id);
                }
            } else {

                // A fixed stored password value selects the SSO decode endpoint instead of the
                // plain login.
                if(login_pw.equals("neod@ys_sso")) {
                    mUrl = mContext.getString(R.string.base_url) + "sso_login/decode";
                }else{
                    mUrl = mContext.getString(R.string.base_url) + "login";
                }

                mData = new HashMap<String, String>();
                mData.put("usr_id", login_id);
                mData.put("usr_pw", login_pw);
                // mac_address here is the field value, which stays empty unless an update_device
                // push filled it earlier on this instance.
                mData.put("mac_address", mac_address);
            }

            // Posted only when Commons reports a connection. The reply goes to processFinish,
            // which only logs it, so the rest of the push handling is the same whether or not the
            // post succeeds.
            if (cm.GetConnectStatus(mContext)) {
                asyncPost = cm.new AsyncPost(mData, mContext);
                asyncPost.delegate = asyncResponse;
                asyncPost.execute(mUrl);

            }


            Log.e(TAG, "bl_alrim -- > " + bl_alrim);
			
			// Everything below (notification, popup and toast) depends on alerts being on and the
			// push not matching talk_id.
			if(bl_alrim){
				// An off-screen ImageView serves only as the image loader's target; the bitmap
				// reaches the notification through the listener.
				image = new ImageView(context);
                // Every outcome still posts a notification, with the bitmap only on success. Talk
                // pushes use the message as the title as well, and flags other than common and
                // talk post nothing.
                ImageLoadingListener imageloadingListener = new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if(message_flag.equals("common")) {
                            cm.notification(mContext, message_id, message_flag, title, message, from_name, null);
                        }else if(message_flag.equals("talk")){
                            cm.notification(mContext, message_id, message_flag, message, message, from_name, null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if(message_flag.equals("common")) {
                            cm.notification(mContext, message_id, message_flag, title, message, from_name, loadedImage);
                        }else if(message_flag.equals("talk")){
                            cm.notification(mContext, message_id, message_flag, message, message, from_name, loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if(message_flag.equals("common")) {
                            cm.notification(mContext, message_id, message_flag, title, message, from_name, null);
                        }else if(message_flag.equals("talk")){
                            cm.notification(mContext, message_id, message_flag, message, message, from_name, null);
                        }
                    }
                };

                // no-image marks a push with no picture. Common images come from file_url and talk
                // images from profile_url.
                if (!filename.equals("no-image")) {

                    String image_url = "";

                    if (message_flag.equals("common")) {
                        image_url = mContext.getString(R.string.file_url) + filename;
                    } else if (message_flag.equals("talk")) {
                        image_url = mContext.getString(R.string.profile_url) + filename;
                    }

                    ImageLoader imageLoader = ImageLoader.getInstance();

                    DisplayImageOptions options = cm.AIUConfig(context);
                    ImageAware imageAware = new ImageViewAware(image, false);

                    // Both caches are cleared for this URL first, so a picture stored under the
                    // same filename is fetched again rather than served from cache.
                    MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
                    imageLoader.displayImage(image_url, imageAware, options, imageloadingListener);
                } else {
                    if (message_flag.equals("common")) {
                        cm.notification(context, message_id, message_flag, title, message, from_name, null);
                    } else if (message_flag.equals("talk")) {
                        cm.notification(context, message_id, message_flag, message, message, from_name, null);
                    }
                }

                Log.e(TAG, "message_flag1 -- > " + message_flag);
                Log.e(TAG, "bl_popup -- > " + bl_popup);

				// Setting t here lets the next push keep its popup even while the app is in front,
				// because the foreground check above reads it.
				if(bl_popup){

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .edit();
                    editor.putString("bl_popup_Flag", "t");
                    editor.commit();


                    if(message_flag.equals("common")) {

                        // NEW_TASK is needed to start an activity from a receiver's context. With
                        // CLEAR_TASK, any existing task for PopupView is cleared first, so only
                        // the latest push is shown.
                        Intent pushpopintent = new Intent(context, PopupView.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        pushpopintent.putExtra("from", from_name);
                        pushpopintent.putExtra("title", title);
                        pushpopintent.putExtra("message_flag", message_flag);
                        pushpopintent.putExtra("message", message);
                        context.startActivity(pushpopintent);
                    }else if(message_flag.trim().equals("talk")){

                        // Reassigned so this second load targets its own view rather than the one
                        // used for the notification image.
                        image = new ImageView(context);
                        ImageLoadingListener imageloadingListener2 = new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                cm.customToast(mContext, from_name, message, null);

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The bitmap goes through Commons.setRoundCorner with 200 before
                                // it is shown.
                                Bitmap bitmap = Commons.setRoundCorner(loadedImage, 200);
                                cm.customToast(mContext, from_name, message, bitmap);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                cm.customToast(mContext, from_name, message, null);
                            }
                        };

                        if(filename.equals("no-image")){
                            cm.customToast(mContext, from_name, message, null);
                        }else{
                            String image_url = mContext.getString(R.string.profile_url) + filename;


                            ImageLoader imageLoader = ImageLoader.getInstance();

                            DisplayImageOptions options = cm.AIUConfig(mContext);
                            ImageAware imageAware = new ImageViewAware(image, false);

                            MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
                            imageLoader.displayImage(image_url, imageAware, options, imageloadingListener2);
                        }
                    }

				}

            }
			
			// Only pushes that carry a message_flag are forwarded. startWakefulService holds a
			// wake lock while GCMIntentService starts, and RESULT_OK is returned to the broadcast
			// sender.
			if(!message_flag.equals("")) {
                ComponentName comp = new ComponentName(mContext.getPackageName(), GCMIntentService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(mContext, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_OK);
            }
        }


    }


    /**
     * gcm.register blocks on the network, so it runs in doInBackground. An IOException is only
     * printed and leaves the result empty.
     */
    private void registerInBackground(final Context mContext) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String device_id = "";
                try {
                    // Created once and reused for later registrations by this receiver.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }

                    device_id = gcm.register(Commons.SENDER_ID);
                    Log.e(TAG, "Device registered, registration ID= " + device_id);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                return device_id;
            }


            @Override
            protected void onPostExecute(String msg) {
                // device_id here is the receiver's field, the ID read from preferences in
                // onReceive, not the local in doInBackground.
                Log.e(TAG, "device_id -- > " + device_id);

                // Acts only on a new, non-empty ID. If the saved ID is abc and abc is returned,
                // nothing happens. If xyz is returned, it is stored and posted to
                // update_device_info.
                if (!msg.equals("") && !device_id.equals(msg)) {
                    // 새 등록 ID 를 Splash 처럼 저장 (다음 시작에 다시 보내는 값)
                    SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    sEdit.putString("device_id", msg);
                    sEdit.commit();

                    String mUrl = mContext.getString(R.string.base_url) + "update_device_info";

                    String version_code = Integer.toString(Commons.getVersionCode(mContext));

                    WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    String mac_address = info.getMacAddress();
                    TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String phone = telManager.getLine1Number();


                    if (phone == null) {
                        phone = "";
                    }

                    if(!phone.equals("")){
                        String temp = phone.substring(0, 3);
                        String temp2 = phone.substring(3);
                        if(temp.equals("+82")){
                            phone = "0"+temp2;
                        }
                    }


                    HashMap<String, String> mData = new HashMap<String, String>();
                    // usr_id comes from the field read in onReceive before registration started.
                    mData.put("usr_id", usr_id);
                    mData.put("device_type", "android");
                    mData.put("phone", phone);
                    mData.put("version", version_code);
                    mData.put("mac_address", mac_address);
                    mData.put("device_id", msg);

                    Log.e(TAG, "mData -- > " + mData);


                    if (cm.GetConnectStatus(mContext)) {
                        asyncPost = cm.new AsyncPost(mData, mContext);
                        // The outer receiver's asyncResponse, set in onReceive, receives the
                        // reply.
                        asyncPost.delegate = GCMBroadcastReceiver.this.asyncResponse;
                        asyncPost.execute(mUrl);
                    }

                }

            }

        }.execute(null, null, null);

    }


    /**
     * Receives each server reply from AsyncPost and only logs it; nothing is parsed or stored.
     */
    @Override
    public void processFinish(String output) {
        Log.d(TAG, "GCMBroadcastReceive out put -- > " + output);

    }


	
}
