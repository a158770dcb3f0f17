/*
 * Drives a chat room's slide menu: it lists the room's participants and offers invite,
 * notification on/off and leave actions. On view creation it reads the user and room ids from
 * default shared preferences. When a connection is present it shows a progress dialog and sends
 * two requests: the notification flag through Commons.AsyncPost, whose reply reaches
 * processFinish, and the participant list through the inner AsyncPostGetData, which fills
 * listArrays and the activity title. The option_flag field is shared state: it is set before each
 * AsyncPost request and read by processFinish to decide what the reply means, so only the latest
 * request's kind is remembered. Both handlers read XML replies whose "neo" element carries a
 * "code", with "00" taken as success.
 */
package com.ralbevia.kpush.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.TalkFrame;
import com.ralbevia.kpush.activity.TalkInvitation;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.TalkDBHelper;
import com.ralbevia.kpush.extend.TalkListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements Commons.AsyncResponse so it can be set as the delegate of Commons.AsyncPost and
 * receive its replies in processFinish.
 */
public class TalkRoomSlideMenu extends SherlockFragment implements
		Commons.AsyncResponse {

	private static final String TAG = "TalkRoomSLIDE_MENU";
	View view;
	ListView listView;
	ArrayList<AlrimDataModel> listArrays;
	TalkListAdapter listAdapter;
	private String login_id = "";
	int item_count = 0;
	/**
	 * url is reused by the two startup requests in onCreateView.
	 */
	String usr_id, talk_id, usr_name, url = "";
	TextView tv_alrim;
	ImageView iv_alrim;
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	Commons.TransparentProgressDialog dialog = null;
	LinearLayout ll_exit, ll_invite, ll_alrim;
	/**
	 * Holds "alrim_flag", "alrim_on", "alrim_off" or "exit", set just before the matching
	 * AsyncPost request.
	 */
	String option_flag = "";
	private String id = "";
	String part_type = "";
	/**
	 * These hold the values read for the last parsed item; a tag absent for an item leaves the
	 * previous item's value in place.
	 */
	private String name = "", filename = "", comment = "", code = "",
			part_name = "", title = "";
	Commons.AsyncResponse asyncResponse = null;
	String install_fg = "";
	/**
	 * "Y" means notifications on. It starts as "", and the toggle treats anything but "N" as on,
	 * so a tap before the flag loads sends alrim_off.
	 */
	String alrim_flag = "";
	TalkDBHelper db = null;

	public TalkRoomSlideMenu() {
		// The retained instance keeps its fields across configuration changes, which is why
		// onCreateView rebuilds the list state each time.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new list on each view creation keeps a reload from appending rows to the previous
		// view's list.
		listArrays = new ArrayList<AlrimDataModel>();
		// The retained adapter belongs to the old view and list; the new ones get their own.
		listAdapter = null;
		Log.d(TAG, "OnCreate");

		asyncResponse = this;
		view = inflater.inflate(R.layout.talk_room_slide_menu, container, false);
		db = new TalkDBHelper(getSherlockActivity().getApplicationContext());
		listView = (ListView) view.findViewById(R.id.talk_usr_list);
		ll_exit = (LinearLayout) view.findViewById(R.id.ll_talk_exit);
		ll_invite = (LinearLayout) view.findViewById(R.id.ll_invite);
		ll_alrim = (LinearLayout) view.findViewById(R.id.ll_alrim_flag);
		iv_alrim = (ImageView) view.findViewById(R.id.iv_alrim_flag);
		tv_alrim = (TextView) view.findViewById(R.id.tv_alrim_flag);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity()
						.getApplicationContext());
		usr_id = prefs.getString("usr_id", "");
		login_id = prefs.getString("login_id", "");
		talk_id = prefs.getString("talk_id", "");
		usr_name = prefs.getString("usr_name", "");

		// Users flagged as students only do not get the invite entry.
		Boolean is_student = prefs.getBoolean("is_only_student", false);

		if (is_student) {
			ll_invite.setVisibility(View.GONE);
		}

		ll_invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getSherlockActivity()
						.getApplicationContext(), TalkInvitation.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing TalkInvitation instance
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("talk_id", talk_id);
				// Started from the activity, so the result is delivered to the activity rather
				// than this fragment.
				getSherlockActivity().startActivityForResult(intent, 0);
				// Below API 16 the platform fade is used; newer versions use the app's panel
				// animation.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					getSherlockActivity().overridePendingTransition(
							android.R.anim.fade_in, 0);
				} else {
					getSherlockActivity()
							.overridePendingTransition(
									R.anim.mini_apps_edit_panel_show_anim, 0);
				}
			}
		});

		ll_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new ContextThemeWrapper(getSherlockActivity(),
								R.style.Sherlock___Theme_Light));

				// Not cancelable, so the dialog closes only through one of its two buttons.
				alt_bld.setMessage(getString(R.string.exit_chat))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// option_flag is set before the request so processFinish
										// treats the reply as the leave result.
										option_flag = "exit";
										onAsyncTaskProcess(
												"alrim_flag",
												getString(R.string.base_url)
														+ "talk_chat_options/"
														+ option_flag);
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
		
		ll_alrim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The request is always the opposite of the current state: "N" sends alrim_on,
				// while "Y" or an unloaded "" sends alrim_off.
				if (alrim_flag.equals("N")) {
					option_flag = "alrim_on";
					onAsyncTaskProcess("alrim_flag", getString(R.string.base_url)
							+ "talk_chat_options/" + option_flag);
				} else {
					option_flag = "alrim_off";
					onAsyncTaskProcess("alrim_flag", getString(R.string.base_url)
							+ "talk_chat_options/" + option_flag);
				}
			}
		});
		
		
		// 데이터 가져오기 이전에 conn check
		Boolean isConn = cm.GetConnectStatus(getSherlockActivity()
				.getApplicationContext());
		if (isConn) {
			// A retained instance may still hold a dialog from an earlier view; it is dismissed
			// before a new one replaces it.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			dialog = cm.new TransparentProgressDialog(getSherlockActivity(),
					R.drawable.progress);
			dialog.show();
			
			// option_flag stays "alrim_flag" so processFinish updates the icon and label from the
			// reply.
			option_flag = "alrim_flag";
			url = getString(R.string.base_url) + "talk_chat_options/"+option_flag;
			onAsyncTaskProcess(option_flag, url);
			
			// The participant list goes through AsyncPostGetData, whose onPostExecute dismisses
			// the progress dialog.
			url = getString(R.string.base_url) + "talk_part_list/chat_userlist";
			onAsyncTaskProcess("talk_userlist", url);
		}

		return view;
	}

	/**
	 * Posts usr_id and talk_id to url. "talk_userlist" is routed to AsyncPostGetData; any other
	 * func_type goes to AsyncPost with this fragment as delegate, and processFinish then reads
	 * option_flag, not func_type. When the connection check fails nothing is sent and no reply
	 * arrives.
	 */
	public void onAsyncTaskProcess(String func_type, String url) {

		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("usr_id", usr_id);
		mData.put("talk_id", talk_id);
		Boolean isConn = cm.GetConnectStatus(getSherlockActivity()
				.getApplicationContext());
		if (isConn) {
			if (func_type.equals("talk_userlist")) {
				AsyncPostGetData asyncData = new AsyncPostGetData(mData,
						getSherlockActivity().getApplicationContext());
				asyncData.execute(url);
			} else {
				asyncPost = cm.new AsyncPost(mData, getSherlockActivity()
						.getApplicationContext());
				asyncPost.delegate = asyncResponse;
				asyncPost.execute(url);
			}
		}
	}

	/**
	 * Loads the participant list: the request runs off the main thread through
	 * Commons.onDoInBackground, and the XML reply is parsed and shown on the main thread.
	 */
	private class AsyncPostGetData extends AsyncTask<String, String, String> {

		private HashMap<String, String> mData = null;
		Context mContext;

		public AsyncPostGetData(HashMap<String, String> data, Context mContext) {
			mData = data;
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {

			return cm.onDoInBackground(urls, mData, mContext);
		}

		@Override
		protected void onPostExecute(String result) {

			// The progress dialog is closed before the detached check, so it is closed even when
			// the reply is dropped.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The fragment left its screen (detached) before the reply: nothing to show it in.
			if (getSherlockActivity() == null) {
				return;
			}
			Log.d(TAG, "TalkRoom Slidemenu  :: output ----->" + result);
			// An empty reply is treated as a failure and leads to the end/retry dialog below.
			if (!result.equals("")) {
				Commons parser = new Commons();
				InputStream stream;
				try {
					stream = new ByteArrayInputStream(result.getBytes("utf-8"));
					Document doc = parser.getDocument(stream);

					if (listArrays == null) {
						listArrays = new ArrayList<AlrimDataModel>();
					}
					// Each tag list spans the whole document, and the loop pairs the i-th ID, NAME
					// and so on with the i-th item purely by position.
					NodeList node = doc.getElementsByTagName("neo");
					NodeList node_item = doc.getElementsByTagName("item");
					NodeList node_id = doc.getElementsByTagName("ID");
					NodeList node_type = doc.getElementsByTagName("TYPE");
					NodeList node_name = doc.getElementsByTagName("NAME");
					NodeList node_filename = doc.getElementsByTagName("FILENAME");
					NodeList node_comment = doc.getElementsByTagName("COMMENT");
					NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
					NodeList node_partname = doc.getElementsByTagName("PART_NAME");

					item_count = node_item.getLength();
					Element e = (Element) node.item(0);
					code = parser.getValue(e, "code");

					// One row is added per "item" element, even when some of its tags fail to
					// read.
					for (int i = 0; i < item_count; i++) {

						// An exception stops reading the remaining tags for this item, which then
						// keep the previous item's values.
						try {
							if (node_id.item(i) != null) {
								id = node_id.item(i).getTextContent();
							}
							if (node_name.item(i) != null) {
								name = node_name.item(i).getTextContent();
							}
							if (node_type.item(i) != null) {
								part_type = node_type.item(i).getTextContent();
							}
							if (node_filename.item(i) != null) {
								filename = node_filename.item(i)
										.getTextContent();
							}

							if (node_comment.item(i) != null) {
								comment = node_comment.item(i).getTextContent();
							}
							if (node_install.item(i) != null) {
								install_fg = node_install.item(i)
										.getTextContent();
							}
							if (node_partname.item(i) != null) {
								part_name = node_partname.item(i)
										.getTextContent();
							}
						} catch (Exception e2) {
						}
						
						// title becomes the name of the last participant whose id differs from
						// login_id; with items for the user and one other person, it is the other
						// person's name.
						if (!id.equals(login_id)) {
							title = name;
						}
						
						Log.d(TAG, "Talk_slide --- filename --- > " +filename);
						
						listArrays.add(new AlrimDataModel(id,part_type, "", name, "", "", "",
								install_fg, comment, "", filename, "", part_name));

					}
					// With three items the header shows the group chat label; with two it shows
					// the other participant's name; when no other participant is found, title
					// stays "" and the empty-chat label is shown.
					if (item_count > 2) {
						((TextView) getSherlockActivity().findViewById(
								R.id.talkroom_tv_title)).setText(getString(R.string.group_chat));
					} else {
						((TextView) getSherlockActivity().findViewById(
								R.id.talkroom_tv_title)).setText(title);
						if (title.equals("")) {
							((TextView) getSherlockActivity().findViewById(
									R.id.talkroom_tv_title)).setText(getString(R.string.empty_chat_name));
						}
					}

				} catch (IOException e3) {
					// A read or parse failure only shows an error dialog; the list update below
					// still runs with the code already held.
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(
							new ContextThemeWrapper(getSherlockActivity(),
									R.style.Sherlock___Theme_Light));

					alt_bld.setMessage(getString(R.string.get_data_error))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = alt_bld.create();
					alert.show();
				}

				// The list is shown only for code "00" with at least one item. The adapter is
				// created once per view and refreshed on later loads.
				if (code.equals("00") && item_count != 0) {
					if (listAdapter == null) {
						listAdapter = new TalkListAdapter(
								getSherlockActivity(), listArrays,
								"chat_userlist", false);
						listView.setAdapter(listAdapter);
					} else {
						listAdapter.notifyDataSetChanged();
					}
				}

			} else {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new ContextThemeWrapper(getSherlockActivity(),
								R.style.Sherlock___Theme_Light));

				alt_bld.setMessage(getString(R.string.common_code_01))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.end),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// End finishes every activity registered in
										// Commons.actList.
										for (int i = 0; i < Commons.actList
												.size(); i++) {
											Commons.actList.get(i)
													.finish();
										}
										dialog.cancel();
									}
								})
						.setNegativeButton(getString(R.string.retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Retry repeats only the participant-list request, not the
										// flag request.
										String url = getString(R.string.base_url) + "talk_part_list/chat_userlist";
										onAsyncTaskProcess("talk_userlist", url);
									}
								});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		}

	}

	/**
	 * Nothing extra is saved; the retained instance keeps its fields across configuration changes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Handles every AsyncPost reply: the initial flag load, the on/off toggle and the leave
	 * request, told apart by option_flag. An empty reply is ignored.
	 */
	@Override
	public void processFinish(String result) {
		Log.d(TAG, "result -- ETC ---------->"+result);
		if (!result.equals("")) {
			Commons parser = new Commons();
			InputStream stream = null;
			try {
				// UTF-8 is a charset every Java platform must support, so the encoding exception
				// is not expected here.
				stream = new ByteArrayInputStream(result.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e1) {
			}
			Document doc = parser.getDocument(stream);

			if (listArrays == null) {
				listArrays = new ArrayList<AlrimDataModel>();
			}
			NodeList node = doc.getElementsByTagName("neo");
			NodeList node_item = doc.getElementsByTagName("item");
			NodeList node_alrim_flag = doc.getElementsByTagName("ALRIM_FLAG");

			item_count = node_item.getLength();
			Element e = (Element) node.item(0);

			code = parser.getValue(e, "code");
			
			if (option_flag.equals("alrim_flag")) {
				try {
					alrim_flag = node_alrim_flag.item(0).getFirstChild()
							.getNodeValue();
				} catch (Exception e1) {
					// 플래그가 없으면 ON으로 처리
					alrim_flag = "Y";
				}
				try {
					if (alrim_flag.equals("Y")) {
						// "Y" shows the highlighted icon and "ON" in the tab_bottom_line colour;
						// any other value shows the plain icon and "OFF" in white.
						iv_alrim.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.notice_icon_o_44x44_));
						
						tv_alrim.setText("ON");
						tv_alrim.setTextColor(getSherlockActivity()
								.getResources().getColor(R.color.tab_bottom_line));
					} else {
						iv_alrim.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.notice_icon_44x44));
						tv_alrim.setText("OFF");
						tv_alrim.setTextColor(getSherlockActivity()
								.getResources().getColor(R.color.White));
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				
				
			}
			

			try {
				// The icon and label follow the requested state once the server accepts it. alrim_flag
				// is updated so the next tap sends the opposite request.
				if (option_flag.equals("alrim_on") && code.equals("00")) {
					alrim_flag = "Y";
					iv_alrim.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.notice_icon_o_44x44_));
					tv_alrim.setText("ON");
					tv_alrim.setTextColor(getSherlockActivity()
							.getResources().getColor(R.color.tab_bottom_line));
				}
				if (option_flag.equals("alrim_off") && code.equals("00")) {
					alrim_flag = "N";
					iv_alrim.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.notice_icon_44x44));
					tv_alrim.setText("OFF");
					tv_alrim.setTextColor(getSherlockActivity()
							.getResources().getColor(R.color.White));
				}
			} catch (Exception ee) {
				Log.d(TAG, "Exception ee -- > "+ee);
			}
			
			// Once the server accepts the leave, the local chat data for talk_id is deleted and the
			// stored talk_id cleared. It then opens TalkFrame on the talk list and finishes this activity.
			if (option_flag.equals("exit") && code.equals("00")) {
				// 내부db 삭제처리
				if (option_flag.equals("exit")) {
					db.delete(talk_id);
				}

				SharedPreferences sPref;
				sPref = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
				SharedPreferences.Editor sEdit = sPref.edit();
				// The stored talk_id is cleared so later screens do not reopen the room that was
				// left.
				sEdit.putString("talk_id", "");
				sEdit.commit();

				try {

					Intent intent;
					intent = new Intent(getSherlockActivity()
							.getApplicationContext(), TalkFrame.class);
					intent.putExtra("slide_toggle", "talklist");
					// The current activity is finished right after TalkFrame starts, so Back does
					// not return to the left room.
					getSherlockActivity().startActivityForResult(intent, 0);
					getSherlockActivity().finish();
					// Below API 16 the platform fade-out is used; newer versions use the app's
					// panel hide animation.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						getSherlockActivity().overridePendingTransition(0,
								android.R.anim.fade_out);
					} else {
						getSherlockActivity().overridePendingTransition(0,
								R.anim.mini_apps_edit_panel_hide_anim);
					}
				} catch (Exception e1) {
				}
			}

		}
	}

}
