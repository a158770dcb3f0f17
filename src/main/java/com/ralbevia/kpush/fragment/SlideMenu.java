/*
 * Builds the side navigation menu and keeps its alert count in step with the server. onCreateView
 * reads the signed-in user from the default SharedPreferences, shows the name, and wires each menu
 * row to open a screen. The "read all" and "delete all" rows ask for confirmation and then post to
 * the server; creating the view also posts a count request. All three requests share the fields
 * asyncPost, dialog and async_type and report back through processFinish, which parses the XML
 * reply and chooses its branch by async_type. That field must therefore be set before each execute
 * call.
 */
package com.ralbevia.kpush.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.MboxWebView;
import com.ralbevia.kpush.activity.Preference;
import com.ralbevia.kpush.activity.TalkFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SlideMenu extends SherlockFragment implements Commons.AsyncResponse {

    /**
     * Log tag used by onCreateView and processFinish.
     */
    private static final String TAG = "SLIDE_MENU";
    View view;
    Activity mActivity;
    /**
     * Shared Commons instance, needed because AsyncPost and TransparentProgressDialog are inner
     * classes created as cm.new ...; it also supplies the network check and the badge package and
     * class names.
     */
    Commons cm = new Commons();
    /**
     * The most recent request only; each new request replaces it, and any earlier task keeps
     * running.
     */
    Commons.AsyncPost asyncPost = null;
    /**
     * The one progress spinner for every request; it is dismissed before a new one is shown and
     * again in processFinish.
     */
    Commons.TransparentProgressDialog dialog = null;
    /**
     * Holds this fragment as the callback target, because inside the anonymous listeners "this" is
     * the listener, not the fragment.
     */
    Commons.AsyncResponse asyncResponse = null;
    String usr_id, login_id;
    String usr_name;
    /**
     * Kind of the request last started: "count", "read_all" or "delete_all". processFinish reads
     * it when a reply arrives, so it reflects whichever request was sent last, not the one that
     * answered.
     */
    String async_type = "";

    public SlideMenu(){
        // Empty constructor required for fragment re-instantiation
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        asyncResponse = this;
        // Inflated without attaching; the caller adds the returned view to container.
        view = inflater.inflate(R.layout.slide_menu, container, false);

        //login id usr id get
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity().getApplicationContext());
        // All three values default to empty when missing, so the name row then shows only " ()".
        login_id = prefs.getString("login_id", "");
        usr_id = prefs.getString("usr_id", "");
        usr_name = prefs.getString("usr_name", "");

        //이름 표시
        ((TextView) view.findViewById(R.id.slidemenu_name)).setText( usr_name + " (" + login_id + ")");

        //슬라이드 메뉴 레이아웃
        LinearLayout ll_alrim = (LinearLayout) view.findViewById(R.id.slidemenu_alrim);
        LinearLayout ll_alrim_new = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_newmsg);
        LinearLayout ll_alrim_history = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_history);
        LinearLayout ll_alrim_important = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_important);
        LinearLayout ll_alrim_search = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_search);
        LinearLayout ll_alrim_read_all = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_newmsg_read_all);
        LinearLayout ll_alrim_delete_inbox = (LinearLayout) view.findViewById(R.id.slidemenu_alrim_history_delete_all);

        LinearLayout ll_talk = (LinearLayout) view.findViewById(R.id.slidemenu_talk);
        LinearLayout ll_addr = (LinearLayout) view.findViewById(R.id.slidemenu_addr_list);
        LinearLayout ll_campus = (LinearLayout) view.findViewById(R.id.slidemenu_talk_list);
        LinearLayout ll_map = (LinearLayout) view.findViewById(R.id.slidemenu_map);
        LinearLayout ll_pref = (LinearLayout) view.findViewById(R.id.slidemenu_setting);

        //지도 클릭 시
        ll_map.setOnClickListener(new View.OnClickListener() {
            // Opens the built-in web view on a fixed page and passes the title to show; the host
            // activity stays open.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), MboxWebView.class);
                // MboxWebView reads the "url" and "title" extras to load and label the page.
                intent.putExtra("url", "http://alrim.campus.example/neoalrim/mobile_surrounding_info/category_list.php");
                intent.putExtra("title", "주변정보");
                startActivity(intent);

            }
        });

        //모두 읽음 버튼 클릭 시 리스너
        ll_alrim_read_all.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //프로그레스 Dialog close
                if( dialog != null && dialog.isShowing() ){
                    // Dismisses a spinner left from the count request before the confirmation
                    // appears, so the two dialogs do not overlap.
                    dialog.dismiss();
                }

                // The confirmation cannot be dismissed by back or an outside touch, because
                // setCancelable(false) is chained below.
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.alrim_read_confirm)).setCancelable(
                        false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            // The parameter is named dialog2 so that "dialog" in this body still
                            // means the fragment's progress field, which is reassigned here.
                            public void onClick(DialogInterface dialog2, int id) {

                                //network check
                                Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());

                                //to server
                                if (isConn) {

                                    //progress bar
                                    dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
                                    dialog.show();

                                    HashMap<String, String> mData = new HashMap<String, String>();
                                    String mUrl = getString(R.string.base_url) + "alrim_mview/newmsg_read_all";
                                    mData.put("usr_id", usr_id);
                                    // Set before execute so that processFinish takes the read_all
                                    // branch, which zeroes the badge and reopens the new-message
                                    // list.
                                    async_type = "read_all";
                                    asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext() );
                                    // The delegate is set before execute so the reply reaches
                                    // processFinish.
                                    asyncPost.delegate = asyncResponse;
                                    asyncPost.execute(mUrl);
                                }

                                dialog2.cancel();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            // Here the parameter shadows the progress field, so only the
                            // confirmation closes and the spinner is left as it is.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        });

        //소식함 모두 삭제 버튼 클릭 시 리스너
        ll_alrim_delete_inbox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //프로그레스 Dialog close
                if( dialog != null && dialog.isShowing() ){
                    dialog.dismiss();
                }

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.alrim_delete_all_confirm)).setCancelable(
                        false).setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            // Same flow as read-all, except that the endpoint and async_type
                            // differ; dialog2 avoids shadowing the progress field.
                            public void onClick(DialogInterface dialog2, int id) {

                                //network check
                                Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());

                                //to server
                                if (isConn) {

                                    //progress bar
                                    dialog = cm.new TransparentProgressDialog(getSherlockActivity(), R.drawable.progress);
                                    dialog.show();

                                    HashMap<String, String> mData = new HashMap<String, String>();
                                    String mUrl = getString(R.string.base_url) + "alrim_mview/inbox_delete_all";
                                    mData.put("usr_id", usr_id);
                                    // Leads processFinish to the delete_all branch, which reopens
                                    // the alert screen on its history tab.
                                    async_type = "delete_all";
                                    asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext() );
                                    asyncPost.delegate = asyncResponse;
                                    asyncPost.execute(mUrl);
                                }

                                dialog2.cancel();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        });

        //알림게시판 클릭 시
        ll_alrim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The "slide_toggle" extra tells AlrimFrame which tab to show; this row and the
                // new-message row both send "new".
                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                intent.putExtra("slide_toggle", "new");
                startActivityForResult(intent, 0);
                // Finishing the host activity replaces the current screen, so each menu choice
                // does not stack a new activity on top.
                getSherlockActivity().finish();
                // A zero transition makes the swap look like a content change instead of a screen
                // animation.
                getSherlockActivity().overridePendingTransition(0, 0);
            }
        });

        //알림게시판 신규 클릭 시
        ll_alrim_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                intent.putExtra("slide_toggle", "new");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);
            }
        });

        //알림게시판 내역 클릭 시
        ll_alrim_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                // Opens the history tab.
                intent.putExtra("slide_toggle", "history");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);
            }
        });

        //알림게시판 중요 클릭 시
        ll_alrim_important.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                // Opens the important-messages tab.
                intent.putExtra("slide_toggle", "important");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);

            }
        });

        //알림게시판 검색 클릭 시
        ll_alrim_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                // Opens the search tab.
                intent.putExtra("slide_toggle", "search");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);

            }
        });

        //교내 동아리톡 클릭 시
        ll_talk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
                // Sends "addr", the same value as the next row, so both rows open TalkFrame on the
                // same tab.
                intent.putExtra("slide_toggle", "addr");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);

            }
        });

        //교내 동아리 클릭 시
        ll_addr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
                intent.putExtra("slide_toggle", "addr");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);
            }
        });

        //교내 제휴 클릭 시
        ll_campus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), TalkFrame.class);
                // The only TalkFrame row that sends "campus".
                intent.putExtra("slide_toggle", "campus");
                startActivityForResult(intent, 0);
                getSherlockActivity().finish();
                getSherlockActivity().overridePendingTransition(0, 0);
            }
        });

        //환경설정 클릭 시
        ll_pref.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Unlike the other rows, the host activity is not finished, so leaving settings
                // returns to the current screen.
                Intent intent = new Intent(getSherlockActivity().getApplicationContext(), Preference.class);
                startActivityForResult(intent,0);
                getSherlockActivity().overridePendingTransition(0, 0);

            }
        });

        //network check
        if( cm.GetConnectStatus(getSherlockActivity().getApplicationContext()) )
        {
            //프로그레스 Dialog close
            if (dialog != null && dialog.isShowing()) {
                // Any spinner from an earlier view creation is closed first; the field survives
                // because the instance is retained.
                dialog.dismiss();
            }

            //progress bar
            dialog = cm.new TransparentProgressDialog(getSherlockActivity(),R.drawable.progress);
            dialog.show();

            HashMap<String, String> mData = new HashMap<String, String>();
            String mUrl = getString(R.string.base_url) + "slidemenu_info";
            mData.put("usr_id", usr_id);
            // Marks the request so the reply fills in the alert counts and the launcher badge.
            async_type = "count";
            asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext() );
            asyncPost.delegate = asyncResponse;
            asyncPost.execute(mUrl);
        }

        // The counts fill in later, when processFinish runs; until then the count views keep their
        // layout values.
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, since onCreateView reloads the user fields from
        // SharedPreferences each time.
        super.onSaveInstanceState(outState);
    }


    /**
     * Callback from AsyncPost with the raw response body. A non-empty reply is parsed as UTF-8
     * XML; the "code" value of the first "neo" element must be "00" for any branch to run, and
     * async_type then picks it. Any other code does nothing but close the spinner. An empty reply
     * opens a dialog that offers to quit or retry the count request.
     */
    public void processFinish(String output){
        Log.d(TAG,"SlideMenu output ------------------>" + output);

        if( !output.equals("") )
        {
            Commons parser = new Commons();
            Element e;
            try {
                // The reply string is encoded to UTF-8 bytes so that Commons.getDocument can read
                // it as a stream.
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);
                NodeList node = doc.getElementsByTagName("neo");
                // Both count lists are looked up for every reply, though only the count branch
                // reads ALRIM_COUNT and TALK_COUNT is not used below.
                NodeList node_total = doc.getElementsByTagName("ALRIM_COUNT");
                NodeList talk_count = doc.getElementsByTagName("TALK_COUNT");
                // Takes the first "neo" element; getValue then reads its "code" child.
                e = (Element) node.item(0);
                String code = parser.getValue(e, "code");

                if( code.equals("00") )
                {
                    if( async_type.equals("count") )
                    {
                        // Needs at least one ALRIM_COUNT element whose first child is text, for
                        // example 5 inside ALRIM_COUNT; that text is kept as-is for display.
                        String alrim_count = node_total.item(0).getFirstChild().getNodeValue();

                        // Badge 설정
                        try{
                            // Broadcasts the count to the launcher with this app's package and
                            // launcher class, so the icon badge matches the server.
                            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                            intent.putExtra("badge_count", Integer.parseInt(alrim_count));
                            intent.putExtra("badge_count_package_name", cm.getPackageName(getSherlockActivity()));
                            intent.putExtra("badge_count_class_name", cm.getLauncherClassName(getSherlockActivity()));
                            getSherlockActivity().sendBroadcast(intent);

                            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
                            SharedPreferences.Editor sEdit = sPref.edit();
                            // Parsing and reformatting normalizes the stored value: a reply of
                            // "05" is saved as "5", while the label below still shows "05".
                            int badge = Integer.parseInt(alrim_count);
                            sEdit.putString("badge_count",  Integer.toString(badge));
                            sEdit.commit();
                        }catch(Exception e1){}

                        //숫자 표시
                        ((TextView) view.findViewById(R.id.slidemenu_alrim_count)).setText("");
                        ((TextView) view.findViewById(R.id.slidemenu_alrim_new_count)).setText( alrim_count );
                        ((TextView) view.findViewById(R.id.slidemenu_alrim_history_count)).setText( "" );
                        ((TextView) view.findViewById(R.id.slidemenu_alrim_important_count)).setText( "" );

                    }
                    else if( async_type.equals("delete_all") )
                    {
                        //화면 재조회
                        Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                        // After a successful delete the alert screen is reopened on the history
                        // tab, so the emptied list is fetched again.
                        intent.putExtra("slide_toggle", "history");
                        startActivityForResult(intent, 0);
                        getSherlockActivity().finish();
                        getSherlockActivity().overridePendingTransition(0, 0);
                    }
                    else if( async_type.equals("read_all") )
                    {
                        // Badge 설정
                        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                        // A successful read-all makes the badge zero without waiting for a new
                        // count.
                        intent.putExtra("badge_count", 0);
                        intent.putExtra("badge_count_package_name", cm.getPackageName(getSherlockActivity()));
                        intent.putExtra("badge_count_class_name", cm.getLauncherClassName(getSherlockActivity()));
                        getSherlockActivity().sendBroadcast(intent);

                        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
                        SharedPreferences.Editor sEdit = sPref.edit();
                        // Stored as the string "0", the same string form the count branch writes.
                        sEdit.putString("badge_count",  "0");
                        sEdit.commit();

                        //화면 재조회
                        Intent intent2 = new Intent(getSherlockActivity().getApplicationContext(), AlrimFrame.class);
                        // Reopens the new-message tab, which should now be empty.
                        intent2.putExtra("slide_toggle", "new");
                        startActivityForResult(intent2, 0);
                        getSherlockActivity().finish();
                        getSherlockActivity().overridePendingTransition(0, 0);
                    }
                }

            } catch (IOException e1) {

                // Shown when reading the reply fails with an IOException; the spinner is still
                // closed below.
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

            // Runs after every non-empty reply, including error replies and branches that have
            // already finished the host activity.
            if( dialog.isShowing() && dialog != null ){
                dialog.dismiss();
            }

        }
        else
        {
            // An empty reply offers two choices: "end" closes the app's screens and "retry" sends
            // the count request again.
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.common_code_01)).setCancelable(
                    false).setPositiveButton(getString(R.string.end),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //화면 종료
                            for(int i=0; i<Commons.actList.size(); i++){
                                Commons.actList.get(i).finish();
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //network check
                            Boolean isConn = cm.GetConnectStatus(getSherlockActivity().getApplicationContext());

                            //to server
                            if (isConn) {

                                // A retry sends only the count request, even if the failed reply
                                // came from read-all or delete-all, and no new spinner is shown.
                                HashMap<String, String> mData = new HashMap<String, String>();
                                String mUrl = getString(R.string.base_url) + "slidemenu_info";
                                mData.put("usr_id", usr_id);
                                // Reset to "count" so the retried reply updates the counts and the
                                // badge.
                                async_type = "count";
                                asyncPost = cm.new AsyncPost(mData, getSherlockActivity().getApplicationContext() );
                                asyncPost.delegate = asyncResponse;
                                asyncPost.execute(mUrl);

                            }
                        }
                    });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }
    }
}
