/*
 * Shows the participant list that the server returns for a talk. onCreate reads search, talk_id
 * and frag_type from the intent; frag_type chooses the request path (talk_part_list/ plus
 * frag_type), the header title and the adapter mode, and chat_userlist also hides the bottom menu.
 * When the device is online, onAsyncTaskProcess shows a progress dialog and posts usr_id, search,
 * talk_id and name through Commons.AsyncPost. The reply reaches processFinish through the
 * AsyncResponse delegate, which turns each item element into a row of listArrays and binds it to a
 * TalkListAdapter.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.ralbevia.kpush.extend.TalkListAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 톡 참여자 목록 액티비티
 */

@SuppressLint({"ShowToast", "NewApi"})
public class TalkUserList extends Activity implements Commons.AsyncResponse {
    private static final String TAG = "TalkUserList";
    private HashMap<String, String> mData = null;

    // Built in onCreate from base_url, "talk_part_list/" and frag_type; for example, chat_userlist
    // gives a path ending in talk_part_list/chat_userlist.
    private String mUrl = "";

    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // Progress dialog of the latest request; processFinish dismisses it, so it must be assigned
    // before the post starts.
    Commons.TransparentProgressDialog dialog = null;
    // Stays "0" in this class, so each reply rebuilds listArrays and the scroll call targets row
    // 0.
    private String offset = "0";

    // name is sent as the request's name field and is overwritten by the parse loop with each
    // row's NAME; code holds the last parsed result code.
    private String id = "", name = "", filename = "",
            comment = "", code = "", usr_id = "", frag_type = "";
    String search = "", talk_id = "";
    ListView listView;
    EditText et_search;
    TalkListAdapter listAdapter;
    // Rows from the last reply, the list the adapter is built on.
    ArrayList<AlrimDataModel> listArrays;
    ArrayList<AlrimDataModel> listArraysTemp;

    private String install_fg = "", part_type = "";
    Boolean is_check = false;
    private String part_name = "";

    Boolean doubleBackToExitPressedOnce = false;
    // Number of item elements in the last reply; zero stops the adapter from being bound.
    int item_count = 0;
    Activity mContext = this;

    Commons.AsyncResponse asyncResponse = null;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        super.onCreate(savedInstanceState);

        // Must be set before onAsyncTaskProcess runs, because it becomes asyncPost.delegate, the
        // route the reply takes back to processFinish.
        asyncResponse = this;

        // 화면에서 타이틀바를 없애는 부분
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above has to run before setContentView; Android rejects feature
        // requests once content has been added.
        setContentView(R.layout.talk_userlist);

        listArrays = new ArrayList<AlrimDataModel>();
        listArraysTemp = new ArrayList<AlrimDataModel>();

        Intent intent = getIntent(); /*데이터 수신*/
        search = intent.getStringExtra("search");
        talk_id = intent.getStringExtra("talk_id");
        // Read from the intent with no default; it drives the URL, the header and the adapter mode
        // below.
        frag_type = intent.getStringExtra("frag_type");

        //이전 페이지로 이동
        ((ImageView) findViewById(R.id.talk_iv_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        usr_id = prefs.getString("usr_id", "");

        /** 유저 리스트에 띄우기 위한 리스트 뷰 **/
        listView = (ListView) findViewById(R.id.talk_list);

        // chat_userlist hides the bottom menu and uses the talk_receiverlist title, addr_search
        // shows the search extra as the title, and any other value keeps the layout defaults.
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
            // not only this screen; setCancelable(false) leaves the button as the only way out.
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
        // A new dialog is made on every call, so isShowing is false and it is shown; the field now
        // points at it for processFinish to dismiss.
        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            } else {
                dialog.show();
            }
        }

        // A fresh map for each request; name is "" until a reply has been parsed.
        mData = new HashMap<String, String>();

