/*
 * Base activity for screens with a sliding side menu. onCreate installs a custom action bar layout
 * and wires its toggle button, which hides the soft keyboard and then opens or closes the menu.
 * The hardware menu key toggles the same menu. The action bar's badge and counter views are kept
 * in fields.
 */
package com.ralbevia.kpush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ralbevia.kpush.R;

public class BaseFrame extends SlidingFragmentActivity {

	private static final String TAG = "BaseFrame";

	/**
	 * Looked up after setCustomView, so they come from the custom action bar layout; each is null
	 * if that layout has no view with the id.
	 */
	ImageView iv_new_badge;
	TextView tv_actionBar_alrim_count;
	TextView tv_actionBar_talk_count;

	Button btnToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_title);
		getSupportActionBar().show();

		this.iv_new_badge = (ImageView) findViewById(R.id.iv_badgeNew);
		this.tv_actionBar_alrim_count = (TextView) findViewById(R.id.tv_actionBar_alrim_count);
		this.tv_actionBar_talk_count = (TextView) findViewById(R.id.tv_actionBar_talk_count);

		btnToggle = (Button) findViewById(R.id.btn_title_toggle);

		btnToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the soft keyboard before the menu slides, so it does not stay over the
				// menu.
				InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				toggle();

			}
		});

	}

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event){ 
		boolean bRet = false; 
		// The menu key toggles the sliding menu and reports the event as handled; every other key
		// goes to the default handling.
		switch(keyCode){ 
		case(KeyEvent.KEYCODE_MENU) : 
			{ 
				toggle(); 
				bRet = true; 
				break; 
			} 
		default : 
			bRet = super.onKeyUp(keyCode,event); 
			break; 
		} 
		return bRet; 
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
}
