/*
 * Shows the member list the server returns for one search term inside a talk, and filters it
 * locally as the user types. onCreate reads the search and talk_id extras, fixes frag_type to
 * addr_search and builds the request URL from it. When the device is online it calls
 * onAsyncTaskProcess, which shows a progress dialog and posts usr_id, search, talk_id and name
 * through Commons.AsyncPost. The reply comes back to processFinish through the AsyncResponse
 * delegate, which parses the XML into listArrays and binds it to the list view. The text watcher
 * reads listArrays on every edit, so it always filters the list built from the last reply.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.R;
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
 * 톡방 입장에서 초대 관련 액티비티
 */

@SuppressLint({"ShowToast", "NewApi"})
public class TalkInviteUserList extends Activity implements Commons.AsyncResponse {
    private static final String TAG = "TalkInviteUserList";
    // Form fields for the request, rebuilt on each onAsyncTaskProcess call.
    private HashMap<String, String> mData = null;

    // Set in onCreate to base_url + "talk_part_list/" + frag_type, so here the path always ends in
    // talk_part_list/addr_search.
    private String mUrl = "";

    // Helper used for the connectivity check, name matching, XML values and the async post; its
    // actList is what the offline dialog and the invite branch finish.
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // Progress dialog of the latest request; processFinish dismisses it, so onAsyncTaskProcess
    // must assign it before the post starts.
    Commons.TransparentProgressDialog dialog = null;
    // Stays "0" in this class, so every reply rebuilds listArrays instead of appending, and the
    // scroll call in processFinish puts row 0 at the top.
    private String offset = "0";

    // name is sent as the request's name field and is also overwritten by the parse loop with each
    // row's NAME, so after a reply it holds the last row's value; code keeps the last parsed
    // result code.
    private String id = "", name = "", filename = "",
            comment = "", code = "", usr_id = "", frag_type = "";
    String search = "", talk_id = "";
    ListView listView;
    EditText et_search;
    TalkInviteListAdapter listAdapter;
    // Every row from the last reply; the search filter reads this list and never changes it.
    ArrayList<AlrimDataModel> listArrays;
    // Rows matching the current search text; it is cleared on each edit.
    ArrayList<AlrimDataModel> listArraysTemp;

    private String install_fg = "", part_type = "";
    Boolean is_check = false;
    private String part_name = "";

    Boolean doubleBackToExitPressedOnce = false;
    // Number of item elements in the last parsed reply; zero stops processFinish from binding the
    // adapter.
    int item_count = 0;
    Activity mContext = this;

