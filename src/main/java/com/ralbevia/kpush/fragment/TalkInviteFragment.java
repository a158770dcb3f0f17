/*
 * Shows lists of entries a user can check and invite into a talk, loading each level of a list
 * from the server and then sending the chosen ids. Each instance gets a page kind from newInstance
 * that picks its talk_part_list endpoint. onCreate posts the first request, and AsyncPost hands
 * the XML reply to processFinish, which parses it into AlrimDataModel rows and binds a
 * TalkInviteListAdapter. Search, swipe refresh and the back key post again, with the back key
 * moving up to the level a BEFORE_PART row names. The chat button posts the checked ids to
 * talk_invite, and its reply opens TalkRoom. frag_type is shared state that chooses both the URL
 * and how processFinish reads the reply, so it must be set before a request goes out.
 */
package com.ralbevia.kpush.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.TalkInvitation;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.TalkInviteListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements Commons.AsyncResponse so the AsyncPost tasks it starts deliver their reply body to
 * processFinish on this same instance.
 */
@SuppressLint({"ValidFragment", "ResourceAsColor", "ShowToast", "NewApi"})
public class TalkInviteFragment extends SherlockFragment implements Commons.AsyncResponse {

    private static final String TAG = "TalkInviteFragment";

    // Request body of the last request built by onAsyncTaskProcess or the chat button; each build
    // replaces it with a new map rather than adding to the old one.
    private HashMap<String, String> mData = null;
    // Endpoint of the last list request; it is always base_url plus talk_part_list/ and a page
    // kind, while the invite post builds its URL inline.
    private String mUrl = "";
    // processFinish looks views up through this view, so replies must be handled after
    // onCreateView has run.
    public View rootView = null;

    // One per page (addr and campus are two instances), so the count shows on the page it counts.
    public TextView talklist_chat_count;
    // Static, so the flag is shared by every instance of this fragment: one back key event arms it
    // and the next acts on it and clears it.
    public static boolean backtwice = false;
    // Set by the back handlers when they request an earlier level; if it is still false after a
    // handled back key, the activity is finished.
    public static boolean beforepart = false;

    // Holds the activity list, the checked-entry map and the all-checked flag used below, and
    // builds the AsyncPost tasks as inner instances.
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;

    Boolean isChecked = false;

    // Scratch values for the item being parsed in processFinish; as instance fields, they keep the
    // previous item's value when a tag is absent at the current index.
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
    // Paging start sent only for talklist pages; the retry after an empty reply reuses it, and
    // nothing in this class changes it from "0".
    private String offset = "0";
    private String install_fg = "";
    private String part_name = "";
    private String grade = "";
    private String code = "";
    private String usr_id = "";
    private String talk_id = "";
    // Chooses both the talk_part_list endpoint and the parsing branch in processFinish; this class
    // compares it with addr, campus, addr_search, talklist and invite.
    private String frag_type = "";
    // Read from preferences; "S" makes the addr page hide its search row and show the
    // empty-address text before any reply.
    private String usr_type = "";
    public Boolean doubleBackToExitPressedOnce = false;
    private AlertDialog dlg;

    // Number of item elements in the last reply; processFinish binds the adapter only when this is
    // non-zero.
    int item_count = 0;

    ListView listView;
    // Created only in processFinish, so it is null before the first reply and again after a swipe
    // refresh until the next reply.
    TalkInviteListAdapter listAdapter;
    // Rows behind the adapter; processFinish replaces or extends this list, and swipe refresh sets
    // it to null.
    ArrayList<AlrimDataModel> listArrays;
    ArrayList<AlrimDataModel> listArraysTemp;

    GridView gridView;

    EditText et_search;
    ImageView iv_search;

    Commons.AsyncResponse asyncResponse = null;

