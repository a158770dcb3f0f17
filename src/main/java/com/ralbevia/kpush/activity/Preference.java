/*
 * Shows the settings screen from R.xml.preferences. It displays the app version and the login id,
 * and opens the alert, do-not-disturb, reject and profile screens. Logout posts the stored usr_id
 * key through Commons.AsyncPost with this activity as delegate. processFinish then clears the
 * session values in the default shared preferences and returns to Login.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons.AsyncPost;
import com.ralbevia.kpush.activity.Commons.AsyncResponse;
import com.ralbevia.kpush.activity.Commons.TransparentProgressDialog;

import java.util.HashMap;

@SuppressLint("ShowToast")
public class Preference extends SherlockPreferenceActivity implements AsyncResponse {
	private static String TAG = "Preference";
	Activity activity = this;
	SherlockPreferenceActivity context = this;
	Context mContext = this;
	Commons cm = new Commons();
	AsyncPost asyncPost = null;
	TransparentProgressDialog dialog = null;
	AsyncResponse asyncResponse = this;
	
	private HashMap<String,String> mData = null;
	
	String usr_id = "";
	String login_id = "";
	String device_id = "";
	String dept_code = "";
	String version = "";
	String async_flag = "";
	Boolean is_alrim = false;
	Boolean is_popup = false;
	Boolean is_login = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate");
		
	    getSupportActionBar().setDisplayShowHomeEnabled(false); //backbar 모양 바꾸기
	    setTitle(getString(R.string.setting));
		addPreferencesFromResource(R.xml.preferences);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// usr_id holds the server key that Login saved and login_id holds the typed id. Logout
		// sends the key, while the profile screen receives the typed id.
		usr_id = prefs.getString("usr_id", "");
		login_id = prefs.getString("login_id", "");
		
		// Shown as the version name followed by the version code in parentheses.
		version = Commons.getVersionName(mContext) + " ("+Commons.getVersionCode(mContext)+")" ;
		findPreference("app_version").setSummary(version);
		findPreference("usr_id").setSummary(login_id);
		
		findPreference("alrim_setting").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference preference) {
				Intent intent = new Intent(getApplicationContext(), AlrimPreference.class);
				// CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack instead of
				// stacking a duplicate.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);    
			    startActivity(intent);
			    overridePendingTransition(0, 0);
				// Returning false leaves the click unconsumed, so the default preference handling
				// still runs.
				return false;
			}
		});
		findPreference("donotdisturb").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference preference) {
				Intent intent = new Intent(getApplicationContext(), DoNotDisturb.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);    
			    startActivity(intent);
			    overridePendingTransition(0, 0);
				return false;
			}
		});
		
		findPreference("reject").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference preference) {
				Intent intent = new Intent(getApplicationContext(), AlrimReject.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);    
			    startActivity(intent);
			    overridePendingTransition(0, 0);
				return false;
			}
		});
		
		findPreference("profile").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference preference) {
				Intent intent = new Intent(getApplicationContext(), Profile.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				intent.putExtra("usr_id", login_id);
			    startActivity(intent);
			    overridePendingTransition(0, 0);
				return false;
			}
		});
		findPreference("logout").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference preference) {
				String url = getString(R.string.base_url) + "preference_options/logout";
			    // Any dialog still showing from an earlier tap is dismissed before the field is
			    // replaced, so repeated taps don't leave one stranded on screen.
			    if(dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
				dialog.show();
					
				mData = new HashMap<String, String>();
				mData.put("usr_id",usr_id);
						
				asyncPost = cm.new AsyncPost(mData, getApplicationContext());
				// Set before execute so the response reaches processFinish.
				asyncPost.delegate = asyncResponse;
				asyncPost.execute(url);
				return false;
			}
		});
		
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void processFinish(String output) {
		// The output is never examined, so the local logout below runs whatever the server
		// returned.
		dialog.dismiss();
		SharedPreferences in_pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = in_pref.edit();
		editor.putBoolean("alrim",false);
		editor.putBoolean("popup", false);
		// Turning off auto_login and blanking usr_id mean the next launch has no saved session key
		// to log in with.
		editor.putBoolean("auto_login", false);
		editor.putString("usr_id", "");
		editor.putString("device_id", "");
		editor.commit();
		
		// After logging out, the user lands back on the sign-in screen and this settings screen is
		// closed.
		Intent intent = new Intent(getApplicationContext(), Login.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "Preferences :: on Destroy");
		super.onDestroy();
	}
	
}