    // Delegate handed to AsyncPost; set to this at the start of onCreate.
    Commons.AsyncResponse asyncResponse = null;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);

        // Must be set before onAsyncTaskProcess runs below, because that method copies it into
        // asyncPost.delegate, and the reply is delivered through it.
        asyncResponse = this;

        // 화면에서 타이틀바를 없애는 부분
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above has to run before setContentView; Android rejects feature
        // requests once content has been added.
        setContentView(R.layout.talk_userlist);

        listArrays = new ArrayList<AlrimDataModel>();
        listArraysTemp = new ArrayList<AlrimDataModel>();
        et_search = (EditText) findViewById(R.id.et_talk_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 사용자가 검색창에서 text 변화시 실행
                Boolean bl_search;
                String search_text = TalkInviteUserList.this.et_search.getText().toString();
                int search_length = TalkInviteUserList.this.et_search.getText().length();

                // Cleared first, so each edit rebuilds the matches from the full list instead of
                // narrowing the previous result.
                TalkInviteUserList.this.listArraysTemp.clear();

                for (int i = 0; i < listArrays.size(); i++) {
                    // Only the name is tested; with rows A and B where only B matches,
                    // listArraysTemp ends up holding one fresh copy of B.
                    bl_search = cm.matchString(listArrays.get(i).getName(), search_text);
                    if (bl_search) {
                        // Copies all 13 fields into a new model, in the same argument order
                        // processFinish uses, so the filtered list holds its own row objects
                        // rather than those in listArrays.
                        listArraysTemp.add(new AlrimDataModel(TalkInviteUserList.this.listArrays.get(i).getId(),
                                TalkInviteUserList.this.listArrays.get(i).getType(),
                                TalkInviteUserList.this.listArrays.get(i).getLectClass(),
                                TalkInviteUserList.this.listArrays.get(i).getName(),
                                TalkInviteUserList.this.listArrays.get(i).getRcpCount(),
                                TalkInviteUserList.this.listArrays.get(i).getCount(),
                                TalkInviteUserList.this.listArrays.get(i).getDate(),
                                TalkInviteUserList.this.listArrays.get(i).getDatetime(),
                                TalkInviteUserList.this.listArrays.get(i).getComment(),
                                TalkInviteUserList.this.listArrays.get(i).getMessage(),
                                TalkInviteUserList.this.listArrays.get(i).getFilename(),
                                TalkInviteUserList.this.listArrays.get(i).getGrade(),
                                TalkInviteUserList.this.listArrays.get(i).getPartName())
                        );
                    }
                }


                // An empty box shows the full list again, and the loop's result is then unused;
                // both cases build a new adapter in search mode and set it on the list view.
                if (search_length != 0) {
                    listAdapter = new TalkInviteListAdapter(mContext, TalkInviteUserList.this.listArraysTemp, "search");
                    listView.setAdapter(listAdapter);
                } else {
                    listAdapter = new TalkInviteListAdapter(mContext, TalkInviteUserList.this.listArrays, "search");
                    listView.setAdapter(listAdapter);
                }
            }
        });

        Intent intent = getIntent(); /*데이터 수신*/
        search = intent.getStringExtra("search");
        talk_id = intent.getStringExtra("talk_id");
        // Fixed here rather than read from the intent, so the header below is set to the search
        // extra and the bottom menu stays visible.
        frag_type = "addr_search";

        //이전 페이지로 이동
        ((ImageView) findViewById(R.id.talk_iv_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes with no enter animation and the platform fade-out.
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);

            }
        });

        this.mUrl = getString(R.string.base_url) + "talk_part_list/" + this.frag_type;

        // 최초 실행시 키보드가 보이지 않게 함.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // App 전용 Preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "" when no user id is stored; that value is still posted as usr_id.
        usr_id = prefs.getString("usr_id", "");

        /** 유저 리스트에 띄우기 위한 리스트 뷰 **/
        listView = (ListView) findViewById(R.id.talk_list);

        if (frag_type.equals("chat_userlist")) {
			/* 하단 keymap 메뉴영역 감추기 */
            final LinearLayout ll_talklist_bottom = (LinearLayout) findViewById(R.id.ll_talklist_bottom_menu);
            ll_talklist_bottom.setVisibility(View.GONE);

            /** 헤더 타이틀 설정 **/
            ((TextView) findViewById(R.id.talk_tv_title)).setText(getString(R.string.talk_receiverlist));
        } else if (frag_type.equals("addr_search")) {
            /** 헤더 타이틀 설정 **/
            ((TextView) findViewById(R.id.talk_tv_title)).setText(search);
        }

        // 네트워크 연결 여부 파악
        if (cm.GetConnectStatus(getApplicationContext())) {
            // offset is "0" here, so the reply builds the list from scratch.
            this.onAsyncTaskProcess("normal", offset);
        } else { // 네트워크 연결 미연결
            // Offline: no request is sent, and confirming finishes each activity in cm.actList,
            // not only this one; setCancelable(false) leaves the button as the only way out.
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));

            alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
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
     * Async Http Previous task before the real work
     *
     * @param type
     * @param offset
     */
    public void onAsyncTaskProcess(String type, String offset) {
        // A new dialog is made on every call, so isShowing is false and the else branch shows it;
        // the field then points at this dialog, which processFinish dismisses.
        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog.show();
            }
        }

        // A fresh map for each request; name is whatever the field holds, which is "" before the
        // first reply.
        mData = new HashMap<String, String>();

        mData.put("usr_id", usr_id);
        mData.put("search", search);
        mData.put("talk_id", talk_id);
        mData.put("name", name);

        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        // Runs in the background; the reply arrives at processFinish through the delegate assigned
        // on the line above.
        asyncPost.execute(new String[]{mUrl});
    }

    /**
     * this method will get the previous activity's result
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request or result code, opens TalkFrame with
        // slide_toggle=talklist and closes this screen with no transition.
        Intent intent = new Intent(getApplicationContext(), TalkFrame.class);
        intent.putExtra("slide_toggle", "talklist");
        startActivityForResult(intent, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * get the response from the server
     *
     * @param output
     */
    @Override
    public void processFinish(String output) {
        Log.d(TAG, "output ----->" + output);

        // An empty reply skips parsing and shows the empty_output alert in the else branch.
        if (!output.equals("")) {
            Commons parser = new Commons();
            try {
                // The reply text is turned into UTF-8 bytes and parsed into a DOM tree by
                // Commons.getDocument.
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);

                // 최초 부분만 초기화
                if (offset.equals("0")) {
                    // With offset "0" the old list is dropped and a new one is created below, so a
                    // second reply replaces the rows rather than appending to them.
                    listArrays = null;
                }
                // 리스트 배열은 최초에 생성하도록 함.
                if (listArrays == null) {
                    listArrays = new ArrayList<AlrimDataModel>();
                }

                NodeList node = doc.getElementsByTagName("neo");
                NodeList node_item = doc.getElementsByTagName("item");

                item_count = node_item.getLength();

                // The result code comes from the first neo element; code and item_count are set
                // here before the branches and the binding step use them.
                Element e = (Element) node.item(0);
                code = parser.getValue(e, "code");

                // For invite, the first TALK_ID in the reply becomes talk_id and opens TalkRoom
                // with an empty receive_ids, then each activity in cm.actList is finished.
                if (frag_type.equals("invite")) {
                    NodeList node_talk_id = doc.getElementsByTagName("TALK_ID");
                    talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
                    // 초대한 talk id 값으로 페이지 이동
                    Intent intent = new Intent(getApplicationContext(), TalkRoom.class);
                    intent.putExtra("talk_id", talk_id);
                    intent.putExtra("receive_ids", "");
                    startActivity(intent);
                    // 쌓여 있는 액티비티 모두 종료
                    for (int i = 0; i < cm.actList.size(); i++) {
                        cm.actList.get(i).finish();
                    }

                    // 버전에 따라 전환 애니메이션 적용
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // Below Jelly Bean the platform fade_in is used; newer devices get the
                        // app's panel animation.
                        overridePendingTransition(android.R.anim.fade_in, 0);
                    } else {
                        overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);

                    }
                } else {
                    for (int i = 0; i < item_count; i++) {
                        // Each field is read from the i-th item itself. A missing tag or an empty
                        // element gives "" for that row only.
                        Element item = (Element) node_item.item(i);
                        id = parser.getValue(item, "ID");
                        name = parser.getValue(item, "NAME");
                        part_type = parser.getValue(item, "TYPE");
                        filename = parser.getValue(item, "FILENAME");
                        comment = parser.getValue(item, "COMMENT");
                        install_fg = parser.getValue(item, "INSTALL_FG");
                        // 직위명
                        part_name = parser.getValue(item, "PART_NAME");

                        // Argument order matters: INSTALL_FG goes in the eighth slot, the one the
                        // search filter copies back with getDatetime, and PART_NAME goes last,
                        // read back with getPartName.
                        listArrays.add(
                                new AlrimDataModel(
                                        id, part_type, "", name, "", "", "", install_fg, comment, "", filename, "", part_name
                                )
                        );
                    }

                    // The list was just recreated, so this holds exactly when the reply had no
                    // item elements; the empty-state panel then shows empty_search.
                    if (listArrays.size() == 0) {
                        final LinearLayout ll_talklist_empty = (LinearLayout) mContext.findViewById(R.id.ll_talklist_empty);
                        ll_talklist_empty.setVisibility(View.VISIBLE);
                        ((TextView) mContext.findViewById(R.id.tv_talklist_empty)).setText(getString(R.string.empty_search));
                    }
                }

            } catch (IOException e) {
                // If parsing fails before code and item_count are read, they keep their earlier
                // values ("" and 0 on the first reply), so the list is not bound below.
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.get_data_error)).setCancelable(false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }

            // Dismissed once parsing is done, whether it succeeded or not.
            if (dialog.isShowing())
                dialog.dismiss();

            // 받아온 코드 번호가 정상 코드(00) 이고 data 가 있는 경우
            if (code.equals("00") && item_count != 0) {
                // The first successful reply creates the adapter, always in search mode here since
                // frag_type is addr_search. Later replies only notify the existing adapter and
                // scroll so that row offset (row 0 here) sits at the top.
                if (listAdapter == null) {
                    // 매핑한 데이터와 itemlayout을 실질적으로 리스트형식으로 만들어주는 어댑터 클래스
                    listAdapter = new TalkInviteListAdapter(this, listArrays, frag_type.equals("chat_userlist") ? frag_type : "search");
                    listView.setAdapter(listAdapter); // listView에 어댑터 설정
                } else {
                    listAdapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(Integer.parseInt(offset), 0);
                }

            }
        } else {
            if (dialog.isShowing())
                dialog.dismiss();

            // Cannot be cancelled by back or outside taps; only the confirm button closes it.
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.empty_output)).setCancelable(false).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
}
