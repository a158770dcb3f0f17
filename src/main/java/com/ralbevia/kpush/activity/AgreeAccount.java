/*
 * Screen where a user accepts an agreement and chooses whether their profile info is open before
 * login finishes. The confirm button stays gray and disabled until the agreement box is checked
 * and one of the two radios is selected. Several listeners re-apply that rule as the box, the row
 * or a radio changes. Confirm posts usr_id and a Y/N flag to talk_profile/update under a progress
 * dialog. processFinish then reads the XML reply: code "00" saves the login preferences and opens
 * Splash, and anything else returns to Login.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.ralbevia.kpush.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Element;

@SuppressLint("NewApi")
public class AgreeAccount extends SherlockActivity implements Commons.AsyncResponse {

	private static final String TAG = "AGREEACCOUNT";
	LinearLayout ll_selector;
	CheckBox cb_selector;
	Button btn_confirm;
	RadioButton radio_open, radio_not_open;
	Commons cm = new Commons();
	String usr_id, usr_name;
	/**
	 * Filled from the starting intent and written to preferences only after a successful reply; it
	 * defaults to false when the extra is absent.
	 */
	Boolean auto_login;
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	Commons.AsyncResponse asyncResponse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overlay);

		asyncResponse = this;

		Intent intent2 = getIntent();
		usr_id = intent2.getStringExtra("usr_id");
		usr_name = intent2.getStringExtra("usr_name");
		auto_login = intent2.getBooleanExtra("auto_login", false);

		ll_selector = (LinearLayout) findViewById(R.id.ll_agree_selector);
		cb_selector = (CheckBox) findViewById(R.id.cb_agreement);
		radio_open = (RadioButton) findViewById(R.id.rb_open);
		radio_not_open = (RadioButton) findViewById(R.id.rb_not_open);
		btn_confirm = (Button) findViewById(R.id.btn_agree_confirm);


		// Tapping the whole row toggles the checkbox. setChecked also fires the checkbox listener
		// below, so the button state is updated by both.
		ll_selector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb_selector.isChecked()) {
					cb_selector.setChecked(false);
					btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_gray));
					btn_confirm.setEnabled(false);
				} else {
					cb_selector.setChecked(true);
					// With no radio chosen, the button is left as it was, which is gray and
					// disabled here.
					if(radio_open.isChecked() || radio_not_open.isChecked()){
						btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_blue));
						btn_confirm.setEnabled(true);
					}					
				}
			}
		});

		cb_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "is_Checked --->" + cb_selector.isChecked());
				// Unchecking the agreement always disables confirm, whatever the radios hold.
				if (!isChecked) {
					btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_gray));
					btn_confirm.setEnabled(false);
				} else {
					if(radio_open.isChecked() || radio_not_open.isChecked()){
						btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_blue));
						btn_confirm.setEnabled(true);
					}					
				}
			}
		});
		
		// This fires on both check and uncheck of this radio. isChecked is ignored, so any change
		// while the agreement is checked enables confirm.
		radio_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(cb_selector.isChecked()){
					btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_blue));
					btn_confirm.setEnabled(true);	
				}
			}
		});
		
		radio_not_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(cb_selector.isChecked()){
					btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_blue));
					btn_confirm.setEnabled(true);	
				}
			}
		});

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag defaults to "N", so choosing radio_not_open sends "N" and only
				// radio_open sends "Y".
				String flag = "N";
				String mUrl = getString(R.string.base_url) + "talk_profile/update";
				if (radio_open.isChecked()) {
					flag = "Y";
				}
				onAsyncPost(mUrl, flag);
			}
		});
		
		// Sets the first state from the views as the layout created them; the listeners keep it in
		// step afterwards.
		if(cb_selector.isChecked() && (radio_open.isChecked() || radio_not_open.isChecked())){
			btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_blue));
			btn_confirm.setEnabled(true);
		} else {
			btn_confirm.setBackground(getResources().getDrawable(R.drawable.btn_gray));
			btn_confirm.setEnabled(false);
		}
		

	}
	
	public void onAsyncPost(String mUrl, String flag) {
		// Dismissing any dialog still showing keeps a second tap from leaving an earlier dialog on
		// screen behind the new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
		dialog.show();

		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		// The server receives only the user id and the Y/N visibility flag.
		mData.put("usr_info_flag", flag);

		asyncPost = cm.new AsyncPost(mData, getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);
	
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "output --->" + output);
		// every reply, an empty one as well, ends the progress dialog
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Commons parser;
		Element CurElem;
		// An empty reply closes the dialog and nothing else happens, so the user stays here with
		// confirm still enabled.
		if (!output.equals("")) {
			parser = new Commons();
			// An encoding or parse failure, or a reply without a neo element, ends in the empty
			// catch, so the user stays here with no message.
			try {
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));

				// The status is the "code" value inside the first <neo> element of the reply.
				CurElem = (Element) parser.getDocument(stream).getElementsByTagName("neo").item(0);

				String code = parser.getValue(CurElem, "code");
				// Only "00" counts as success. It stores the ids and auto_login from the intent
				// and turns popup and alrim on before moving to Splash.
				if (code.equals("00")) {
					SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor sEdit = sPref.edit();
					sEdit.putString("usr_id", usr_id);
					sEdit.putString("usr_name", usr_name);
					sEdit.putBoolean("auto_login", auto_login);
					sEdit.putBoolean("popup", true);
					sEdit.putBoolean("alrim", true);
					sEdit.commit();

					Toast.makeText(getApplicationContext(), getString(R.string.logining), Toast.LENGTH_SHORT).show();
					Intent myIntent = new Intent(getApplicationContext(), Splash.class);
					startActivityForResult(myIntent, 0);
					// Finishing removes this screen, so Back does not return to the agreement.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.get_data_error), Toast.LENGTH_SHORT).show();
					// Any other code sends the user back to the Login screen.
					Intent myIntent = new Intent(getApplicationContext(), Login.class);
					startActivityForResult(myIntent, 0);
					finish();
				}
			} catch (Exception e) {

			}
		}
	}

}