        mData.put("usr_id", usr_id);
        mData.put("search", search);
        mData.put("talk_id", talk_id);
        mData.put("name", name);

        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        // Runs in the background; the reply comes back through the delegate set on the line above.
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
        // Any result, whatever its codes, opens TalkFrame with slide_toggle=talklist and closes
        // this screen with no transition.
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
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);

                // 최초 부분만 초기화
                if (offset.equals("0")) {
                    // With offset "0" the list is dropped and rebuilt below, so each reply
                    // replaces the rows instead of appending.
                    listArrays = null;
                }
                // 리스트 배열은 최초에 생성하도록 함.
                if (listArrays == null) {
                    listArrays = new ArrayList<AlrimDataModel>();
                }

                NodeList node = doc.getElementsByTagName("neo");
                NodeList node_item = doc.getElementsByTagName("item");

                item_count = node_item.getLength();

                Element e = (Element) node.item(0);
                // The result code comes from the first neo element and is checked after parsing,
                // together with item_count.
                code = parser.getValue(e, "code");
                {
                    // Every item gives exactly one row, even if all of its fields fall back to "",
                    // so after the loop listArrays.size() equals item_count.
                    for (int i = 0; i < item_count; i++) {
                        try {
                            // Each field is read from the i-th item itself and has its own try
                            // block. A missing tag or an empty element yields "" for that row
                            // only, instead of stopping the loop or taking another row's value.
                            id = parser.getValue((Element) node_item.item(i), "ID");
                        } catch (Exception exception) {
                            id = "";
                        }

                        try {
                            name = parser.getValue((Element) node_item.item(i), "NAME");
                        } catch (Exception exception) {
                            name = "";
                        }

                        try {
                            part_type = parser.getValue((Element) node_item.item(i), "TYPE");
                        } catch (Exception exception) {
                            part_type = "";
                        }

                        try {
                            filename = parser.getValue((Element) node_item.item(i), "FILENAME");
                        } catch (Exception exception) {
                            filename = "";
                        }

                        try {
                            comment = parser.getValue((Element) node_item.item(i), "COMMENT");
                        } catch (Exception exception) {
                            comment = "";
                        }

                        try {
                            install_fg = parser.getValue((Element) node_item.item(i), "INSTALL_FG");
                        } catch (Exception exception) {
                            install_fg = "";
                        }

                        // 직위명
                        try {
                            part_name = parser.getValue((Element) node_item.item(i), "PART_NAME");
                        } catch (Exception exception) {
                            part_name = "";
                        }

                        // INSTALL_FG goes in the eighth slot and PART_NAME in the last; the blanks
                        // fill fields this list does not use.
                        listArrays.add(
                                new AlrimDataModel(
                                        id, part_type, "", name, "", "", "", install_fg, comment, "", filename, "", part_name
                                )
                        );
                    }

                    // True exactly when the reply had no item elements; the empty-state panel then
                    // shows empty_search.
                    if (listArrays.size() == 0) {
                        final LinearLayout ll_talklist_empty = (LinearLayout) mContext.findViewById(R.id.ll_talklist_empty);
                        ll_talklist_empty.setVisibility(View.VISIBLE);
                        ((TextView) mContext.findViewById(R.id.tv_talklist_empty)).setText(getString(R.string.empty_search));
                    }
                }

            } catch (IOException e) {
                // If parsing fails before code and item_count are read, they keep their earlier
                // values ("" and 0 on the first reply), so nothing is bound below.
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
                // The first successful reply creates the adapter: chat_userlist keeps its own
                // mode, any other frag_type uses search, and the fourth argument is false in both
                // cases.
                if (listAdapter == null) {
                    // 매핑한 데이터와 itemlayout을 실질적으로 리스트형식으로 만들어주는 어댑터 클래스

                    if (frag_type.equals("chat_userlist")) {
                        listAdapter = new TalkListAdapter(this, listArrays, frag_type, false);
                    } else {
                        listAdapter = new TalkListAdapter(this, listArrays, "search", false);
                    }

                    listView.setAdapter(listAdapter); // listView에 어댑터 설정
                } else {
                    listAdapter.notifyDataSetChanged();
                    // Later replies only notify the adapter and scroll so that row offset (row 0
                    // here) sits at the top.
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
