/*
 * Loads a server list of talk rooms, address groups or campus lecture groups, parses the XML reply
 * into AlrimDataModel rows and shows them in a ListView through TalkListAdapter. onCreate reads
 * the "type" argument set by newInstance and starts the first load through onAsyncTaskProcess;
 * each AsyncPost hands its reply back to processFinish, which rebuilds or extends listArrays and
 * the adapter. Badge counts are fetched separately by getTalkCount and written into the host
 * activity's views through TalkInterface. Back-key handlers either request the parent part through
 * onAsyncPost or, at top level, need a second press within 2.5 s to finish every activity in
 * cm.actList. A local "custom-event" broadcast, registered in onCreate and removed in onDestroy,
 * refreshes the counts and, for talklist, reloads the list from offset 0.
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
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.TalkFrame;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.TalkListAdapter;
import com.ralbevia.kpush.neoInterface.TalkInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "ValidFragment", "ResourceAsColor", "ShowToast", "NewApi" })
public class TalkFragment extends SherlockFragment implements Commons.AsyncResponse {
	
	private final static String TAG = "TalkFragment";
	// Host activity cast in onAttach; getBadgeCount reads its badge views to show the alrim, talk
	// and new counts.
	TalkInterface talkInterface;
	
	// Request parameters, rebuilt from scratch on every onAsyncTaskProcess call.
	private HashMap<String, String> mData = null;
	// List URL last built by onCreate or a back handler; onAsyncTaskProcess builds its own local
	// URL instead of reading this one.
	private String mUrl = "";
	public View rootView = null;

	// True only while the latest request came from a "refresh" call; passed into every
	// TalkListAdapter built in processFinish.
	public Boolean is_refresh= false;
	
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // Progress overlay shown only for searches; dismissed at the start of the next
    // onAsyncTaskProcess or when processFinish runs.
    Commons.TransparentProgressDialog dialog = null;
    private Boolean scroll_update_flag = false;
    Boolean isChecked = false;
	
	EditText et_search;
	ListView listView;
	
	// Rows from the parsed replies; for talklist it keeps growing across replies until a refresh
	// resets it, for other types it is replaced on each reply.
	ArrayList<AlrimDataModel> listArrays;
	ArrayList<AlrimDataModel> listArraysTemp;
	// Null until the first reply that builds it and again right after a swipe refresh; the back
	// handlers read it inside try blocks for that reason.
	TalkListAdapter listAdapter;
	SherlockActivity mActivity;
	SherlockFragment mSherlockFragment;
	GridView gridView;
	// One per page (addr and campus are two instances), so the count shows on the page it counts.
	public TextView talklist_chat_count;
	
    // Scratch fields refilled for each parsed item; a field that the current frag_type branch does
    // not read keeps the value left by an earlier row or reply.
    private String id = "";
    private String count = "";
    private String rcp_count = "";
    private String name = "";
    private String type = "";
    private String lect_class = ""; 
    private String message = "";
    private String date = "";
    private String filename = "";
    private String comment = "";
    // Stays "0" in this code, because onAsyncTaskProcess has a parameter of the same name that
    // shadows it; processFinish scrolls to it and its retry button sends it.
    private String offset = "0";
    private String install_fg = "";
    private String part_name = "";
    private String grade = "";
    
    // Result code read from the first "neo" element of the latest reply; "00" together with at
    // least one item lets processFinish update the adapter.
    private String code = "";
    private String usr_id = "";
    private ImageView iv_search;
    // Starts as the "type" argument; the search actions switch it to "addr_search" and the search
    // box back handler switches it back to "addr".
    private String frag_type = "";
    private SwipeRefreshLayout swipeRefresh;
    
    String usr_type = "";
    String uri_string = "";
    
    // Set to "refresh" by the broadcast receiver and not cleared anywhere in this class, so from
    // then on each reply starts a fresh listArrays.
    String serviceFlag = "";
    String r_type = "";
    
	// Static, so it is shared by every instance; it flips on each back key event, and the back
	// logic runs only on events where it was already true.
	public static boolean backtwice = false;
	// Static; true when the current list held a "BEFORE_PART" row, meaning back navigates to a
	// parent part instead of counting toward exit.
	public static boolean beforepart = false;
    
    // The key listeners declare their own field with this name, so this public field is not the
    // one they arm and reset.
    public Boolean doubleBackToExitPressedOnce = false;
    private AlertDialog dlg;
	
    // Number of "item" elements in the latest reply; 0 keeps processFinish from touching the
    // adapter in its final step.
    int item_count = 0;
    
    // Set to this fragment in onCreate and assigned as the delegate of every AsyncPost.
    Commons.AsyncResponse asyncResponse = null;
    @Override
    public void onAttach(Activity activity) {
        // Fails at attach time when the host does not implement TalkInterface, so the later cast
        // and the badge updates can rely on it.
        super.onAttach(activity);
        
        if(!(activity instanceof TalkInterface)) {
            throw new ClassCastException("Parent container must implement the Interface");
        }
        
        talkInterface = (TalkInterface)activity;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);
        asyncResponse = this;
        // getArguments() is dereferenced directly, so the fragment has to be created through
        // newInstance or otherwise carry a "type" argument.
        frag_type = getArguments().getString("type");
        // Paired with the unregister call in onDestroy; the receiver reloads counts and the
        // talklist whenever "custom-event" is sent locally.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event"));

        listArrays = new ArrayList<AlrimDataModel>();
        listArraysTemp = new ArrayList<AlrimDataModel>();
        
    	// For example, a "campus" fragment gets base_url + "talk_part_list/campus".
    	mUrl = getString(R.string.base_url) + "talk_part_list/"+frag_type;
        // usr_type is read here, before onCreateView runs, which lets onCreateView hide the search
        // row for "S" users.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
        usr_id = prefs.getString("usr_id", "");
        usr_type = prefs.getString("usr_type", "");
        
        // The first load starts before the view exists; processFinish uses rootView and listView,
        // so the reply has to arrive after onCreateView has run.
        onAsyncTaskProcess("normal", "");
        getTalkCount();
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	// Requests the list for one part, used by the back handlers to step to a parent. For talklist
	// the code goes out as talk_id; otherwise an empty lect_class sends part_code, and a non-empty
	// one sends lect_id plus lect_class. The reply goes to processFinish.
	public void onAsyncPost(String mUrl, String part_code, String lect_class) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
		String usr_id = prefs.getString("usr_id", "");
		
    	HashMap<String, String> mData = new HashMap<String, String>();
    	mData.put("usr_id", usr_id);
    	if(frag_type.equals("talklist")){
    		mData.put("talk_id", part_code);
    	}else{

        	if(lect_class.equals("")){
        		mData.put("part_code", part_code);
        	}else{
        		// A part code of "-" is sent as an empty lect_id; any other code is sent
        		// unchanged.
        		mData.put("lect_id", (part_code.equals("-")?"":part_code));
            	mData.put("lect_class", lect_class);
        	}
    	}
    	
    	if(frag_type.equals("addr_search")){
			// In search mode part_code is always added, so a lect_id request also carries
			// part_code.
			mData.put("part_code", part_code);
    	}
    	Log.d(TAG, "url -->" + mUrl);
    	Log.d(TAG, "part_code -->" + part_code);
    	asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
    	asyncPost.delegate = asyncResponse;
        asyncPost.execute(mUrl);
	}
	
    @Override
    public void onResume() { 
    	super.onResume();
    	Log.d(TAG, "on Resume !!");
    	// The root view has to be focusable in touch mode to receive key events, including back.
    	getView().setFocusableInTouchMode(true);
    	getView().setOnKeyListener( new View.OnKeyListener() { 
    		private boolean doubleBackToExitPressedOnce;
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			if (keyCode == KeyEvent.KEYCODE_BACK ) {
    				// onKey fires for both key down and key up; act on every second event
    				if(backtwice) {
    					try {
            				beforepart = false;
            				String part_code = "";
            				// Each row typed "BEFORE_PART" triggers its own request: the row id is
            				// the parent part code and getQue() is passed as lect_class.
            				for(int i = 0 ; i < listAdapter.listArray.size() ; i++){
            					if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")){
            						beforepart = true;
            						part_code = listAdapter.listArray.get(i).getId();
            						Log.d(TAG, "part_code = > " + part_code);
            						if(listAdapter.listArray.get(i).getType().equals("PART_MY")) listAdapter.my_part_flag = true;
            						// When the adapter has my_part_flag set, the part code is
            						// cleared so the request asks for the top level, and the flag
            						// is reset for the next time.
            						if(listAdapter.my_part_flag){
            							part_code = "";
            							listAdapter.my_part_flag = false;
            						}
            						Log.d(TAG, "back frag_type == > " + frag_type);
                					mUrl = getString(R.string.base_url) + "talk_part_list/"+ frag_type;
            	            		onAsyncPost(mUrl, part_code, listAdapter.listArray.get(i).getQue());
            					}
            				}
    					}catch(Exception e){}
    					
        				Log.d(TAG, "beforepart -->" + beforepart);
        				// Top level: the first handled press arms the listener's own flag and
        				// shows a toast; another handled press before the 2500 ms reset finishes
        				// every activity in cm.actList.
        				if(!beforepart){
    				        if (doubleBackToExitPressedOnce) {
    			                for(int i = 0 ; i < cm.actList.size() ; i++){
    			                	cm.actList.get(i).finish();
    			    		    }
    			            }
    			            this.doubleBackToExitPressedOnce = true;
    			            Toast.makeText(getSherlockActivity(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
    			    		// cancel the Visual indication of a back
    			    		new Handler().postDelayed(new Runnable() {
    			    			@Override
    			    			public void run() {
    			    				doubleBackToExitPressedOnce = false;
    			    			}
    			    		}, 2500);
        				}

    					backtwice = false;
    				}else{
    					
    					backtwice = true;
    				}
    			}
    			// Returning false leaves the event unconsumed, so the default back handling still
    			// runs after this listener.
    			return false;
    		}
    	});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "On CreateVIew");
        rootView = inflater.inflate(R.layout.talklist_frame, container, false);
        
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		listView = (ListView) rootView.findViewById(R.id.talk_list);
        talklist_chat_count = (TextView) rootView.findViewById(R.id.talklist_chat_count);
        rootView.findViewById(R.id.btn_talklist_check_all).setOnClickListener(checkAllClickListener);
        rootView.findViewById(R.id.btn_talklist_chat).setOnClickListener(chatClickListener);
        Log.d(TAG, "frag_type ---->" + frag_type);
        if(frag_type.equals("addr")){
            // "S" users get the search row hidden, but the search listeners below are still bound.
            if(usr_type.equals("S")){
            	((LinearLayout) rootView.findViewById(R.id.ll_talklist_search)).setVisibility(View.GONE);
            }
        	
			et_search = (EditText) rootView.findViewById(R.id.et_talklist_search);
			iv_search = (ImageView) rootView.findViewById(R.id.iv_talklist_search);
			// Pointing next-focus-down at the field itself keeps focus in the search box.
			et_search.setNextFocusDownId(R.id.et_talklist_search);

			// Back handler for the search box, with the same two-event and exit logic as the root
			// view plus search-specific cases.
			et_search.setOnKeyListener( new View.OnKeyListener() { 
				private boolean doubleBackToExitPressedOnce;
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    				if(backtwice) {
	    					try {
	            				beforepart = false;
	            				String part_code = "";
	            				int listCnt = listAdapter.listArray.size();
	            				// An empty list returns to the top-level address list: frag_type
	            				// goes back to "addr" and part code "0" is requested.
	            				if(listCnt == 0){
            						beforepart = true;
            						part_code = "0";
            						frag_type = "addr";
            						mUrl = getString(R.string.base_url) + "talk_part_list/"+ frag_type;
        	            			onAsyncPost(mUrl, part_code, "");
	            				}else{
		            				for(int i = 0 ; i < listAdapter.listArray.size() ; i++){
		            					// In search mode this restarts TalkFrame with CLEAR_TOP
		            					// and SINGLE_TOP and finishes the current activity; it
		            					// runs inside the row loop, once for each row.
		            					if(frag_type.equals("addr_search")){
		            						beforepart = true;
		            				        Intent intent = new Intent(getSherlockActivity().getApplication(), TalkFrame.class);
		            				        Log.d(TAG, "sfdajlsfdajklsfdajkl = > " + intent);
		            				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            				        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            						getSherlockActivity().startActivityForResult(intent, 0);
		            				        getSherlockActivity().finish();
		            					}
		            					if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")){
		            						beforepart = true;
		            						part_code = listAdapter.listArray.get(i).getId();
		            						Log.d(TAG, "part_code = > " + part_code);
		            						if(listAdapter.listArray.get(i).getType().equals("PART_MY")) listAdapter.my_part_flag = true;
		            						if(listAdapter.my_part_flag){
		            							part_code = "";
		            							listAdapter.my_part_flag = false;
		            						}
		            						mUrl = getString(R.string.base_url) + "talk_part_list/"+ frag_type;
		            	            		onAsyncPost(mUrl, part_code, listAdapter.listArray.get(i).getQue());
		            					}
		            				}
	            				}
	        				}catch(Exception e){}
	            			
	        				if(!beforepart){

						        if (doubleBackToExitPressedOnce) {
					                for(int i = 0 ; i < cm.actList.size() ; i++){
					                	cm.actList.get(i).finish();
					    		    }
					            }
					            this.doubleBackToExitPressedOnce = true;
					            Toast.makeText(getSherlockActivity(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
					    		// cancel the Visual indication of a back
					    		new Handler().postDelayed(new Runnable() {
					    			@Override
					    			public void run() {
					    				doubleBackToExitPressedOnce = false;
					    			}
					    		}, 2500);
	        				}
	    					backtwice = false;
	    				}else{
	    					backtwice = true;
	    				}
					}
					return false;
				}
			});
			
			iv_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d(TAG, "-- iv_search --");
					// Switching to "addr_search" before the request makes processFinish parse
					// address-style fields and choose the search empty message.
					frag_type = "addr_search";
					onAsyncTaskProcess("search", "");
				}
			});
			
			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Log.d(TAG, "-- et_search --");
					frag_type = "addr_search";
					onAsyncTaskProcess("search", "");
					// Returning false leaves the editor action unconsumed, so its default handling
					// still runs.
					return false;
				}
			});
			
        }else{
        	((LinearLayout) rootView.findViewById(R.id.ll_talklist_search)).setVisibility(View.GONE);
        }
        
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing both the adapter and the list makes processFinish build new ones from
				// the reply instead of appending.
				listAdapter = null;
				listArrays = null;
				
		        // Reloads from offset "0" and marks the request as a refresh through is_refresh.
		        onAsyncTaskProcess("refresh", "0");
		        getTalkCount();
				
				// The spinner is stopped right away and not kept visible while the request is in
				// flight.
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setColorSchemeColors(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
				swipeRefresh.setColorSchemeResources(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
			}
		});
		return rootView;    	

    }
    
    // Skipped when offline. Otherwise it posts usr_id to the "slidemenu_info" endpoint, and
    // getBadgeCount writes the result into the host's badge views.
    public void getTalkCount(){
		Boolean isConn = cm.GetConnectStatus(getActivity());
	    if(isConn){
	    	HashMap<String,String> mData;
	    	String mUrl = getString(R.string.base_url) + "slidemenu_info";
	    	mData = new HashMap<String,String>();
	    	mData.put("usr_id", usr_id);
	    	getBadgeCount aGetData = new getBadgeCount(mData,getActivity());
	    	aGetData.execute(mUrl);
	    }
    }
    
    // Posts the badge request through cm.onDoInBackground and updates the host's badge views on
    // the UI thread.
    private class getBadgeCount extends AsyncTask<String,String,String> {
	    private HashMap<String,String> mData = null;
	    Context mContext;

	    public getBadgeCount(HashMap<String, String> data , Context context) {
	        mData = data;
	        this.mContext = context;
	        
	    }
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(String... params) {
	    	return cm.onDoInBackground(params, mData, mContext);
	    }
	
			    @Override
			    protected void onPostExecute(String result) {
			    	Log.e(TAG, "result --> " + result);
			    	if(!result.equals("")){
			    		Commons parser = new Commons();
						InputStream stream;
						Document doc;
						try {
							stream  = new ByteArrayInputStream(result.getBytes("utf-8"));
					        doc = parser.getDocument(stream);
					        NodeList node = doc.getElementsByTagName("neo");
					        NodeList node_total = doc.getElementsByTagName("ALRIM_COUNT");
					        NodeList node_talk = doc.getElementsByTagName("TALK_COUNT");

							Element e1 = (Element) node.item(0);
							if(parser.getValue(e1, "code").equals("00")){
								String alrim_count = node_total.item(0).getFirstChild().getNodeValue();
								String talk_count = node_talk.item(0).getFirstChild().getNodeValue();
								if(!talk_count.equals("0")){
						        	talkInterface.getTalkTextView().setVisibility(View.VISIBLE);
								}else{
						        	talkInterface.getTalkTextView().setVisibility(View.GONE);
								}
								if(!alrim_count.equals("0")){
						        	talkInterface.getAlrimCount().setVisibility(View.VISIBLE);
								}else{
						        	talkInterface.getAlrimCount().setVisibility(View.GONE);
								}
								talkInterface.getAlrimCount().setText(alrim_count);
								talkInterface.getTalkTextView().setText(talk_count);
								talkInterface.getNewBadge().setVisibility(View.GONE);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		            }
	    }
    }
    
    public void onAsyncTaskProcess(String type, String offset) {
    	// Closes any progress overlay left by an earlier search before a new request starts.
    	if (dialog != null && dialog.isShowing()) {
	            dialog.dismiss();
	    }
    	
    	Log.d(TAG, "onAsyncTaskProcess :: async type -------------->" + type);
    	if(type.equals("search")){
			dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
			dialog.show();
    	}

    	// Only talklist sends an offset; search requests add the search box text.
    	mData = new HashMap<String,String>();
        mData.put("usr_id", usr_id);

    	if(frag_type.equals("talklist")){
        	mData.put("offset", offset);
    	}
    	Log.d(TAG, "type --->" + type);
    	
    	if(type.equals("search")){
			mData.put("search", et_search.getText().toString());
    	}

    	// Path example: a search for "kim" posts to talk_part_list/addr_search with search=kim,
    	// and an empty search falls back to talk_part_list/addr.
    	if(!type.equals("search")){
    		uri_string = frag_type;
    	}else{
    		uri_string = "addr_search";
    		if(et_search.getText().toString().equals("")) uri_string = "addr";
    	}
    	String mUrl = getString(R.string.base_url) + "talk_part_list/"+ uri_string;
    	// When offline, a dialog offers confirm, which finishes every activity in cm.actList, or
    	// retry, which repeats the load as "normal" with the same offset.
    	if(cm.GetConnectStatus(getSherlockActivity().getApplicationContext())){
        	if(type.equals("refresh")){
        		is_refresh = true;
        	}else{
        		is_refresh = false;
        	}
        	asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
        	asyncPost.delegate = asyncResponse;
        	asyncPost.execute(mUrl);
    	}else{
    		// Copied into a final local so the retry listener can capture it.
    		final String f_offset = offset;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(
				false).setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	                for(int i = 0 ; i < cm.actList.size() ; i++){
	                	cm.actList.get(i).finish();
	    		    }
				dialog.cancel();
			}
		}).setNegativeButton(getString(R.string.retry),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onAsyncTaskProcess("normal", f_offset);
			}
		});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
		                
    }
    
    // The only place in this class that sets the "type" argument read by onCreate.
    public static TalkFragment newInstance(String type) {
        TalkFragment f = new TalkFragment();
        Bundle b = new Bundle(1);
        b.putString("type", type);
        f.setArguments(b);
        return f;
    }

	@Override
	public void processFinish(String output) {
		Log.d(TAG, "frag_type -->" + frag_type);
		Log.d(TAG, "message type = "+frag_type+"      output : " + output);
		if (dialog != null && dialog.isShowing()) {
	            dialog.dismiss();
	    }
		if(!output.equals("")){
			Commons parser = new Commons();
			InputStream stream;
			Document doc;
			try {
				stream  = new ByteArrayInputStream(output.getBytes("utf-8"));
		        doc = parser.getDocument(stream);
		        
		        // Non-talklist lists are replaced on every reply; talklist appends unless
		        // serviceFlag is "refresh" or a swipe refresh has cleared listArrays.
		        if(!frag_type.equals("talklist")) listArrays = null;
				if(serviceFlag.equals("refresh")){
					listArrays = new ArrayList<AlrimDataModel>();
				}
		        
				if(listArrays == null){
					listArrays = new ArrayList<AlrimDataModel>();
				}
		        
		        // Each tag is collected across the whole document, and the i-th ID, NAME and so on
		        // is paired with the i-th item, so a tag missing from one item shifts the values
		        // of the items after it.
		        NodeList node = doc.getElementsByTagName("neo");
		        NodeList node_item = doc.getElementsByTagName("item");
		        NodeList node_id = doc.getElementsByTagName("ID");
		        NodeList node_class = doc.getElementsByTagName("CLASS");
		        NodeList node_type = doc.getElementsByTagName("TYPE");
		        NodeList node_count = doc.getElementsByTagName("COUNT");
		        NodeList node_rcp_count = doc.getElementsByTagName("RCP_COUNT");
		        NodeList node_name = doc.getElementsByTagName("NAME");
		        NodeList node_message = doc.getElementsByTagName("MESSAGE");
		        NodeList node_date = doc.getElementsByTagName("DATE");
		        NodeList node_filename = doc.getElementsByTagName("FILENAME");
		        NodeList node_comment = doc.getElementsByTagName("COMMENT");
		        NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
		        NodeList node_partname = doc.getElementsByTagName("PART_NAME");
		        NodeList node_grade = doc.getElementsByTagName("GRADE");
		        NodeList node_term = doc.getElementsByTagName("TERM");
		        NodeList node_univ = doc.getElementsByTagName("UNIV_TYPE");
		        
		        item_count = node_item.getLength();
				Element e = (Element) node.item(0);
				code = parser.getValue(e, "code");
				for (int i = 0; i < item_count; i++) {
					// A missing tag or an empty element yields a null node or child, and the
					// exception is turned into an empty string for that field.
					try{
					id = node_id.item(i).getFirstChild().getNodeValue();
					}catch(Exception e1){
						id = "";
					}
					
					try{
					name = node_name.item(i).getFirstChild().getNodeValue();
					}catch(Exception e1){
						name = "";
					}
					
					try{
					count = node_count.item(i).getFirstChild().getNodeValue();
					}catch(Exception e1){
						count = "";
					}
					// Address, search and campus rows read TYPE, FILENAME, COMMENT, INSTALL_FG and
					// PART_NAME; campus rows also read CLASS and GRADE.
					if(frag_type.equals("addr_search") || frag_type.equals("addr") || frag_type.equals("campus")){
						try{
							type = node_type.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							type = "";
						}

						try{
							filename = node_filename.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							filename = "";
						}
						
						try{
							comment = node_comment.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							comment = "";
						}
						
						try{
							install_fg = node_install.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							install_fg = "";
						}
						
						try{
							part_name = node_partname.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							part_name = "";
						}
						
						if(frag_type.equals("campus")){
							try{
								lect_class = node_class.item(i).getFirstChild().getNodeValue();
							}catch(Exception e1){
								lect_class = "";
							}
							Log.d(TAG, "lect_class -->" + lect_class);

							try{
								part_name = node_partname.item(i).getFirstChild().getNodeValue();
							}catch(Exception e1){
								part_name = "";
							}

							try{
								grade = node_grade.item(i).getFirstChild().getNodeValue();
							}catch(Exception e1){
								grade = "";
							}
							
							// UNIV_TYPE goes into the message slot and TERM into the date slot, so
							// campus rows reuse the same AlrimDataModel constructor.
							try{
								message = node_univ.item(i).getFirstChild().getNodeValue();
							}catch(Exception e1){
								message = "";
							}
							
							try{
								date = node_term.item(i).getFirstChild().getNodeValue();
							}catch(Exception e1){
								date = "";
							}
						}

					}else if(frag_type.equals("talklist")){
						try{
						message = node_message.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							message = "";
						}
						
						try{
						date = node_date.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							date = "";
						}
						
						try{
						filename = node_filename.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							filename = "";
						}
						
						
						try{
						rcp_count = node_rcp_count.item(i).getFirstChild().getNodeValue();
						}catch(Exception e1){
							rcp_count = "";
						}
					}
					// Rows without an ID are dropped, so item_count can exceed the number of rows
					// added.
					if(!id.equals("")){
						listArrays.add(new AlrimDataModel(id,type,lect_class,name,rcp_count,count,date,install_fg,comment,message,filename,grade,part_name));						
					}
				}
				((EditText) rootView.findViewById(R.id.et_talklist_search)).setText("");
				Log.d(TAG, "listArrays.size() --- > "+listArrays.size());
				// With no rows, an empty adapter is still set so old rows disappear, and the empty
				// panel shows a message chosen by frag_type.
				if(listArrays.size() == 0){
					listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays,frag_type,is_refresh);
					listView.setAdapter(listAdapter);
					
					((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.VISIBLE);
					if(frag_type.equals("addr")){
						Log.d(TAG, "rootView addr ==> "+String.valueOf(rootView.findViewById(R.id.tv_talkframe_empty)));
						((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_addr));
					}else if(frag_type.equals("addr_search")){
						((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_search));
					}else if(frag_type.equals("campus")){
						((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_campus));
					}else{
						((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_chat));
					}
				}
			} catch (IOException e1) {
				// A parse failure shows the data error dialog; the code check below still runs
				// afterwards.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(
						false).setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = alt_bld.create();
				alert.show();
				
			}
			
			// The adapter changes only on code "00" with at least one item in the reply.
			if(code.equals("00") && item_count != 0){
				if(frag_type.equals("talklist")){
					// The first talklist reply builds the adapter; later ones hide the empty
					// panel, call addItems, then swapItems with the accumulated list.
					if(listAdapter == null){
						listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays,frag_type,is_refresh);
						listView.setAdapter(listAdapter);
					}else{
						if(frag_type.equals("talklist")) {
							((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.GONE);
							((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setVisibility(View.GONE);
						}
						listAdapter.addItems();
						listAdapter.swapItems(listArrays);
						// The offset field is "0", so this scrolls the list back to its first row
						// after each appended page.
						listView.setSelectionFromTop(Integer.parseInt(offset), 0);
					}
					scroll_update_flag = true;
					
				}else{
					try{
						((LinearLayout) rootView.findViewById(R.id.ll_talkframe_empty)).setVisibility(View.GONE);
						if(frag_type.equals("campus") && usr_type.equals("S")) {}
						// Non-talklist types always get a new adapter, and any exception during
						// this step is swallowed.
						listAdapter = new TalkListAdapter(getSherlockActivity(), listArrays,frag_type,is_refresh);
						listView.setAdapter(listAdapter);
					}catch(Exception e1){
					}
				}
			}
		}else{
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			// Reached on an empty reply: "end" finishes every activity in cm.actList, and "retry"
			// reloads as "normal" with the offset field.
			alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(
					false).setPositiveButton(getString(R.string.end),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			                for(int i = 0 ; i < cm.actList.size() ; i++){
			                	cm.actList.get(i).finish();
			    		    }
						dialog.cancel();
					}
				}).setNegativeButton(getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAsyncTaskProcess("normal",offset);
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
		}
	}
	// Requires listAdapter to exist, so it only works after a reply has built one. For example,
	// with three entries left in cm.checkedMap the label reads "(3)".
	public View.OnClickListener checkAllClickListener = new View.OnClickListener( ) {
		@Override public void onClick( View v ) {
			// The select-all state lives in cm.isChecked. talklist_chat_count is set in onCreateView.
			if(cm.isChecked){
				listAdapter.setUnCheckedAll();
				cm.isChecked = false;
			}else{
				listAdapter.setCheckedAll();
				cm.isChecked = true;
			}

			Log.d(TAG, "talkFragment checkAllClickListener checkmap count ---->" + cm.checkedMap.size());
			talklist_chat_count.setText("(" + cm.checkedMap.size() + ")");
		}
	};
	
	public View.OnClickListener chatClickListener = new View.OnClickListener( ) {
		@Override public void onClick( View v ) {

	    	String receive_ids = "";
	    	// Each value of cm.checkedMap is used as a key into the same map, and every non-empty
	    	// result is appended with a trailing comma, for example "u1,u2,".
	    	for(String id : cm.checkedMap.values()){
	    		String checked_id = "";
	    		try{
	    			checked_id = cm.checkedMap.get(id);
	    		}catch(Exception e){};
	    		
	    		if(!checked_id.equals("")){
					receive_ids += checked_id + ",";
	    		}
	    	}
	    	
	    	Log.d(TAG, "Fragment receive_id ------------------------------->" + receive_ids);
	    	// With no recipients an alert asks the user to pick someone, and no room is opened.
	    	if(receive_ids.equals("")){
	    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getSherlockActivity().getString(R.string.talk_receive_unchecked)).setCancelable(
					false).setPositiveButton(getSherlockActivity().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
				AlertDialog alert = alt_bld.create();
			alert.show();
	    	}else{
				// Opens TalkRoom with an empty talk_id and the comma list as receive_ids, then
				// finishes the host; API levels below 16 use the platform fade-in transition.
				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkRoom.class);
				intent.putExtra("talk_id", "");
				intent.putExtra("receive_ids", receive_ids);
				getSherlockActivity().startActivity(intent);
		        getSherlockActivity().finish();
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
		        }else{
					getSherlockActivity().overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
		        }
	    	}
		}
	};
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			Log.d(TAG, "Got message: " + message);
				try {
			    	getTalkCount();
					if(frag_type.equals("talklist")){
						listArrays = new ArrayList<AlrimDataModel>();
    			        serviceFlag = "refresh";
			            onAsyncTaskProcess("refresh", "0");
					}
	            } catch (Exception e2) {
	            }
        }
    };
}
