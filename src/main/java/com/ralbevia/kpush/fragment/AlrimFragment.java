/*
 * Shows one notice mailbox in a host tab and keeps the host's unread counters current. List pages
 * are POSTed through Commons.AsyncPost with usr_id and offset. processFinish, the fragment's own
 * delegate, parses the XML reply into AlrimDataModel rows and then builds a new AlrimListAdapter
 * or swaps in the grown list. Scrolling to the last row, pull-to-refresh and the custom-event
 * broadcast all go through onAsyncTaskProcess. The latter two also call getAlrimCount, which
 * writes into views that the host supplies through AlrimInterface.
 */
package com.ralbevia.kpush.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.AlrimHistory;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.AlrimListAdapter;
import com.ralbevia.kpush.neoInterface.AlrimInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One AlrimFrame tab, chosen by the "type" argument. new, sender and important load
 * alrim_mbox/<type> page by page (offset = rows loaded); search shows a search bar and opens
 * AlrimHistory in search mode.
 */
@SuppressLint({ "ValidFragment", "ShowToast", "NewApi" })
public class AlrimFragment extends SherlockFragment implements Commons.AsyncResponse {

	private final static String TAG = "AlrimFragment";
	// Set in onAttach. getAlrimCount writes the alrim and talk counters and the new badge through
	// it.
	AlrimInterface alrimInterface;

	public View rootView = null;

	// AsyncPost is an inner class of Commons, so requests are built from this instance with
	// cm.new.
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	// True only after a page with items was shown. onAsyncTaskProcess clears it, so scrolling asks
	// for at most one next page at a time.
	private Boolean scroll_update_flag = false;

	EditText et_search;
	ImageView iv_search;
	ListView listView;
	private SwipeRefreshLayout swipeRefresh;

	ArrayList<AlrimDataModel> listArrays;
	AlrimListAdapter listAdapter;

	// Row count the latest list request started at. processFinish compares it with "0" to choose
	// replace or append, and parses it for the scroll position.
	private String offset = "0";
	// Value of <neo><code> in the latest reply. Only "00" lets processFinish change the list.
	private String code = "";
	private String usr_id = "";
	private String frag_type = "";
	// Number of <item> elements in the latest reply. A page with 0 items ends paging.
	int item_count = 0;

	// Delegate for list requests, set to this in onCreate. Count requests use their own anonymous
	// delegate.
	Commons.AsyncResponse asyncResponse = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The counts are shown through the host's views, so the host must implement AlrimInterface.
		if (!(activity instanceof AlrimInterface)) {
			throw new ClassCastException("Parent container must implement the Interface");
		}

		alrimInterface = (AlrimInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		super.onCreate(savedInstanceState);
		asyncResponse = this;
		// new, sender, important or search (set by newInstance)
		frag_type = getArguments().getString("type");
		// GCMIntentService sends "custom-event" after a talk or common push: reload counts and list.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("custom-event"));

		// Created here so an appending reply always has a list. processFinish replaces it whenever
		// the offset is "0".
		listArrays = new ArrayList<AlrimDataModel>();
		// Empty when no user id is stored, and sent as "" in that case.
		usr_id = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext())
				.getString("usr_id", "");

