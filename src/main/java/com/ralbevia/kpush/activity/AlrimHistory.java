/*
 * Shows a paged list of server messages for one sender, a search term, or a delete view, and
 * builds that list from XML replies fetched with Commons.AsyncPost. onCreate reads the intent
 * extras "name", "mbox_type" and "search", builds the endpoint URL from mbox_type and requests the
 * first page at offset "0". onAsyncTaskProcess posts the request, and processFinish parses the
 * reply into AlrimDataModel rows. After each successful non-empty page, processFinish re-arms
 * scroll_update_flag, and reaching the list end requests the next page at an offset equal to the
 * rows already loaded. History and delete modes switch by restarting this same activity with a
 * different mbox_type.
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
public class AlrimHistory extends Activity implements Commons.AsyncResponse {
	private static final String TAG = "AlrimHistory";
	AlrimListAdapter listAdapter;
	ArrayList<AlrimDataModel> listArrays;
	ListView listView;

	/**
	 * Post parameters, rebuilt from scratch for every request.
	 */
	private HashMap<String, String> mData = null;
	/**
	 * Set once in onCreate from mbox_type and reused for every page.
	 */
	private String mUrl = "";

	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;

	/**
	 * Row index the next page starts at, as a decimal string; "0" makes processFinish discard the
	 * rows it holds, and after a later page the list scrolls to this index.
	 */
	private String offset = "0";
	/**
	 * Per-row scratch values, overwritten while each reply is parsed; when a tag is absent for a
	 * row, that row keeps the value from the previous row.
	 */
	private String id = "";
	private String seq_id = "";
	private String title = "";
	private String count = "";
	private String message = "";
	private String date = "";
	private String datetime = "";
	private String sender_name = "";
	// the sender of the row being read; sender_name stays the screen's sender
	private String item_sender_name = "";
	private String file_flag = "";
	private String question = "";
	private String phone_num = "";
	/**
	 * Status read from the first "neo" element; only "00" lets parsed rows reach the list.
	 */
	private String code = "";
	private String usr_id = "";
	private String sender_id = "";
	private String important = "";
	private String mbox_type = "";
	private String search = "";

	Boolean doubleBackToExitPressedOnce = false;
	/**
	 * Number of "item" elements in the last reply; zero leaves paging switched off.
	 */
	int item_count = 0;

	Activity mContext = this;
	/**
	 * Gate that allows one page request at a time: cleared when a request starts and set only
	 * after a page with rows is shown.
	 */
	private Boolean scroll_update_flag = false;

	/**
	 * Assigned in onCreate so each AsyncPost calls back processFinish on this activity.
	 */
	Commons.AsyncResponse asyncResponse = null;

	/**
	 * In delete mode, back returns to the same sender's history list by relaunching this activity
	 * with no animation; in other modes it simply closes with a fade.
	 */
	@Override
	public void onBackPressed() {

		if (mbox_type.equals("delete")) {

			Intent intent = new Intent(mContext, AlrimHistory.class);
			Log.d(TAG, "delete click sender name ---------------------->" + sender_name);
			intent.putExtra("name", sender_name);
			intent.putExtra("mbox_type", "history");
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} else {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);

		asyncResponse = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alrim_history);

		// The extras decide the whole screen: "name" is the sender whose list is shown,
		// "mbox_type" picks the endpoint and mode, and "search" is used only in search mode.
		Intent intent = getIntent();
		sender_name = intent.getStringExtra("name");
		mbox_type = intent.getStringExtra("mbox_type");
		search = intent.getStringExtra("search");

		ImageView iv_mv_close = (ImageView) findViewById(R.id.iv_mv_close);
		iv_mv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// The delete button is hidden in delete mode because that mode is already showing.
		if (mbox_type.equals("delete")) {
			((ImageView) findViewById(R.id.iv_mv_delete)).setVisibility(View.GONE);
		}
		// Delete opens a delete-mode copy of this screen for the same sender and closes this one,
		// so only one copy stays on the stack.
		ImageView iv_mv_delete = (ImageView) findViewById(R.id.iv_mv_delete);
		iv_mv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, AlrimHistory.class);
				Log.d(TAG, "delete click sender name ---------------------->" + sender_name);
				intent.putExtra("name", sender_name);
				intent.putExtra("mbox_type", "delete");
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		if (mbox_type.equals("search"))
			((TextView) findViewById(R.id.alrim_tv_title)).setText(search);
		else
			((TextView) findViewById(R.id.alrim_tv_title)).setText(sender_name);
		// init
		listArrays = new ArrayList<AlrimDataModel>();

		// For example, mbox_type "search" posts to base_url + "alrim_mbox/search"; delete mode
		// fetches from the history endpoint and differs only in the mbox_type passed to the
		// adapter.
		mUrl = getString(R.string.base_url) + "alrim_mbox/" + mbox_type;
		if (mbox_type.equals("delete"))
			mUrl = getString(R.string.base_url) + "alrim_mbox/history";

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Saved user id, or an empty string if none has been stored; it is sent with every
		// request.
		usr_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usr_id", "");

		listView = (ListView) findViewById(R.id.alrim_list);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// For example, firstVisibleItem 10 with 8 visible rows out of 18 gives lastItem
				// 18, which equals the total, so the next request uses offset "18".
				int lastItem = firstVisibleItem + visibleItemCount;
				// load the next page once the end of the list is reached
				if (lastItem == totalItemCount) {
					// Without this check, every scroll event at the end of the list would start
					// another request before the current page arrives.
					if (scroll_update_flag == true) {
						offset = Integer.toString(totalItemCount);
						scroll_update_flag = false;
						// async
						if (cm.GetConnectStatus(getApplicationContext())) {
							onAsyncTaskProcess("normal", offset);
						} else {
							// When offline, confirming the alert finishes every activity listed in
							// cm.actList.
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(
									new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));

							alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
									.setPositiveButton(getString(R.string.confirm),
											new DialogInterface.OnClickListener() {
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
				}
			}
		});

		// First page at offset "0"; paging stays off until this reply fills the list.
		if (cm.GetConnectStatus(getApplicationContext())) {
			onAsyncTaskProcess("normal", offset);
		} else {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));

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

	/**
	 * Shows a progress dialog and posts usr_id, offset, and either the search term or the sender
	 * name to mUrl; the type argument is only logged. The offset parameter hides the field, so the
	 * field that processFinish reads keeps its own value.
	 */
	public void onAsyncTaskProcess(String type, String offset) {
		dialog = cm.new TransparentProgressDialog(AlrimHistory.this, R.drawable.progress);
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				dialog.show();
			}
		}

		Log.d(TAG, "async type : " + type);
		mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("offset", offset);

		if (mbox_type.equals("search"))
			mData.put("search", search);
		else
			mData.put("name", sender_name);
		asyncPost = cm.new AsyncPost(mData, getApplicationContext());
		// this to set delegate/listener back to this class
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);
	}

	/**
	 * Request code 2 drops the adapter and all rows and reloads the list from the beginning.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		super.onActivityResult(requestCode, resultCode, Data);
		switch (requestCode) {
		case 2:
			listAdapter = null;
			listArrays = null;
			// the old rows go too (a refresh with no items attaches nothing); no paging until it answers
			scroll_update_flag = false;
			listView.setAdapter(null);
			onAsyncTaskProcess("refresh", "0");
			break;
		default:
			break;
		}
	}

	// result of the async post
	@Override
	public void processFinish(String output) {
		// An empty reply counts as a failed request and leads to the end-or-retry dialog below.
		if (!output.equals("")) {
			Log.d(TAG, "output : " + output);
			Commons parser = new Commons();
			try {
				InputStream input = new ByteArrayInputStream(output.getBytes("utf-8"));

				Document doc = parser.getDocument(input);
				NodeList node;
				NodeList node_item;
				// get item
				NodeList node_id;
				NodeList node_seq_id;
				NodeList node_title;
				NodeList node_msg;
				NodeList node_date;
				NodeList node_datetime;
				NodeList node_sender_name;
				NodeList node_file_flag;
				NodeList node_question;
				NodeList node_phone_num;
				NodeList node_important;
				NodeList node_sender_id;

				// A first-page reply replaces the rows instead of adding to them.
				if (offset.equals("0")) {
					listArrays = null;
				}

				if (listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}

				// Each tag is collected across the whole document, and the i-th element of each
				// list is paired with the i-th "item", so rows rely on every item listing its tags
				// in the same order.
				node = doc.getElementsByTagName("neo");
				node_item = doc.getElementsByTagName("item");
				node_id = doc.getElementsByTagName("ID");
				node_seq_id = doc.getElementsByTagName("SEQ_ID");
				node_title = doc.getElementsByTagName("TITLE");
				node_msg = doc.getElementsByTagName("MESSAGE");
				node_date = doc.getElementsByTagName("DATE");
				node_datetime = doc.getElementsByTagName("DATETIME");
				node_sender_name = doc.getElementsByTagName("SENDER_NAME");
				node_file_flag = doc.getElementsByTagName("FILE_FLAG");
				node_question = doc.getElementsByTagName("QUESTION");
				node_phone_num = doc.getElementsByTagName("PHONE");
				node_important = doc.getElementsByTagName("IMPORTANT");
				node_sender_id = doc.getElementsByTagName("SENDER_ID");

				// item count
				item_count = node_item.getLength();
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");
				Log.d(TAG, "item count : " + item_count);

				for (int i = 0; i < item_count; i++) {
					if (node_id.item(i) != null) {
						id = node_id.item(i).getTextContent();
					}
					if (node_seq_id.item(i) != null) {
						seq_id = node_seq_id.item(i).getTextContent();
					}
					if (node_title.item(i) != null) {
						title = node_title.item(i).getTextContent();
					}
					if (node_msg.item(i) != null) {
						message = node_msg.item(i).getTextContent();
					}
					if (node_date.item(i) != null) {
						date = node_date.item(i).getTextContent();
					}
					if (node_datetime.item(i) != null) {
						datetime = node_datetime.item(i).getTextContent();
					}
					if (node_sender_name.item(i) != null) {
						item_sender_name = node_sender_name.item(i).getTextContent();
					}
					if (node_file_flag.item(i) != null) {
						file_flag = node_file_flag.item(i).getTextContent();
					}
					if (node_question.item(i) != null) {
						question = node_question.item(i).getTextContent();
					}
					if (node_phone_num.item(i) != null) {
						phone_num = node_phone_num.item(i).getTextContent();
					}
					if (node_important.item(i) != null) {
						important = node_important.item(i).getTextContent();
					}
					if (node_sender_id.item(i) != null) {
						sender_id = node_sender_id.item(i).getTextContent();
					}

					listArrays.add(new AlrimDataModel(id, seq_id, question, item_sender_name, sender_id, count, date,
							datetime, title, message, file_flag, phone_num, important));

				}
				// A search with no rows shows a message, and closing it also closes this screen.
				if (listArrays.size() == 0 && mbox_type.equals("search")) {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(
							new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
					alt_bld.setMessage(R.string.empty_search_message).setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									finish();
								}
							});
					AlertDialog alert = alt_bld.create();
					alert.show();
				}
			} catch (IOException e) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));

				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
			if (dialog.isShowing() && dialog != null) {
				dialog.dismiss();
			}
			// The first successful page creates the adapter; later pages only notify it and scroll
			// so the first new row, index offset, is at the top. For example, offset "18" places
			// row 18 at the top. Paging is then re-armed.
			if (code.equals("00") && item_count != 0) {
				if (listAdapter == null) {
					listAdapter = new AlrimListAdapter(this, listArrays, mbox_type);
					listView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
					listView.setSelectionFromTop(Integer.parseInt(offset), 0);
				}
				scroll_update_flag = true;
			}
		} else {
			// Failure dialog: "end" finishes every activity in cm.actList, and "retry" posts the
			// same offset again.
			Log.d(TAG, "alrim_history");

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));

			alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(false)
					.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							for (int i = 0; i < cm.actList.size(); i++) {
								cm.actList.get(i).finish();
							}
							dialog.cancel();
						}
					}).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// async
							onAsyncTaskProcess("normal", offset);
							dialog.cancel();
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

}
