/*
 * Displays one web page given by Intent extras, with the title in the header. The WebView is kept
 * in a field so the back key can walk its history before the screen closes.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralbevia.kpush.R;

/**
 * Web page screen (side menu "map"): the "title" extra in the header with a close button, and a
 * WebView showing the "url" extra. Back goes back in the page history, then closes.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MboxWebView extends Activity {
	private static final String TAG = "MboxWebView";
	private WebView wv_mwv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mbox_webview);

		String url = getIntent().getStringExtra("url");
		Log.d(TAG, "url : " + url);
		((TextView) findViewById(R.id.tv_mwv_title)).setText(getIntent().getStringExtra("title"));

		findViewById(R.id.iv_mv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wv_mwv = (WebView) findViewById(R.id.wv_mwv);
		// Turns on JavaScript so script-driven pages run inside this view.
		wv_mwv.getSettings().setJavaScriptEnabled(true);
		// links open in this WebView, not in the browser
		wv_mwv.setWebViewClient(new WebViewClient());
		wv_mwv.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history until the first page and then closes the screen. The
		// close icon finishes at once, whatever the history.
		if (wv_mwv.canGoBack()) {
			wv_mwv.goBack();
		} else {
			finish();
		}
	}
}