		// Counts can be asked for before any view exists, because they land in the host's views,
		// not this fragment's.
		getAlrimCount();
	}

	@Override
	public void onDestroy() {
		// Paired with the registration in onCreate, so the receiver stays registered for the whole
		// fragment lifetime, not just while it is visible.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "On CreateView : " + frag_type);
		rootView = inflater.inflate(R.layout.alrim_fragment, container, false);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		listView = (ListView) rootView.findViewById(R.id.alrim_list);

		// Returning early also skips the scroll and refresh listeners and the first page request,
		// so processFinish never runs for this tab.
		if (frag_type.equals("search")) {
			// 검색 탭: 목록 요청 없이 검색어를 받아 AlrimHistory(search)를 연다.
			swipeRefresh.setEnabled(false);
			((LinearLayout) rootView.findViewById(R.id.ll_talklist_search)).setVisibility(View.VISIBLE);
			et_search = (EditText) rootView.findViewById(R.id.et_talklist_search);
			iv_search = (ImageView) rootView.findViewById(R.id.iv_talklist_search);

			iv_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSearch();
				}
			});

			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the search key is handled. Other actions return false and keep their
					// default behaviour.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						startSearch();
						return true;
					}
					return false;
				}
			});
			return rootView;
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Next page once the last row is visible, only after a page that had items (as
				// AlrimHistory). The flag is cleared first so one page is asked for only once.
				if (firstVisibleItem + visibleItemCount == totalItemCount && scroll_update_flag) {
					scroll_update_flag = false;
					// Example: 20 rows loaded with rows 13 to 19 visible gives 13 + 7 = 20, equal
					// to totalItemCount, so offset "20" is requested.
					onAsyncTaskProcess("normal", Integer.toString(totalItemCount));
				}
			}
		});

		swipeRefresh.setColorSchemeResources(R.color.tab_bg);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Dropping the adapter makes processFinish build a new one, so the list restarts
				// at row 0. The spinner is stopped at once, without waiting for the reply.
				listAdapter = null;
				onAsyncTaskProcess("refresh", "0");
				getAlrimCount();
				swipeRefresh.setRefreshing(false);
			}
		});

		// The first page is asked for once the views exist, since processFinish fills them.
		onAsyncTaskProcess("normal", "0");
		return rootView;
	}

	// Opens AlrimHistory in search mode; an empty search text does nothing.
	private void startSearch() {
		String search = et_search.getText().toString().trim();
		Log.d(TAG, "search : " + search);
		if (search.equals("")) {
			return;
		}
		Intent intent = new Intent(getSherlockActivity(), AlrimHistory.class);
		intent.putExtra("mbox_type", "search");
		intent.putExtra("search", search);
		// request code 4: AlrimFrame.onActivityResult "for result search"
		getSherlockActivity().startActivityForResult(intent, 4);
		getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
	}

	public void onAsyncTaskProcess(String type, String offset) {
		Log.d(TAG, "onAsyncTaskProcess :: async type -------------->" + type + " offset " + offset);
		// processFinish replaces the list for offset "0" and appends otherwise.
		this.offset = offset;
		// Cleared on every request, refresh included, so scrolling cannot ask for another page
		// until this one is shown.
		scroll_update_flag = false;

		if (cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) {
			HashMap<String, String> mData = new HashMap<String, String>();
			mData.put("usr_id", usr_id);
			mData.put("offset", offset);
			asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
			asyncPost.delegate = asyncResponse;
			// Example: for the "new" tab the URL is the base_url string followed by
			// "alrim_mbox/new".
			asyncPost.execute(getString(R.string.base_url) + "alrim_mbox/" + frag_type);
		} else {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The dialog cannot be cancelled, so the user must either end every
							// activity in Commons.actList or retry.
							for (int i = 0; i < cm.actList.size(); i++) {
								cm.actList.get(i).finish();
							}
							dialog.cancel();
						}
					}).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Calls this method again with the same offset. If the device is still
							// offline, the dialog appears again.
							onAsyncTaskProcess("normal", offset);
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	// ALRIM_COUNT, TALK_COUNT from slidemenu_info into the host's views. Does nothing when offline.
	public void getAlrimCount() {
		if (cm.GetConnectStatus(getActivity())) {
			HashMap<String, String> mData = new HashMap<String, String>();
			mData.put("usr_id", usr_id);
			Commons.AsyncPost countPost = cm.new AsyncPost(mData, getActivity().getApplicationContext());
			countPost.delegate = new Commons.AsyncResponse() {
				@Override
				public void processFinish(String result) {
					Log.d(TAG, "count result --> " + result);
					// A failed count request is ignored silently, unlike list requests.
					if (!result.equals("")) {
						try {
							Document doc = cm.getDocument(new ByteArrayInputStream(result.getBytes("UTF-8")));
							Element e1 = (Element) doc.getElementsByTagName("neo").item(0);
							// getValue gives "" when <neo> is missing, so only a "00" reply
							// changes the counters.
							if (cm.getValue(e1, "code").equals("00")) {
								String alrim_count = doc.getElementsByTagName("ALRIM_COUNT").item(0).getFirstChild().getNodeValue();
								String talk_count = doc.getElementsByTagName("TALK_COUNT").item(0).getFirstChild().getNodeValue();
								alrimInterface.getAlrimTextView().setText(alrim_count);
								// A count of "0" hides its badge and any other value shows it. The
								// new badge is hidden after every "00" reply.
								alrimInterface.getAlrimTextView().setVisibility(alrim_count.equals("0") ? View.GONE : View.VISIBLE);
								alrimInterface.getTalkCount().setText(talk_count);
								alrimInterface.getTalkCount().setVisibility(talk_count.equals("0") ? View.GONE : View.VISIBLE);
								alrimInterface.getNewBadge().setVisibility(View.GONE);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			};
			countPost.execute(getString(R.string.base_url) + "slidemenu_info");
		}
	}

	// The type goes into the arguments Bundle, which onCreate reads and the framework keeps when
	// the fragment is recreated.
	public static AlrimFragment newInstance(String type) {
		AlrimFragment f = new AlrimFragment();
		Bundle b = new Bundle(1);
		b.putString("type", type);
		f.setArguments(b);
		return f;
	}

	// Text of the i-th element of a tag list, "" when missing or empty.
	private String getNodeValue(NodeList list, int i) {
		try {
			// item(i) is null past the end of the list, and getFirstChild is null for an empty tag
			// such as <TITLE/>. The resulting exception becomes "".
			return list.item(i).getFirstChild().getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "message type = " + frag_type + "      output : " + output);
		// AlrimFrame rebuilds every page on each activity result: a reply for a page already
		// removed is dropped.
		if (!isAdded()) {
			return;
		}
		if (!output.equals("")) {
			// Reset first, so a reply that cannot be read leaves code "" and skips every view
			// update below.
			code = "";
			item_count = 0;
			try {
				Document doc = cm.getDocument(new ByteArrayInputStream(output.getBytes("UTF-8")));

				// The first page replaces the list, later pages append to it.
				if (offset.equals("0") || listArrays == null) {
					listArrays = new ArrayList<AlrimDataModel>();
				}

				// Each tag list spans the whole document and is read by index, so row i joins the
				// i-th ID, TITLE and so on. This lines up only when every item carries each tag
				// once.
				NodeList node = doc.getElementsByTagName("neo");
				NodeList node_item = doc.getElementsByTagName("item");
				NodeList node_id = doc.getElementsByTagName("ID");
				NodeList node_seq_id = doc.getElementsByTagName("SEQ_ID");
				NodeList node_title = doc.getElementsByTagName("TITLE");
				NodeList node_msg = doc.getElementsByTagName("MESSAGE");
				NodeList node_date = doc.getElementsByTagName("DATE");
				NodeList node_datetime = doc.getElementsByTagName("DATETIME");
				NodeList node_sender_name = doc.getElementsByTagName("SENDER_NAME");
				NodeList node_file_flag = doc.getElementsByTagName("FILE_FLAG");
				NodeList node_question = doc.getElementsByTagName("QUESTION");
				NodeList node_phone_num = doc.getElementsByTagName("PHONE");
				NodeList node_important = doc.getElementsByTagName("IMPORTANT");
				NodeList node_sender_id = doc.getElementsByTagName("SENDER_ID");
				NodeList node_count = doc.getElementsByTagName("COUNT");

				item_count = node_item.getLength();
				Element e = (Element) node.item(0);
				// getValue gives "" when there is no <neo>, for example when the reply was not
				// valid XML and getDocument returned an empty Document.
				code = cm.getValue(e, "code");
				Log.d(TAG, "item count : " + item_count);

				for (int i = 0; i < item_count; i++) {
					listArrays.add(new AlrimDataModel(getNodeValue(node_id, i), getNodeValue(node_seq_id, i),
							getNodeValue(node_question, i), getNodeValue(node_sender_name, i),
							getNodeValue(node_sender_id, i), getNodeValue(node_count, i), getNodeValue(node_date, i),
							getNodeValue(node_datetime, i), getNodeValue(node_title, i), getNodeValue(node_msg, i),
							getNodeValue(node_file_flag, i), getNodeValue(node_phone_num, i),
							getNodeValue(node_important, i)));
				}
			} catch (IOException e1) {
				// Reached through the UnsupportedEncodingException from getBytes, which is an
				// IOException. Parse errors are handled inside getDocument.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}

			// Any other code leaves the list as it was and shows nothing.
			if (code.equals("00")) {
				LinearLayout ll_empty = (LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty);
				if (item_count != 0) {
					ll_empty.setVisibility(View.GONE);
					// The adapter is null after a pull refresh or broadcast, and on the very first
					// page. A new one is built over listArrays.
					if (listAdapter == null) {
						listAdapter = new AlrimListAdapter(getSherlockActivity(), listArrays, frag_type);
						listView.setAdapter(listAdapter);
					} else {
						// Appended page: the adapter gets the grown list. An offset such as "20"
						// puts row 20, the first new row, at the top.
						listAdapter.swapItems(listArrays);
						// the first row of the new page at the top
						listView.setSelectionFromTop(Integer.parseInt(offset), 0);
					}
					// Re-arms the scroll listener for the next page. Zero items leaves it false
					// and paging stops.
					scroll_update_flag = true;
				} else if (offset.equals("0")) {
					// Empty mailbox: drop stale rows and show the empty panel.
					listAdapter = new AlrimListAdapter(getSherlockActivity(), listArrays, frag_type);
					listView.setAdapter(listAdapter);
					ll_empty.setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getString(R.string.empty_search_message));
				}
			}
		} else {
			// Empty reply: end (finish every activity) or retry the same page.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			// onDoInBackground returns "" for every failure, so this dialog covers timeouts, HTTP
			// errors and unreachable hosts alike.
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
							// Uses the offset field, so the retry asks again for the page whose
							// reply failed.
							onAsyncTaskProcess("normal", offset);
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Got message: " + intent.getStringExtra("message"));
			// A broadcast that arrives while the fragment is detached does nothing.
			try {
				getAlrimCount();
				// The search tab has no list, so only the counters are refreshed.
				if (!frag_type.equals("search")) {
					// Dropping the adapter makes the reload rebuild the list from row 0.
					listAdapter = null;
					onAsyncTaskProcess("refresh", "0");
				}
			} catch (Exception e2) {
			}
		}
	};
}