    private SwipeRefreshLayout swipeRefresh;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);

        // Kept so the anonymous listeners can set the delegate of the tasks they start, since
        // inside them this refers to the listener.
        this.asyncResponse = this;

        // The arguments come from newInstance; a fragment created without them gets null from
        // getArguments() here.
        this.frag_type = getArguments().getString("type");
        android.util.Log.d(TAG, "frag_type --->" + this.frag_type);

        listArrays = new ArrayList<AlrimDataModel>();
        listArraysTemp = new ArrayList<AlrimDataModel>();

        // For example, a type of campus gives base_url followed by talk_part_list/campus.
        mUrl = getString(R.string.base_url) + "talk_part_list/"+this.frag_type;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
        this.usr_id = prefs.getString("usr_id", "");
        this.usr_type = prefs.getString("usr_type", "");
        // The talk that the chat button invites the checked ids into.
        this.talk_id = prefs.getString("invite_talk_id", "");

        // This request is sent before onCreateView runs, and processFinish needs rootView and
        // listView, so the reply must arrive after the view exists.
        this.onAsyncTaskProcess("normal", "");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		android.util.Log.d(TAG, "On CreateVIew");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.talklist_frame, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        listView = (ListView) rootView.findViewById(R.id.talk_list);
        talklist_chat_count = (TextView) rootView.findViewById(R.id.talklist_chat_count);
        rootView.findViewById(R.id.btn_talklist_check_all).setOnClickListener(checkAllClickListener);
        rootView.findViewById(R.id.btn_talklist_chat).setOnClickListener(chatClickListener);
        android.util.Log.d(TAG, "frag_type ---->" + this.frag_type);
        
        // Only the addr page gets the search box and its listeners; other pages hide the search
        // row, and et_search stays null there.
        if(this.frag_type.equals("addr")) {
        	// For usr_type S the search row is hidden and the empty text is shown at once, but the
        	// listeners below are still attached.
        	if(this.usr_type.equals("S")) {
        		rootView.findViewById(R.id.ll_talklist_search).setVisibility(View.GONE);
            	rootView.findViewById(R.id.ll_talkframe_empty).setVisibility(View.VISIBLE);
            	((TextView)rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_addr));
    		}
        	et_search = (EditText) rootView.findViewById(R.id.et_talklist_search);
            iv_search = (ImageView)rootView.findViewById(R.id.iv_talklist_search);

            // Setting focus-down to the box itself keeps focus in the search box.
            et_search.setNextFocusDownId(R.id.et_talklist_search);

            // 검색창에서 뒤로가기 키 처리
            et_search.setOnKeyListener(new View.OnKeyListener() {
                private boolean doubleBackToExitPressedOnce;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // event.getAction() is not checked, so each back key event that reaches the
                    // box, down or up, either arms backtwice or acts on it.
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        if(backtwice) {
                            try {
                                beforepart = false;
                                // An empty list has no BEFORE_PART row to follow, so the handler
                                // asks for the top addr level with part code 0 and no class.
                                int listCnt = listAdapter.listArray.size();
                                if(listCnt == 0) {
                                    beforepart = true;
                                    String part_code = "0";
                                    frag_type = "addr";
                                    mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;
                                    onAsyncPost(mUrl, part_code, "");
                                } else {
                                    for(int i=0; i<listAdapter.listArray.size(); i++) {
                                        // On a search result page, each pass of the loop starts
                                        // TalkInvitation with CLEAR_TOP and SINGLE_TOP, which
                                        // reuses an instance already in the task, and then
                                        // finishes the current activity.
                                        if(frag_type.equals("addr_search")) {
                                            beforepart = true;
                                            Intent intent = new Intent(getSherlockActivity().getApplication(), TalkInvitation.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            getSherlockActivity().startActivityForResult(intent, 0);
                                            getSherlockActivity().finish();
                                        }
                                        // A BEFORE_PART row describes the parent level: its id is
                                        // posted as the part code and its que as the class, which
                                        // moves the list up one level.
                                        if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")) {
                                            beforepart = true;
                                            String part_code = listAdapter.listArray.get(i).getId();

                                            android.util.Log.d(TAG, "part_code = > "+part_code);
                                            if(listAdapter.listArray.get(i).getType().equals("PART_MY")) {
                                                listAdapter.my_part_flag = true;
                                            }
                                            // When my_part_flag is set, the part code is sent
                                            // empty and the flag is cleared, so it affects one
                                            // step only.
                                            if(listAdapter.my_part_flag) {
                                                part_code = "";
                                                listAdapter.my_part_flag = false;
                                            }

                                            android.util.Log.d(TAG, "back frag_type == > "+frag_type);
                                            // frag_type is left as it is, so the parent level is
                                            // fetched from the same page kind as the current list.
                                            mUrl = getString(R.string.base_url) + "talk_part_list/" + frag_type;
                                            onAsyncPost(mUrl, part_code, listAdapter.listArray.get(i).getQue());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            android.util.Log.d(TAG, "beforepart -->"+beforepart);
                            // The activity is finished when no earlier level was requested, which
                            // includes a null listAdapter that stops the try block before
                            // beforepart is set.
                            if(beforepart == false) {
                                getSherlockActivity().finish();
                            }
                            // Cleared so that the next back key event only arms the handler again.
                            backtwice = false;
                        } else {
                            backtwice = true;
                        }
                    }
                    // Returning false leaves the key event unconsumed, so other handlers, such as
                    // the activity's own back handling, may still receive it.
                    return false;
                }
            });

            iv_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.util.Log.d(TAG, "-- iv_search --");
                    // frag_type is switched before the request so that processFinish parses the
                    // reply as search results, and it stays addr_search for later requests from
                    // this page.
                    frag_type = "addr_search";
                    onAsyncTaskProcess("search", "");
                }
            });

            // Any editor action, not only the search action, starts a search with the current
            // text.
            et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    android.util.Log.d(TAG, "-- et_search --");
                    frag_type = "addr_search";
                    onAsyncTaskProcess("search", "");
                    // Returning false lets the default handling of the editor action run as well.
                    return false;
                }
            });
        } else {
        	rootView.findViewById(R.id.ll_talklist_search).setVisibility(View.GONE);
        }
        
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the list dropped, processFinish creates a new one; for talklist pages,
                // which add to the old list, this restarts from the first page.
                listAdapter = null;
                listArrays = null;

                // Offset 0 is sent only on talklist pages; other pages leave it out of the body.
                onAsyncTaskProcess("refresh", "0");
                // The spinner is hidden right away rather than when the reply arrives.
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setColorSchemeColors(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
                // Because this call comes after setColorSchemeColors, the resource colors are the
                // ones left in effect.
                swipeRefresh.setColorSchemeResources(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, R.color.tab_bg);
            }
        });

        return rootView;
    }

	@Override
    public void onResume() {
		super.onResume();
		// Lets the root view hold focus in touch mode, which it needs to receive the back key
		// events handled below.
		getView().setFocusableInTouchMode(true);
		
		// 기기 백버튼
        getView().setOnKeyListener(new View.OnKeyListener() {
        	private boolean doubleBackToExitPressedOnce;
        	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					if(backtwice) {
						try {
							beforepart = false;
							
							for(int i=0; i<listAdapter.listArray.size(); i++) {
								if(listAdapter.listArray.get(i).getType().equals("BEFORE_PART")) {
									beforepart = true;
									String part_code = listAdapter.listArray.get(i).getId();
									String mUrl = getSherlockActivity().getString(R.string.base_url) + "talk_part_list/"+"addr";

									if(listAdapter.listArray.get(i).getType().equals("PART_MY")) {
                                        listAdapter.my_part_flag = true;
                                    }
                                    if (listAdapter.my_part_flag) {
                                        part_code = "";
                                        listAdapter.my_part_flag = false;
                                    }

									mUrl = getString(R.string.base_url) + "talk_part_list/"+frag_type;
									// Posts the parent level's id and que, as the search-box
									// handler does, to the endpoint for the current frag_type.
									onAsyncPost(mUrl, part_code, listAdapter.listArray.get(i).getQue());
								}
							}
						} catch (Exception e) {
						}
						
						android.util.Log.d(TAG, "beforepart -->"+beforepart);
						// If listAdapter is still null, the loop throws before beforepart is set,
						// so the activity is finished.
						if(beforepart == false) {
							getSherlockActivity().finish();
						}
						backtwice = false;
					} else {
						backtwice = true;
					}
				}
				return false;
			}
		});
	}

	// Posts a request for one level of the current page, without the connection check that
	// onAsyncTaskProcess makes, and the reply goes to processFinish. For talklist the body sends
	// part_code as talk_id; with an empty lect_class it sends part_code; otherwise it sends
	// lect_id and lect_class, where a part code of "-" becomes an empty lect_id, so part_code "-"
	// and lect_class "A" give lect_id "" and lect_class "A".
	public void onAsyncPost(String mUrl, String part_code, String lect_class) {
        // usr_id is read from preferences again, and the body is a local map, so the mData field
        // keeps its previous contents.
        String usr_id = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext()).getString("usr_id", "");
        HashMap<String, String> mData = new HashMap<String, String>();

        mData.put("usr_id", usr_id);

        if(frag_type.equals("talklist")) {
            mData.put("talk_id", part_code);
        } else {
            if(lect_class.equals(""))
                mData.put("part_code", part_code);
            else {
                mData.put("lect_id", part_code.equals("-") ? "" : part_code);
                mData.put("lect_class", lect_class);
            }
        }

        // The request target is base_url plus talk_part_list/ and the current frag_type.
        mUrl = getString(R.string.base_url)+"talk_part_list/"+frag_type;
        asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
        // The delegate is set before execute so that the reply reaches processFinish.
        asyncPost.delegate = this.asyncResponse;
        asyncPost.execute(mUrl);
	}

    // Builds the body and URL for a first load, refresh or search of the current page and posts it
    // when the device is online; of the types "normal", "refresh" and "search" passed in this
    // class, only "search" changes the request. When offline, a dialog offers confirm, which
    // finishes every activity in cm.actList, or retry, which runs a normal load again with the
    // same offset.
    public void onAsyncTaskProcess(String type, final String offset) {
        android.util.Log.d(TAG, "async type -------------->"+type);
        this.mData = new HashMap<String, String>();
        this.mData.put("usr_id", this.usr_id);
        if(frag_type.equals("talklist")) this.mData.put("offset", offset);

        android.util.Log.d(TAG, "type --->"+type);
        if(type.equals("search")) {
            // et_search exists only on the addr page, so search requests have to come from that
            // page's listeners.
            this.mData.put("search", et_search.getText().toString());
        }

        String uri_string = frag_type;
        // 검색버튼 눌렀을 때..
        if(type.equals("search")) {
            android.util.Log.d(TAG, "et_search -->"+et_search.getText().toString());
            // A search with empty text falls back to the plain addr list, while frag_type, already
            // set to addr_search by the caller, still makes processFinish treat the reply as
            // search results and use the empty-search text when no rows arrive.
            uri_string = "addr_search";
            if(et_search.getText().toString().equals("")) {
                uri_string = "addr";
            }
        }

        this.mUrl = getString(R.string.base_url) + "talk_part_list/"+uri_string;
        android.util.Log.d(TAG, "mUrl -->"+this.mUrl);
        if(cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) {
            asyncPost = cm.new AsyncPost(this.mData, getSherlockActivity().getApplicationContext());
            asyncPost.delegate = this.asyncResponse;
            asyncPost.execute(this.mUrl);
        } else {
            final String f_offset = offset;
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            for(int i=0; i<cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }

                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Retry always uses "normal", so a failed search is repeated as a normal load.
                    onAsyncTaskProcess("normal", f_offset);
                }
            });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
    
    // Stores the page kind in the arguments Bundle, which Android keeps when it recreates the
    // fragment, so onCreate can read it back under "type".
    public static TalkInviteFragment newInstance(String type) {
    	TalkInviteFragment f = new TalkInviteFragment();
    	 
        Bundle b = new Bundle();
        b.putString("type", type);
 
        f.setArguments(b);
 
        return f;
    }
    
    // Handles every reply from AsyncPost. An empty body brings up a dialog to end or retry. Any
    // other body is parsed as UTF-8 XML, with the result code taken from the first neo element.
    // The invite reply opens TalkRoom, and every other reply becomes list rows.
    @Override
    public void processFinish(String output) {
    	android.util.Log.d(TAG, "frag_type -->"+this.frag_type);
    	android.util.Log.d(TAG, "message type = "+this.frag_type+"      output : "+output);
    	if(this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    	
    	if(!output.equals("")) {
    		Commons parser = new Commons();
    		
    		try {
    			// getBytes with a charset name can throw UnsupportedEncodingException, which is an
    			// IOException and leads to the error dialog below.
    			InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
    			Document doc = parser.getDocument(stream);

    			// Only talklist keeps its earlier rows, so later pages are added to them; every
    			// other kind replaces the list on each reply.
    			if(!frag_type.equals("talklist"))
    				this.listArrays = null;
                
                if(listArrays == null) 
                	listArrays = new ArrayList<AlrimDataModel>();
                
                // Each tag list covers the whole document and is read by item index i, so the i-th
                // ID, NAME and so on belong to the i-th item only when every item holds each tag
                // once.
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

                // The code child of the first neo element is the result code checked after
                // parsing.
                Element e = (Element) node.item(0);
    			this.code = parser.getValue(e, "code");

    			if(this.frag_type.equals("invite")) {
    				NodeList node_talk_id = doc.getElementsByTagName("TALK_ID");
    				try {
    					// An absent or empty TALK_ID leaves talk_id as it was read from
    					// preferences in onCreate.
    					this.talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
    				} catch(Exception e1) {
    				}

    				Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkRoom.class);
    				intent.putExtra("talk_id", this.talk_id);
    				intent.putExtra("receive_ids", "");
    				getSherlockActivity().startActivity(intent);
    				// The current activity and every activity in cm.actList are finished, which
    				// leaves TalkRoom on screen.
    				getSherlockActivity().finish();

                    for(int i=0; i<cm.actList.size(); i++) {
                        cm.actList.get(i).finish();
                    }
    				// Chooses the enter animation for TalkRoom: the platform fade_in below Jelly
    				// Bean, and the app's panel animation from Jelly Bean on; 0 means no exit
    				// animation.
    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    					getSherlockActivity().overridePendingTransition(android.R.anim.fade_in, 0);
    				} else {
                    	getSherlockActivity().overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
    				}
    			} else {
                    // 리스트뷰 만들기
                    for (int i = 0; i < item_count; i++) {
                        try {
                            // item(i) is null when the reply has fewer ID tags than items, and the
                            // previous id is then kept; an element with no child throws, and id is
                            // reset to "".
                            if (node_id.item(i) != null) this.id = node_id.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e1) {
                            id = "";
                        }
                        try {
                            if (node_name.item(i) != null)
                                this.name = node_name.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e1) {
                            name = "";
                        }
                        try {
                            if (node_count.item(i) != null)
                                this.count = node_count.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e1) {
                            count = "";
                        }


                        // Address, search and campus pages read TYPE, FILENAME, COMMENT,
                        // INSTALL_FG and PART_NAME.
                        if (frag_type.equals("addr_search") || frag_type.equals("addr") || frag_type.equals("campus")) {
                            try {
                                if (node_type.item(i) != null)
                                    this.type = node_type.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                type = "";
                            }

                            try {
                                if (node_filename.item(i) != null)
                                    this.filename = node_filename.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                filename = "";
                            }

                            try {
                                if (node_comment.item(i) != null)
                                    this.comment = node_comment.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                comment = "";
                            }

                            try {
                                if (node_install.item(i) != null)
                                    this.install_fg = node_install.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                install_fg = "";
                            }

                            try {
                                if (node_partname.item(i) != null)
                                    this.part_name = node_partname.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                part_name = "";
                            }

                            // Campus rows reuse fields: UNIV_TYPE is stored in message and TERM in
                            // date, and both reach the same AlrimDataModel constructor positions.
                            if (frag_type.equals("campus")) {
                                try {
                                    if (node_class.item(i) != null)
                                        this.lect_class = node_class.item(i).getFirstChild().getNodeValue();
                                } catch (Exception e1) {
                                    lect_class = "";
                                }

                                try {
                                    if (node_partname.item(i) != null)
                                        this.part_name = node_partname.item(i).getFirstChild().getNodeValue();
                                } catch (Exception e1) {
                                    part_name = "";
                                }

                                try {
                                    if (node_grade.item(i) != null)
                                        this.grade = node_grade.item(i).getFirstChild().getNodeValue();
                                } catch (Exception e1) {
                                    grade = "";
                                }

                                try {
                                    if (node_univ.item(i) != null)
                                        this.message = node_univ.item(i).getFirstChild().getNodeValue();
                                } catch (Exception e1) {
                                    message = "";
                                }

                                try {
                                    if (node_term.item(i) != null)
                                        this.date = node_term.item(i).getFirstChild().getNodeValue();
                                } catch (Exception e1) {
                                    date = "";
                                }
                            }
                        }

                        // Talk lists read MESSAGE, DATE, FILENAME and RCP_COUNT instead.
                        if (frag_type.equals("talklist")) {
                            try {
                                if (node_message.item(i) != null)
                                    this.message = node_message.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                message = "";
                            }

                            try {
                                if (node_date.item(i) != null)
                                    this.date = node_date.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                date = "";
                            }

                            try {
                                if (node_filename.item(i) != null)
                                    this.filename = node_filename.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                filename = "";
                            }

                            try {
                                if (node_rcp_count.item(i) != null)
                                    this.rcp_count = node_rcp_count.item(i).getFirstChild().getNodeValue();
                            } catch (Exception e1) {
                                rcp_count = "";
                            }
                        }

                        // Rows without an id are dropped, so listArrays can end up shorter than
                        // item_count.
                        if (!id.equals(""))
                            listArrays.add(new AlrimDataModel(id, type, lect_class, name, rcp_count, count, date, install_fg, comment, message, filename, grade, part_name));
                    }

                    ((EditText) rootView.findViewById(R.id.et_talklist_search)).setText("");

                    // With no rows, an empty adapter replaces the old one and the empty view shows
                    // text chosen by frag_type; talklist and any other kind get the empty-chat
                    // text.
                    if (listArrays.size() == 0) {
                        listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArrays, frag_type);
                        listView.setAdapter(listAdapter);

                        rootView.findViewById(R.id.ll_talkframe_empty).setVisibility(View.VISIBLE);
                        if (frag_type.equals("addr")) {
                            ((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_addr));
                        } else if (frag_type.equals("addr_search")) {
                            ((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_search));
                        } else if (frag_type.equals("campus")) {
                            ((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_addr));
                        } else {
                            ((TextView) rootView.findViewById(R.id.tv_talkframe_empty)).setText(getSherlockActivity().getString(R.string.empty_chat));
                        }
                    }

                }
    		} catch (IOException e) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
    		}

    		// A code of 00 with at least one item element hides the empty view and binds a new
    		// adapter over listArrays; if parsing threw before the code was read, code keeps its
    		// value from the previous reply.
    		if(this.code.equals("00")) {
                if(item_count != 0) {
                    try {
                        rootView.findViewById(R.id.ll_talkframe_empty).setVisibility(View.GONE);
                        listAdapter = new TalkInviteListAdapter(getSherlockActivity(), listArrays, frag_type);
                        listView.setAdapter(listAdapter);
                    } catch (Exception e) {
                    }
                }
    		}
    	} else {
    		// For an empty body, end finishes every activity in cm.actList and retry reloads with
    		// the offset field.
    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.empty_output)).setCancelable(false)
                    .setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            for(int i=0; i<cm.actList.size(); i++) {
                                cm.actList.get(i).finish();
                            }

                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onAsyncTaskProcess("normal", offset);
                }
            });
            alt_bld.create().show();
    	}

    }

	// Switches between checking and unchecking every row through the adapter, and cm.isChecked
	// records which was done last; listAdapter has to be set by a reply first, because it is used
	// without a null check.
	public View.OnClickListener checkAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	if(cm.isChecked) {
        		listAdapter.setUnCheckedAll();
        		cm.isChecked = false;
        	} else {
        		listAdapter.setCheckedAll();
        		cm.isChecked = true;
        	}
        	
        	android.util.Log.d(TAG, "talkinviteFragment checkAllClickListener checkmap count ---->"+cm.checkedMap.size());
    		// The label shows the number of checked entries, for example "(3)".
    		// talklist_chat_count is set in onCreateView.
    		talklist_chat_count.setText("("+cm.checkedMap.size()+")");
        }
    };

    // Joins the checked ids into receive_ids, each followed by a comma, so two ids x and y give
    // "x,y,". With nothing checked it shows an alert and returns; otherwise, when online, it posts
    // usr_id, talk_id and receive_ids to talk_invite. When offline, neither a request nor a dialog
    // follows.
    public View.OnClickListener chatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	String receive_ids = "";
        	for(String idx : cm.checkedMap.values()) {
        		String checked_id = "";
        		try {
        			checked_id = cm.checkedMap.get(idx);
        		} catch(Exception e) {
        		}
        		
        		if(!checked_id.equals("")) {
                    receive_ids += checked_id + ",";
        		}
        	}
        	android.util.Log.d(TAG, "invite receive_id ------------------------------->"+receive_ids);

        	if(receive_ids.equals("")) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getSherlockActivity().getString(R.string.talk_receive_unchecked)).setCancelable(false)
                        .setPositiveButton(getSherlockActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
                return;
        	} else {
                // Overwrites the mData field with the invite body.
                mData = new HashMap<String, String>();
                mData.put("usr_id", usr_id);
                mData.put("talk_id", talk_id);
                mData.put("receive_ids", receive_ids);    	

                if(cm.GetConnectStatus(getSherlockActivity().getApplicationContext())) {
                    // Set before the post so that processFinish takes the invite branch and opens
                    // TalkRoom.
                    frag_type = "invite";
                    asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext());
                    asyncPost.delegate = asyncResponse;
                    asyncPost.execute(getString(R.string.base_url)+"talk_invite");
                }
            }
        }
    };
}
