/*
 * Reads everything it shows from the launching Intent's extras and sends no request of its own.
 * The only further step is the attachment row, which joins the file_url string resource and the
 * file_flag extra into an image URL and opens MboxImageView with it.
 */
package com.ralbevia.kpush.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.kpush.R;

/**
 * Notice detail opened from an alrim list row (AlrimListAdapter): sender, date, title and the whole
 * message; the attachment (file_flag other than "N") opens in MboxImageView.
 */
public class MboxView extends Activity {
	private static final String TAG = "MboxView";
	private String file_flag = "";
	/**
	 * Holds the activity for the listeners below, where this would mean the listener.
	 */
	Activity mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mbox_view);
		// Keeps the soft keyboard hidden, since the screen only displays text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		// null when the extra is absent. The check before the attachment row treats that like "N".
		file_flag = intent.getStringExtra("file_flag");
		Log.d(TAG, "message_id : " + intent.getStringExtra("message_id") + " file_flag : " + file_flag);

		((TextView) findViewById(R.id.tv_mv_sender)).setText(intent.getStringExtra("name"));
		((TextView) findViewById(R.id.tv_mv_date)).setText(intent.getStringExtra("datetime"));
		((TextView) findViewById(R.id.tv_mv_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.tv_mv_message)).setText(intent.getStringExtra("message"));

		// The list that opened this screen reloads on any return, so closing just finishes.
		findViewById(R.id.iv_mv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 첨부파일: FILE_FLAG holds the file name under file_url, "N" = none.
		if (file_flag != null && !file_flag.equals("N")) {
			LinearLayout ll_mv_file = (LinearLayout) findViewById(R.id.ll_mv_file);
			// Made visible only when a file exists.
			ll_mv_file.setVisibility(View.VISIBLE);
			ll_mv_file.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fileIntent = new Intent(mContext, MboxImageView.class);
					// Example: file_flag "a.jpg" gives the file_url resource followed by "a.jpg".
					fileIntent.putExtra("image_url", getString(R.string.file_url) + file_flag);
					startActivity(fileIntent);
				}
			});
		}
	}
}
