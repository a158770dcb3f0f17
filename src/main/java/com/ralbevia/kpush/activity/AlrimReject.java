/*
 * Shows a paged list of entries (ID, date, name) fetched by POST from the server's reject_list
 * endpoint for the stored user. onCreate sets up the screen and sends the first request with
 * offset "0". The scroll listener asks for the next page when the last row comes into view, using
 * the current row count as the new offset. Every request goes through onAsyncTaskProcess, and the
 * reply arrives in processFinish, which parses the XML, replaces or appends rows and re-arms
 * paging. The offset field and scroll_update_flag are shared by these steps, so that scrolling
 * starts only one page request at a time.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.R;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.AlrimListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("ShowToast")
public class AlrimReject extends Activity implements Commons.AsyncResponse{

	private static final String TAG = "AlrimReject";
	
	/**
	 * Created on the first successful reply and then reused, so later pages only notify it of new
	 * rows.
	 */
	AlrimListAdapter listAdapter;
	
	/**
	 * Rows behind the adapter; processFinish replaces them when the offset field is "0" and
	 * appends to them otherwise.
	 */
	ArrayList<AlrimDataModel>listArrays;
	ListView listView;

	private HashMap<String, String> mData = null;
	
	private String mUrl = "";
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	
	
	/**
	 * Row count at which the next page starts; it is sent to the server and read again in
	 * processFinish, where "0" means the first page.
	 */
	private String offset = "0";
	
	/**
	 * Values for one row, filled while parsing; because they are fields, a row whose ID, DATE or
	 * NAME tag is missing takes the previous row's value.
	 */
	private String id = "";
	private String date = "";
	private String name = "";
	
	/**
	 * Result code read from the reply's neo element; rows are shown only when it is "00".
	 */
	private String code = "";
	private String usr_id = "";
	
	Boolean doubleBackToExitPressedOnce = false;
	
	int item_count = 0;
	
	Activity mContext = this;
	
	
	/**
	 * Set true after a page with rows is shown and cleared when scrolling starts the next request,
	 * so repeated onScroll calls at the bottom send one request; it stays false after an empty
	 * page, which ends paging.
	 */
	private Boolean scroll_update_flag = false;
	
	Commons.AsyncResponse asyncResponse = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);
		
		// The callback reaches processFinish through this reference, which is set as the delegate
		// of each AsyncPost.
		asyncResponse = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alrim_history);
		
		//--- 삭제 이미지 숨김
		ImageView btnDelete = (ImageView) findViewById(R.id.iv_mv_delete);
		btnDelete.setVisibility(View.GONE);
		

		ImageView btnClose = (ImageView) findViewById(R.id.iv_mv_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, android.R.anim.fade_out);
				
			}
		});
		
	
		
		TextView title = (TextView) findViewById(R.id.alrim_tv_title);
		title.setText(getString(R.string.pref_reject));
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_hist);
		ll.setBackgroundColor(getResources().getColor(R.color.white));
		
		listArrays = new ArrayList<AlrimDataModel>();
		
		mUrl = getString(R.string.base_url) + "alrim_mview/reject_list";
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		
		
		// The stored user id goes into every request; an empty string is sent if none is saved.
		usr_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usr_id", "");
		
		listView = (ListView) findViewById(R.id.alrim_list);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState){}
	            
	
			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){                
	                    
	                
	               // Example: with 20 rows loaded, first visible row 12 and 8 visible rows give
	               // lastItem 20, equal to the total, so offset becomes "20" and the next page is
	               // requested.
	               int lastItem = firstVisibleItem + visibleItemCount;     
	               if(lastItem == totalItemCount) {
	                  if(scroll_update_flag){
	                	  offset = Integer.toString(totalItemCount);
	                	  scroll_update_flag = false;
	                  	
	                	  if (cm.GetConnectStatus(getApplicationContext())) {
							onAsyncTaskProcess("normal", offset);
						} else {
							
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
							alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
									.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											// With no connection the confirm button finishes every
											// activity held in cm.actList.
											for (int i = 0; i < cm.actList.size(); i++) {
												cm.actList.get(i).finish();
											}
											dialog.cancel();

										}
									});

							AlertDialog alert = alt_bld.create();
							alert.show();

						}
	                  }
	               
	               }
	            }
	    });
		
		
		// The first page is fetched here with offset "0".
		if (cm.GetConnectStatus(getApplicationContext())) {
			onAsyncTaskProcess("normal", offset);
		} else {
			
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							for (int i = 0; i < cm.actList.size(); i++) {
								cm.actList.get(i).finish();
							}
							dialog.cancel();

						}
					});

			AlertDialog alert = alt_bld.create();
			alert.show();

		}
		

	}
	
	
	public void onAsyncTaskProcess(String type, String offset) {
		

		// A new dialog is created on each call, so the dialog field points to the one for the
		// latest request, and processFinish dismisses that one.
		dialog = cm.new TransparentProgressDialog (this,
				R.drawable.progress);
		
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {

				
				dialog.show();
				
			}
		}
		
		mData = new HashMap<String, String>();
		
		// The POST body carries only the user id and the row offset.
		mData.put("usr_id", usr_id);
		mData.put("offset", offset);
		
	
		asyncPost = cm.new AsyncPost(mData, getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			// Request code 2 drops the adapter and the rows and asks for the first page again, so
			// the next reply with rows builds a new list and adapter.
			case (2) : 
				listAdapter = null;
				listArrays = null;
				onAsyncTaskProcess("refresh", "0");
				break;
		}
	}


	@Override
	public void processFinish(String output) {
		
		// The spinner is dismissed first, so it closes even when the reply is empty.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		Log.d(TAG, "AlrimReject :: Output ---------->" + output);
		// An empty reply leaves the list and the paging flag as they are.
		if (output.equals("")) {

		} else {
			Commons parser = new Commons();

			try {

				InputStream is = new ByteArrayInputStream(output.getBytes("utf-8"));

				Document doc = parser.getDocument(is);

				// A first-page reply replaces the rows; later pages are appended.
				if(offset.equals("0")){
					listArrays = null;
				}
				
				if (listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}

				NodeList node = doc.getElementsByTagName("neo");

				NodeList node_item = doc.getElementsByTagName("item");

				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_date = doc.getElementsByTagName("DATE");
				NodeList node_name = doc.getElementsByTagName("NAME");
				

				// The count of item elements bounds the loop; the ID, DATE and NAME lists are read
				// at the same index, so the i-th element of each forms one row.
				item_count = node_item.getLength();

				// The first neo element carries the result code.
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");

				int i = 0;
				// Any exception while building rows is swallowed, and the rows added so far are
				// kept.
				try {

					for (i = 0; i < item_count; i++) {

						if (node_id.item(i) != null) {
							id = node_id.item(i).getTextContent();
						} 

						if (node_date.item(i) != null) {
							date = node_date.item(i).getTextContent();
						} 

						
						if (node_name.item(i) != null) {
							name = node_name.item(i).getTextContent();
						} 


						
						AlrimDataModel dm = new AlrimDataModel(id, "", "", name, "", "", date, "", "", "", "", "", "");
						listArrays.add(dm);

					}

				} catch (Exception e1) {

				}
				
			} catch (IOException e) {

				// An IOException while decoding or parsing the reply shows a data error dialog.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						});

				AlertDialog alert = alt_bld.create();
				alert.show();
			}
			
			// Rows are shown only for code "00" with at least one item; otherwise
			// scroll_update_flag stays false and scrolling requests no more pages.
			if(code.equals("00") && item_count != 0){
				if(listAdapter == null){
					listAdapter = new AlrimListAdapter(this, listArrays, "reject");
					listView.setAdapter(listAdapter);
				}
				else{
					listAdapter.notifyDataSetChanged();
					// Keeps the user's place: with offset "20", row 20 (the first new row) is put
					// at the top.
					listView.setSelectionFromTop(Integer.parseInt(offset), 0);
				}
				
				scroll_update_flag = true;
			}
		}
	}
	
}
