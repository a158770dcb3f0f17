/*
 * Shows the alert settings screen and reports the user's choice to the server when the user
 * leaves. Back does not close the screen at once: it reads the "alrim" preference, posts "Y" or
 * "N" with usr_id to preference_options/receive_flag and shows a progress dialog. The screen
 * closes only when processFinish is called back. Turning alerts off also stores "popup" as false.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.ralbevia.kpush.R;

import java.util.HashMap;

@SuppressLint("ShowToast")
public class AlrimPreference extends SherlockPreferenceActivity implements Commons.AsyncResponse {
	private static String TAG = "Preference";
	Activity activity = this;
	SherlockPreferenceActivity context = this;
	Context mContext = this;

	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	Commons.AsyncResponse asyncResponse = this;
	private HashMap<String, String> mData = null;

	String usr_id = "";
	String async_flag = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate");
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setTitle(getString(R.string.pref_alrim));
		addPreferencesFromResource(R.xml.alrim_preferences);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		usr_id = PreferenceManager.getDefaultSharedPreferences(this).getString("usr_id", "");
	}
	
	/**
	 * Last value read from the "alrim" preference; it defaults to false when the preference is
	 * unset.
	 */
	Boolean is_alrim = false;
	@Override
	public void onBackPressed(){
		is_alrim = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alrim", false);
		String alrim_flag = "Y";
		if(is_alrim == false){
			alrim_flag = "N";
			
			// popup process
			SharedPreferences in_pref = PreferenceManager.getDefaultSharedPreferences(mContext);	
			SharedPreferences.Editor editor = in_pref.edit(); 
			editor.putBoolean("popup", false);
			// commit writes synchronously, so the popup setting is saved before the request is
			// sent.
			editor.commit(); 
		}
		
		async_flag = "receive_flag";
		String url = getString(R.string.base_url) + "preference_options/receive_flag";

		//progress Dialog
		if(dialog != null ) {
			if(dialog.isShowing()) dialog.dismiss();
		}
		dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
		dialog.show();
		mData = new HashMap<String, String>();	
		mData.put("usr_id", usr_id);
		mData.put("flag", alrim_flag);
		asyncPost = cm.new AsyncPost(mData,getApplicationContext());
		//this to set delegate/listener back to this class
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(url);
	}

	/**
	 * The reply content is ignored: any callback dismisses the progress dialog and closes the
	 * screen.
	 */
	@Override
	public void processFinish(String output) {	
		dialog.dismiss();
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Preferences :: on Destroy");
		super.onDestroy();
	}


}
