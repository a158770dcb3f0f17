/*
 * Shows an incoming message as a blurred-background popup, filling sender, title and body from the
 * from, title and message extras. Confirm cancels the status-bar notification with id 8586, opens
 * Splash with the message_flag extra and closes the popup. The close area only closes the popup.
 */
package com.ralbevia.kpush.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralbevia.kpush.R;

public class PopupView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		// Declared final so the confirm listener can pass it on to Splash.
		final String message_flag = intent.getStringExtra("message_flag");
		Log.d("test1111111111111", "title ===== :  " +title );
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.popup_view);
		  
		TextView tv_sender = (TextView)findViewById(R.id.tv_popup_sender);
		tv_sender.setText(from);
		TextView tv_title = (TextView)findViewById(R.id.tv_popup_title);
		tv_title.setText(title);
		TextView tv_msg = (TextView)findViewById(R.id.tv_popup_msg);
		tv_msg.setText(message);
		
		findViewById(R.id.iv_popup_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        // Only a notification posted under this same id is removed.
		        mNM.cancel(8586);
				Intent intent = new Intent(getApplicationContext(), Splash.class);
				intent.putExtra("message_flag", message_flag);
			    startActivityForResult(intent, 0);
			    finish();
			}
		});
		findViewById(R.id.ll_popup_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
}
