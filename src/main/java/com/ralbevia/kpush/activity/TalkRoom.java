/*
 * Runs one chat room: it shows the room's messages from the local TalkDBHelper database, posts
 * typed messages to the server, and polls the server for new ones. onResume starts a Timer that
 * calls onAsyncTaskProcess with "new_data" every tick. AsyncPostGetData stores unseen rows and
 * appends them to the list, then chains a "confirm" request that AsyncPostGetConfirm uses to
 * update read counts and reload the list. The open room's talk_id is kept in default
 * SharedPreferences while the screen is in front, and cleared on pause or leave. Scrolling to the
 * top asks the database for 50 older rows, and back posts an exit or close request whose
 * processFinish reply returns to TalkFrame.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.TalkDBHelper;
import com.ralbevia.kpush.extend.TalkRoomAdapter;
import com.ralbevia.kpush.fragment.TalkRoomSlideMenu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "ShowToast", "InlinedApi" })
public class TalkRoom extends SlidingFragmentActivity implements Commons.AsyncResponse{
	private static final String TAG = "TalkRoom";
	private static final int CHAT_CONTENT = 100;
	private SlidingMenu sm;
	// Request parameters of the latest onAsyncTaskProcess call. It is replaced by a new map on
	// each call, and each task keeps the map it was given.
	private  HashMap<String, String> mData      = null;
	// Shared helper whose actList, notiData, connection check, HTTP post and XML parsing are all
	// used through this instance.
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	TalkDBHelper db = null;
	// Rows shown by the list. The confirm task and the first-reply branch reassign it, but
	// prepending older rows changes it in place.
	ArrayList<AlrimDataModel> listArrays;
	// Scratch list used only while prepending older rows, and emptied again afterwards.
	ArrayList<AlrimDataModel> listArrays2;
	TalkRoomAdapter listAdapter;
	ListView listView;
	Timer mTimer;
	TimerTask mTask;
	Button  btnToggle;
	EditText et_message=null;
	// Per-row values filled while parsing a new_data reply and used to build the inserted row.
	// Because they are fields, a value that is not read again keeps the previous row's value.
	private      String id = "";
	private      String name = "";
	private      String message = "";
	private      String date = "";
	private      String datetime = "";
	private      String type = "";
	private      String code = "";
	private      String usr_id = "";
	private      String send_id = "";
	// Stays empty until the room exists. While it is empty, a new_data reply sets the room id from
	// TALK_ID instead of storing rows.
	private      String talk_id = "";
	private      String receive_ids = "";
	private      String filename = "";
	private      String option_flag = "";
	String noti_talk         = "";
	String noti_alrim        = "";
	// Blocks a second send until a data reply arrives. An empty message and every data reply set
	// it false again.
	private Boolean   is_send     = false;
	// Set by the first back press, so later presses do nothing while the exit or close request is
	// pending.
	private Boolean   is_close    = false;
	// Re-entry guard for onScroll while older rows are being loaded.
	private Boolean   is_scroll   = false;
	// False until the first row is stored here, so that row scrolls the list to the end once.
	private Boolean   is_first    = false;
	int confirm_check_count    = 0;
	// Value from db.selectMaxId for this room, sent as max_id. The Timer thread, the UI thread and
	// the confirm task's background thread all write it.
	int max_id                 = 0;
	int alrim_count            = 0;
	// Number of item elements in the last parsed reply, written by both tasks' onPostExecute.
	int item_count             = 0;
	Activity mContext          = this;
	AlarmManager am            = null;
	PendingIntent pi           = null;
	BroadcastReceiver br	   = null;
	Commons.AsyncResponse asyncResponse = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		super.onActivityResult(requestCode, resultCode, Data);
	}
	
	@Override
	protected void onPostResume(){
		super.onPostResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so the options request can give this activity to Commons.AsyncPost as its delegate,
		// which then calls processFinish.
		asyncResponse = this;
		
		db = new TalkDBHelper(this);
		// Registered so the no-network dialog's confirm button can finish every listed activity,
		// this one included.
		cm.actList.add(this);
		// Custom Title Setting
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.talk_room_title);
		getSupportActionBar().show();

		btnToggle = (Button) findViewById(R.id.btn_title_toggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard first, then opens or closes the sliding menu.
				InputMethodManager imm = (InputMethodManager) TalkRoom.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				toggle();
			}
		});
		
		setBehindContentView(R.layout.slide_menu);
		setContentView(R.layout.talk_room);
		
		final Intent intent = getIntent();
		talk_id = intent.getStringExtra("talk_id");
		receive_ids = intent.getStringExtra("receive_ids");
		if(talk_id == null){
			talk_id = "";
		}
		
		// Only an existing room is saved to preferences and given a menu here. For a new room,
		// both happen when the first data reply supplies TALK_ID.
		if(!talk_id.equals("")){
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor sEdit = sPref.edit();
			sEdit.putString("talk_id", talk_id);
			sEdit.putString("invite_talk_id", talk_id);
			sEdit.commit();
			//메뉴 역시 talk_id가 있어야 데이터를 가져온다.
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, new TalkRoomSlideMenu())
			.commit();
		}
		
		
		
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.RIGHT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Rebuilds the menu fragment each time the menu opens, so it reads the current talk_id
		// even when that id was set after onCreate.
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {            
	        public void onOpened() {
	        	getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, new TalkRoomSlideMenu())
				.commit();
	        }
	    });

		

		/*====== list view adapter setting =======*/
		listView = (ListView) findViewById(R.id.talkroom_list);
		listArrays  = new ArrayList<AlrimDataModel>();
		listArrays2  = new ArrayList<AlrimDataModel>();
		
		// Keeps the keyboard hidden when the room opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		usr_id = sPref.getString("usr_id", "");
		
		et_message = (EditText) findViewById(R.id.talk_tv_chat);
		et_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires on both gaining and losing focus and pins the list to its last row either
                // way.
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listView.setSelection(listAdapter.getCount() - 1);
            }

        });
		et_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
            	listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listView.setSelection(listAdapter.getCount()-1);
            }

        });
		
		Button btn_send = (Button) findViewById(R.id.talk_btn_send);
		btn_send.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Send guard: a tap while a send is pending does nothing.
				if(is_send == false){
					is_send = true;
					
					String message = et_message.getText().toString();
					// Quotes and backslashes are replaced by fixed placeholder tokens before
					// sending. The unescaped text is used only to test for emptiness.
					String msg = message.replace("'", "NEODAYSCHA2");
						   msg = msg.replace("\"", "NEODAYSCHA3");
						   msg = msg.replace("\\", "NEODAYSCHA4");
						   
					// The input is cleared before the empty check, so an empty tap also leaves it
					// empty and releases the guard below.
					et_message.setText("");
					
					if(!message.equals("")){
						String url = getString(R.string.base_url) + "talk_chat";
						// The send carries the stored max id, and its reply goes through the same
						// AsyncPostGetData path as a poll.
						max_id = db.selectMaxId(talk_id);
						onAsyncTaskProcess("send", url, msg, String.valueOf(max_id));
					}else{
						is_send = false;
					}
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {	
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Only one load runs at a time; later onScroll calls return at once until the
            	// guard is released.
            	if(!is_scroll){
            		is_scroll = true;

                    // Loads only when the first row is visible and the list is not empty.
                    if(firstVisibleItem == 0 && totalItemCount != 0){
                    	//최상위에 있거나 첫로딩시 데이터가 있을경우만 실행
                    	
                    	
                    	int this_position = 0; //현재 위치
                    	int idx =               0; //새로가져온집합의끝

                		int count = 0;
                	
                		// Counts loaded rows whose section is 0; rows in other sections do not
                		// change the offset.
                		for(int i = 0; i < listArrays.size(); i++){
                			if(listArrays.get(i).getSection() == 0){
                				count++;
                			}	
                		}
                		
                		// Stops once every stored row for the room is already loaded.
                		if(count >= db.getCount(talk_id)){
                			is_scroll = false;
                    		return;
                    	}
                		
                		if(count != 0){
                			// Offset passed to selectAll. With 120 stored rows and 50 loaded, idx
                			// is 70; with nothing counted it stays 0.
                			idx = db.getCount(talk_id) - count;
                		}
           
                		listArrays2 = db.selectAll(50, idx, talk_id);
                		if(listArrays != null && listArrays2 != null){
                			this_position = listArrays2.size(); //현재 위치 리스트 추가를 위한 계산
                			// Older rows go first, then the current ones, and listArrays itself is
                			// refilled in place rather than replaced.
                			listArrays2.addAll(listArrays);
            		        listArrays.clear();
            		        listArrays.addAll(listArrays2);
            		        listArrays2.clear();
                			listAdapter.notifyDataSetChanged();
                			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            // Selects the last of the added older rows. With 50 prepended the
                            // selection is index 49, just before the row that was on top.
                            listView.setSelection(this_position-1);
                		}
                    }
            		
                    
                    // Released on every path that passed the guard, including when the list is not
                    // at the top.
                    is_scroll = false;
            	}
            }
        });
				
		// Initial load for an existing room passes 50 and the stored row count. The first-reply
		// branch uses the same arguments.
		if(!talk_id.equals("")){
			int count = db.getCount(talk_id);
			listArrays = db.selectAll(50, count, talk_id);
		}
		
		// selectAll may give null, so an empty list keeps the adapter valid.
		if(listArrays == null){
			listArrays = new ArrayList<AlrimDataModel>();
		}
		
		listAdapter = new TalkRoomAdapter(this, listArrays);
		listView.setAdapter(listAdapter);
		listView.invalidate();
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    listView.setSelection(listAdapter.getCount() - 1); //마지막 위치로 이동
	}
	
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		switch (keycode) {
			
			// The hardware menu key opens or closes the sliding menu instead of the default menu.
			case KeyEvent.KEYCODE_MENU:
				toggle();
				return true;
		}
	
		return super.onKeyUp(keycode, e);
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor sEdit = sPref.edit();
		// Marks this room as the one on screen. onPause and processFinish set the key back to
		// empty.
		sEdit.putString("talk_id", talk_id);
		sEdit.commit();
		
		mTask = new TimerTask(){
			@Override
			public void run(){
				
				final String url = getString(R.string.base_url) + "talk_chat";
				
				try{
					// A failed read is only logged, and the request below then sends whatever
					// max_id held before.
					max_id = db.selectMaxId(talk_id);
				}catch(Exception ex){
					Log.d(TAG, "TimerTask Ex --- > " + ex);
				}
				
				try{
					//Notification Talk Clear
					if(cm.notiData.get("last_notification_type") == null || cm.notiData.get("talk_id") == null){
						cm.notiData.put("last_notification_type", "");
						cm.notiData.put("talk_id", "");
					}
					
					NotificationManager nm = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
					
					Log.d(TAG, "notification room data11111 -- > " + cm.notiData );
			
					// Cancels the talk notification and empties notiData only when the latest
					// notification was a talk for this same room.
					if(cm.notiData.get("last_notification_type").equals("talk")){
						if(cm.notiData.get("talk_id").equals(talk_id)){
							if (nm != null){ nm.cancel(8586); }
							cm.notiData.clear();
						}
					}
					
				} catch ( Exception ee ) {
					ee.printStackTrace();
				}
				
				//Talk 실시간 데이터 . (infinite loop)
				// Started on the UI thread, where the no-network dialog can be shown.
				runOnUiThread(new Runnable() {
					public void run() {
						onAsyncTaskProcess("new_data", url, "", String.valueOf(max_id));
					}
				});
			}
		};
		
		// A new Timer is needed on every resume, because onPause cancels the old one and a
		// cancelled Timer cannot schedule again.
		mTimer = new Timer();
		// Polls every 1500 ms, starting at once, on the Timer thread. Each tick starts a new_data
		// request on the UI thread, and each non-empty reply then starts a confirm request.
		mTimer.schedule(mTask, 0, 1500);
		
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor sEdit = sPref.edit();
		// Clears the on-screen room key set in onResume and stops polling until the next resume.
		sEdit.putString("talk_id", "");
		sEdit.commit();
		mTimer.cancel();
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, so the activity ends only when the options reply reaches
		// processFinish.
		if(!is_close){
			is_close = true;
			max_id = db.selectMaxId(talk_id);
			// With no stored message (max_id 0) the room is exited; otherwise it is only closed.
			if(max_id == 0){
				String url = getString(R.string.base_url) + "talk_chat_options/exit";
				onAsyncTaskProcess("options", url, "", "");
			}else{
				String url = getString(R.string.base_url) + "talk_chat_options/close";
				onAsyncTaskProcess("options", url, "", "");
			}			
		}
	}
	
	// Posts one request of the given kind with a fresh parameter map. new_data and send go to
	// AsyncPostGetData, confirm goes to AsyncPostGetConfirm, and anything else goes to
	// Commons.AsyncPost, whose reply arrives in processFinish. Without a connection it shows a
	// dialog instead.
	public void onAsyncTaskProcess(String func_type, String url, String message, String max_id){
		mData	   = new HashMap<String,String> ();
		mData.put("usr_id",	           usr_id);
		mData.put("talk_id",           talk_id);
		mData.put("max_id",            max_id);
		mData.put("receive_ids", receive_ids);
		mData.put("message",           message);
		Log.d(TAG, "mData!!!! === > " + mData);
		
		if (cm.GetConnectStatus(getApplicationContext())) {
			if(func_type.equals("new_data") || func_type.equals("send")){
				AsyncPostGetData aGetData = new AsyncPostGetData(mData, mContext);
				aGetData.execute(url);
				
			}else if(func_type.equals("confirm")){
				// The confirm task gets the application context, while the data task gets the
				// activity.
				AsyncPostGetConfirm aConfirm = new AsyncPostGetConfirm(mData, getApplicationContext());
				aConfirm.execute(url);
				
			}else{
				asyncPost = cm.new AsyncPost(mData, getApplicationContext());
				// Routes the options reply to processFinish on this activity.
				asyncPost.delegate = asyncResponse;
				asyncPost.execute(url);
			}
		}else{
			// Network Connection Error
			final       String f_message = message;
			final       String f_func_type = func_type;
			final       String f_url = url;
			
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(
					false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirm finishes every activity registered in cm.actList.
					for (int i =0; i < cm.actList.size(); i++){
						cm.actList.get(i).finish();
					}
					dialog.cancel();
				}
				}).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retry reads max_id again, so a retried options request sends the stored max
					// id rather than the empty string of the first try.
					int max_id = db.selectMaxId(talk_id);
					onAsyncTaskProcess(f_func_type, f_url, f_message, String.valueOf(max_id));
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "processFinish :: output -- > " + output);
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor sEdit = sPref.edit();
		sEdit.putString("talk_id", "");
		sEdit.commit();
		
		mTimer.cancel();
		
		Intent intent = new Intent(getApplicationContext(), TalkFrame.class);
		intent.putExtra("slide_toggle", "talklist");
		startActivityForResult(intent, 0);
		finish();
		// Chooses the exit animation by SDK level: the platform fade before Jelly Bean, and the
		// app's own animation from then on.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			overridePendingTransition(0, android.R.anim.fade_out);
		} else {
			overridePendingTransition(0, R.anim.mini_apps_edit_panel_hide_anim);
		}
	}
	
	// The data and confirm tasks' error dialog, shown on the UI thread with the activity.
	private void showGetDataError() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Sherlock___Theme_Light));
		alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(
				false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	// Posts a confirm_count request. In the background it stores each item's NOT_CONFIRM_COUNT
	// against its ID and passes the smallest ID to updatePrevConfirm. onPostExecute then reloads
	// the list and applies the same reply again on the UI thread.
	private class AsyncPostGetConfirm extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;
		Context mContext;
		
		public AsyncPostGetConfirm(HashMap<String, String> data, Context mContext) {
			this.mData = data;
			this.mContext = mContext;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String str = cm.onDoInBackground(params, mData, mContext);
	        Log.d(TAG, "doInBackground :: params -- > " + params);
	        Log.d(TAG, "m.onDoInBackground(params, mData, mContext) :: str -- > " + str);
	        
	        // An empty reply skips all parsing but is still passed to onPostExecute.
	        if(!str.equals("")){
	        	confirm_check_count++;
	        	
	        	try {
					InputStream stream 			       = new ByteArrayInputStream(str.getBytes("utf-8"));
					Document doc 				       = cm.getDocument(stream);
					NodeList node 		               = doc.getElementsByTagName("neo");
					NodeList node_item                 = doc.getElementsByTagName("item");
					// The ID and NOT_CONFIRM_COUNT lists are read by the same index as item, so
					// the nth ID pairs with the nth count.
					NodeList node_id          		   = doc.getElementsByTagName("ID");
					NodeList node_confirm_count        = doc.getElementsByTagName("NOT_CONFIRM_COUNT");
			        
					// Locals: the data task's onPostExecute reads the item_count and code fields
					// on the UI thread meanwhile.
					int item_count = node_item.getLength();
					Element e     		             = (Element)node.item(0);
					String code   		             = cm.getValue(e, "code");
					
					// For IDs 41, 38 and 45, the loop ends with 38.
					int last_confirm_id = 0;
					
					if(item_count != 0){
						for(int i = 0; i < item_count; i++){
							try{
								String confirm_id = node_id.item(i).getFirstChild().getNodeValue();
								String confirm_count = node_confirm_count.item(i).getFirstChild().getNodeValue();
							
								// keep the smallest confirmed id
								if(last_confirm_id == 0){
									last_confirm_id = Integer.parseInt(confirm_id);
								}else{
									if(last_confirm_id >= Integer.parseInt(confirm_id)){
										last_confirm_id = Integer.parseInt(confirm_id);
									}
								}
								
								db.updateConfirm(confirm_id, confirm_count);
							}catch(Exception e2){
								Log.d(TAG, "Exception e2 -- > " + e2);
							}
						}
						
						db.updatePrevConfirm(last_confirm_id, talk_id);
					}else{
						// With no items, the stored max id is passed to updatePrevConfirm instead.
						max_id = db.selectMaxId(talk_id);
						db.updatePrevConfirm(max_id, talk_id);
					}
				} catch (Exception e) {
					// Shown on the UI thread, with the activity as its context.
					runOnUiThread(new Runnable() {
						public void run() {
							showGetDataError();
						}
					});
				}
	        }
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "@@onPostExecute result ===> " + result);
			
			// Reloads as many rows as are loaded now, so rows added by scrolling up stay; 100
			// loaded rows reload as 100.
			if(!talk_id.equals("")){
				int count = db.getCount(talk_id);
				int limit = listArrays.size();
				listArrays = db.selectAll(limit, count, talk_id);
			}
			
			if(listArrays == null){
				listArrays = new ArrayList<AlrimDataModel>();
			}
			
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			listAdapter.swapItems(listArrays);
    	    listView.invalidate();
    	    
    	    //------------------------- confirm
    	    
    		InputStream stream;
    				
			// Parses the same reply again on the UI thread and also sets the item_count and code
			// fields. Any exception ends in the empty catch below.
			confirm_check_count++;
			
    		try {
				stream  = new ByteArrayInputStream(result.getBytes("utf-8"));
				Document doc 				       = cm.getDocument(stream);
				NodeList node 		               = doc.getElementsByTagName("neo");
				NodeList node_item                 = doc.getElementsByTagName("item");
				NodeList node_id          		   = doc.getElementsByTagName("ID");
				NodeList node_confirm_count        = doc.getElementsByTagName("NOT_CONFIRM_COUNT");
		        
				item_count = node_item.getLength();
				Element e     		             = (Element)node.item(0);
				code          		             = cm.getValue(e, "code");
				
				int last_confirm_id = 0;
				
				if(item_count != 0){
					for(int i = 0; i < item_count; i++){

						try{
							String confirm_id = node_id.item(i).getFirstChild().getNodeValue();
							String confirm_count = node_confirm_count.item(i).getFirstChild().getNodeValue();
						
							if(last_confirm_id == 0){
								last_confirm_id = Integer.parseInt(confirm_id);
							}else{
								if(last_confirm_id >= Integer.parseInt(confirm_id)){
									last_confirm_id = Integer.parseInt(confirm_id);
								}
							}
							
							db.updateConfirm(confirm_id, confirm_count);
							
							// After each item, the list is reloaded from the database with the
							// current size as limit.
							if(!talk_id.equals("")){
								int count = db.getCount(talk_id);
								int limit = listArrays.size();
								listArrays = db.selectAll(limit, count, talk_id);
								listAdapter.notifyDataSetChanged();
							}
						}catch(Exception e2){
							Log.d(TAG, "Exception e2 -- > " + e2);
						}
					}
					
					// Gets the smallest ID found, as in the background pass.
					db.updatePrevConfirm(last_confirm_id, talk_id);
					
					if(listArrays == null){
						listArrays = new ArrayList<AlrimDataModel>();
					}
					
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					listAdapter.swapItems(listArrays);
		    	    listView.invalidate();
				}
				
			} catch (Exception e) {
			}
		}
	}
	
	// Posts new_data or send, then on the UI thread stores unseen rows and appends them to the
	// list. While the room has no id, it takes the id from the reply and loads the room instead.
	// After a non-empty reply it always starts a confirm request.
	private class AsyncPostGetData extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;
		Context mContext;
		
		public AsyncPostGetData(HashMap<String, String> data, Context mContext) {
			this.mData = data;
			this.mContext = mContext;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return cm.onDoInBackground(params, mData, mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "onPostExecute :: result -- > " + result);
			
			// An empty reply leaves the list untouched and starts no confirm request.
			if(!result.equals("")){
				InputStream stream;
				try {
					stream = new ByteArrayInputStream(result.getBytes("utf-8"));
					Document doc 				       = cm.getDocument(stream);
					NodeList node 		               = doc.getElementsByTagName("neo");
					NodeList node_item                 = doc.getElementsByTagName("item");
					NodeList node_id          		   = doc.getElementsByTagName("ID");
					NodeList node_send_id              = doc.getElementsByTagName("SEND_ID");
					NodeList node_name                 = doc.getElementsByTagName("NAME");
					NodeList node_message              = doc.getElementsByTagName("MESSAGE");
					NodeList node_date                 = doc.getElementsByTagName("DATE");
					NodeList node_talk_id              = doc.getElementsByTagName("TALK_ID");
					NodeList node_type                 = doc.getElementsByTagName("TYPE");
					NodeList node_filename             = doc.getElementsByTagName("PROFILE_IMG");
			        
					item_count = node_item.getLength();
					Element e     		             = (Element)node.item(0);
					// Only a reply whose code is 00 stores rows.
					code          		             = cm.getValue(e, "code");
					for(int i = 0; i < item_count; i++){
						if(!talk_id.equals("")){
							try {
								
								// An empty element reads as "". These are fields, so a row whose
								// value fails to read keeps nothing new and is dropped by the
								// catch below.
								if(node_id          != null) {id          = node_id.item(i).getTextContent();}
								if(node_name        != null) {name        = node_name.item(i).getTextContent();}
								if(node_send_id     != null) {send_id     = node_send_id.item(i).getTextContent();}
								if(node_message     != null) {message     = node_message.item(i).getTextContent();}
								if(node_date        != null) {datetime    = node_date.item(i).getTextContent();}
								if(node_type        != null) {type        = node_type.item(i).getTextContent();}
								if(node_filename    != null) {filename    = node_filename.item(i).getTextContent();}
								
								// A row already stored under its ID is skipped, so repeated poll
								// replies never add it twice.
								if(db.select(id) == null){
									if(code.equals("00")){
										// date keeps the first ten characters of datetime. A
										// shorter value throws, and the empty catch drops that
										// row.
										date = datetime.substring(0, 10);
										db.insert(new AlrimDataModel(id, talk_id, name, send_id, message, date, datetime, type, filename, "", 0, ""));
										AlrimDataModel dataModel = db.select(id);
										listArrays.add(dataModel);
										listAdapter.notifyDataSetChanged();
										
										// Scrolls to the end only for the reply to this user's
										// send, or for the first row stored here.
										if(is_send == true || is_first == false) {
											is_send = false;
											is_first = true;
											listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
											listView.setSelection(listAdapter.getCount()-1);
										}
									}
								}								
							} catch ( Exception e1 ) {
								
							}
						} else {
							// Reached only while talk_id is empty. The first item's TALK_ID
							// becomes the room id, so later items of the same reply take the
							// branch above and are stored.
							is_send = false;
							
							if(node_talk_id          != null) {talk_id          = node_talk_id.item(i).getFirstChild().getNodeValue();}
							if(!talk_id.equals("")){
								SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(TalkRoom.this.getApplicationContext()).edit();
								sEdit.putString("talk_id", talk_id);
								sEdit.putString("invite_talk_id", talk_id);
								sEdit.commit();
								//메뉴 역시 talk_id가 있어야 데이터를 가져온다.
								getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.menu_frame, new TalkRoomSlideMenu())
								.commit();
							}
							
							if(!talk_id.equals("")){
								int count = db.getCount(talk_id);
								// Replaces the adapter with a new one over the room's stored rows,
								// but only when the database already has rows for the new id.
								if(count != 0){
									listArrays = db.selectAll(50, count, talk_id);
									listAdapter = new TalkRoomAdapter((Activity) mContext, listArrays);
									listView.setAdapter(listAdapter);
									listView.invalidate();
									listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							        listView.setSelection(listAdapter.getCount()-1); //마지막 위치로 이동
								}
							}
						}
					}
					
					//talk room confirm count getting loop
					String url = getString(R.string.base_url) + "talk_chat_options/confirm_count";
					// Each non-empty reply chains into a confirm request with a freshly read
					// max_id.
					max_id = db.selectMaxId(talk_id);
					onAsyncTaskProcess("confirm", url, "", String.valueOf(max_id));

				} catch (IOException e) {
					// Only an IOException shows the error dialog here.
					showGetDataError();
				}	
			}

			// Releases the send guard after every data reply, the empty one included.
			is_send = false;
		}
	}
}
