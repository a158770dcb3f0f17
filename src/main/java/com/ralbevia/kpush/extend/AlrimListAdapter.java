/*
 * Shows a list of message rows in one of three layouts, chosen by mbox_type: sender groups
 * ("sender"), rejected senders ("reject"), or single messages (any other type). Clicking a row
 * opens AlrimHistory or MboxView. The star, delete, reject-clear and sender-delete actions send
 * posts through Commons.AsyncPost, and every reply comes back to processFinish. processFinish
 * parses the XML reply, reads its "code" and then edits listArray or the star states. The rows
 * share several fields: important_view and is_delete choose how a reply is applied, checked holds
 * star states by position, and dialog is one progress dialog that processFinish closes.
 */
package com.ralbevia.kpush.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.AlrimHistory;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.MboxView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements AsyncResponse so the adapter itself can be the delegate of the posts it starts.
 * asyncResponse is set to this in the constructor.
 */
public class AlrimListAdapter extends BaseAdapter implements Commons.AsyncResponse {

    /**
     * The rows that are shown. swapItems replaces the list, and getView and processFinish remove
     * rows from it in place.
     */
    public ArrayList<AlrimDataModel> listArray;
    Activity mActivity;
    /**
     * The button whose click sent the post being answered. processFinish reads its ViewHolder tag
     * to find the row. A star or delete post's delegate (rowResponse) sets it again when its reply
     * arrives, so each of those replies maps back to the row that sent it.
     */
    View important_view = null;
    /**
     * Matched in getView and the click handlers against "sender", "reject", "delete", "new",
     * "history", "important" and "search". It must not be null, because equals is called on it.
     */
    String mbox_type= "";
    /**
     * Set only by the sender delete-all menu item. processFinish tests it before anything else and
     * clears it, so the next reply takes the row path.
     */
    Boolean is_delete = false;
    /**
     * A new map is made on each button press. The delete confirmation fills whichever map the
     * field holds when the confirm button is pressed.
     */
    private HashMap<String, String> mData = null;
    private static final String TAG = "AlrimListAdapter";
    /**
     * Local star state kept by list position, not by message id. Each entry is "Y", "N", or null
     * before the row is first bound. It is filled lazily in getView and flipped in processFinish,
     * and swapItems resets it when the items are a different list.
     */
    ArrayList<String> checked = new ArrayList<String>();
    /**
     * AsyncPost and TransparentProgressDialog are inner classes of Commons, so they are created
     * through this instance.
     */
    Commons cm = new Commons();
    /**
     * Holds the most recent post. Each click replaces it and does not wait for the previous post
     * to finish.
     */
    Commons.AsyncPost asyncPost = null;
    /**
     * One progress dialog is shared by all rows. A click dismisses any dialog still showing before
     * making a new one.
     */
    Commons.TransparentProgressDialog dialog = null;
    Commons.AsyncResponse asyncResponse = null;
    Display display;


    /**
     * Keeps the caller's list by reference, so rows that are removed here also leave the caller's
     * list. The layout type is fixed for the life of the adapter.
     */
    public AlrimListAdapter(Activity activity, ArrayList<AlrimDataModel> array, String mbox_type){

        Log.d(TAG, "Construct AlrimListAdapter");
        listArray = array;
        mActivity = activity;
        asyncResponse = this;
        this.mbox_type = mbox_type;
    }

    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public Object getItem(int i) {
        return listArray.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves whenever a row above is removed.
        return position;
    }

    /**
     * Appends a placeholder row and refreshes the list. In the message layout, getView removes any
     * row whose id is "tmp_alrim" as soon as it is bound.
     */
    public void addItems(){
        listArray = listArray;
        listArray.add(new AlrimDataModel("tmp_alrim", "", "", "", "tmp_alrim", "", "1", "", "", "testTitle", "N", "", ""));
        setDataChanged();
    }

    /**
     * The same list grown by a page keeps its star states by position. A different list starts
     * with none, so its rows take their states from their own data.
     */
    public void swapItems(ArrayList<AlrimDataModel> items) {
        // This compares references, not contents. Passing the same list object back after adding a
        // page keeps checked.
        if(items != listArray) checked.clear();
        listArray = items;
        setDataChanged();
    }

    public void setDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Inflates a layout for mbox_type only when there is no view to reuse, and caches its views in
     * a ViewHolder. A recycled view is bound again with the new position's data. Only the fields
     * of the inflated layout are set, so mbox_type has to stay the same for as long as views are
     * recycled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final AlrimDataModel dataModel = listArray.get(position);
        ViewHolder holder;

        if(convertView == null)
        {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(parent.getContext());
            holder = new ViewHolder();

            if(this.mbox_type.equals("sender")){
                convertView = inflater.inflate(R.layout.alrim_pre_item, parent, false);
                holder.tv_sender = (TextView) convertView.findViewById(R.id.tv_pre_mbox_sender);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_pre_mbox_date);
                holder.tv_count = (TextView) convertView.findViewById(R.id.tv_pre_mbox_count);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_pre_mbox_title);
            }else if(this.mbox_type.equals("reject")){
                convertView = inflater.inflate(R.layout.alrim_reject, parent, false);
                holder.tv_sender = (TextView) convertView.findViewById(R.id.tv_rej_name);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_rej_date);
                holder.btn_reject = (Button) convertView.findViewById(R.id.btn_rej_clear);
                // The button carries the holder too, so its click handler can find the row from
                // the button alone.
                holder.btn_reject.setTag(holder);
            }else{
                convertView = inflater.inflate(R.layout.alrim_item, parent, false);

                holder.tv_sender = (TextView) convertView.findViewById(R.id.tv_mbox_sender);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_mbox_date);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_mbox_title);
                holder.tv_message = (TextView) convertView.findViewById(R.id.tv_mbox_msg);
                holder.iv_file = (ImageView) convertView.findViewById(R.id.iv_mbox_file);
                holder.btn_important = (Button) convertView.findViewById(R.id.btn_mbox_important);
                holder.btn_important.setTag(holder);
            }
            // The row view carries the holder, and the row click and long-click handlers read it
            // at click time.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // This is refreshed on every bind because recycled views move between positions. The
        // handlers read holder.position when they are clicked instead of using the position
        // captured at bind time.
        holder.position = position;

        if(this.mbox_type.equals("sender")){
            holder.tv_sender.setText(dataModel.getName());
            holder.tv_date.setText(dataModel.getDate());
            holder.tv_count.setText(dataModel.getCount());
            String sub_title = dataModel.getTitle();
            // Titles longer than 12 characters are cut. For example, a 15-character title becomes
            // its first 12 characters plus "...". A title of 12 characters or fewer is shown
            // unchanged.
            if(sub_title.length() > 12){
                sub_title = sub_title.substring(0, 12) + "...";
            }
            holder.tv_title.setText(sub_title);

            /**
             * 롱클릭 이벤트로 메뉴얼 열기
             */
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.position;

                    final AlrimDataModel model = listArray.get(position);
                    AlertDialog.Builder menuAleart = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));

                    String[] menuList = {mActivity.getString(R.string.opt_open), mActivity.getString(R.string.opt_delete)};
                    menuAleart.setTitle(model.getName());
                    menuAleart.setItems(menuList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // The item index follows menuList: 0 is the open option and 1 is the
                            // delete option.
                            switch (item){
                                case 0 :
                                    Intent alrimIntent = new Intent(mActivity, AlrimHistory.class);
                                    alrimIntent.putExtra("name", model.getName());
                                    alrimIntent.putExtra("mbox_type", "history");
                                    // Uses request code 2, the same code as a plain click on the
                                    // row.
                                    mActivity.startActivityForResult(alrimIntent, 2);
                                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                                    break;

                                case 1 :
                                    // Must be set before the post, so that processFinish reloads
                                    // the frame instead of looking up a row through
                                    // important_view.
                                    is_delete = true;

                                    // The user id is read from the default preferences and is ""
                                    // if it was never stored.
                                    String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                                            .getString("usr_id", "");
                                    mData = new HashMap<>();
                                    String mUrl = mActivity.getString(R.string.base_url)+"alrim_mview/sender_delete_all";
                                    mData.put("usr_id", usr_id);
                                    mData.put("sender_name", model.getName());
                                    asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                                    // The delegate is the adapter directly, not rowResponse,
                                    // because this reply does not need a row.
                                    asyncPost.delegate = asyncResponse;
                                    asyncPost.execute(mUrl);
                                    break;
                            }
                        }
                    });
                    AlertDialog menuDrop = menuAleart.create();
                    menuDrop.show();
                    // The long press is consumed, so releasing it does not also click the row.
                    return true;
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.position;

                    final AlrimDataModel model = listArray.get(position);

                    Intent alrimIntent = new Intent(mActivity, AlrimHistory.class);
                    // With CLEAR_TOP and SINGLE_TOP, an AlrimHistory that is already in the task
                    // is brought forward and gets the new intent, instead of a second copy being
                    // stacked on top.
                    alrimIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    alrimIntent.putExtra("name", model.getName());
                    alrimIntent.putExtra("mbox_type", "history");
                    mActivity.startActivityForResult(alrimIntent, 2);
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }
            });

        }else if(this.mbox_type.equals("reject")){
            holder.tv_sender.setText(dataModel.getName());
            holder.tv_date.setText(dataModel.getDate());

            holder.btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old dialog is closed before the field is overwritten, so a dialog that
                    // is still showing is not left without a reference.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
                    dialog.show();

                    important_view = null;
                    // The delegate here is the adapter, not rowResponse. processFinish therefore
                    // uses whatever important_view holds when the reply arrives.
                    important_view = v;
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.position;

                    // get data
                    AlrimDataModel dataModel = listArray.get(position);
                    // The row's id is sent as mem_id to the reject_clear endpoint.
                    String mem_id = dataModel.getId();
                    String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                            .getString("usr_id", "");
                    mData = new HashMap<>();
                    String mUrl = mActivity.getString(R.string.base_url)+"alrim_mview/reject_clear";
                    Log.d(TAG, "usr_id -->" + usr_id);
                    Log.d(TAG, "mem_id -->" + mem_id);

                    mData.put("usr_id", usr_id);
                    mData.put("mem_id", mem_id);

                    asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                    asyncPost.delegate = asyncResponse;
                    asyncPost.execute(mUrl);
                }
            });
        }else{

            holder.tv_sender.setText(dataModel.getName());
            holder.tv_date.setText(dataModel.getDate());

            String sub_title = dataModel.getTitle();
            // Message-layout titles and messages are cut at 20 characters. For example, a
            // 25-character message shows its first 20 characters plus "...".
            if(sub_title.length() > 20){
                sub_title = sub_title.substring(0, 20) + "...";
            }
            holder.tv_title.setText(sub_title);

            String message = dataModel.getMessage();
            if (message.length() > 20){
                message = message.substring(0, 20) + "...";
            }
            holder.tv_message.setText(message);

            //임시 아이템은 목록에서 제거
            if(dataModel.getId().equals("tmp_alrim")){
                // The view is still returned with the placeholder's text. notifyDataSetChanged
                // then makes the list bind again from the shortened list.
                listArray.remove(position);
                notifyDataSetChanged();
            }

            //즐겨찾기 버튼 설정 및 이벤트 발생
            if(dataModel.getImportant().equals("Y")){

                try{
                    // A read past the end of checked throws, and the catch then inserts a null
                    // entry for this position. ArrayList.add(index, e) needs position to be no
                    // greater than the current size.
                    String test = checked.get(position);
                }catch (IndexOutOfBoundsException ie){
                    checked.add(position, null);
                }

                if(!this.mbox_type.equals("delete")) {
                    if( checked.get(position) == null){
                        checked.set(position, "Y");
                        // Icon mapping used throughout: "Y" shows icon_star_o and "N" shows
                        // icon_star.
                        holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star_o));
                    }else{
                        if (checked.get(position).equals("Y")) {
                            holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star_o));
                        } else {
                            holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star));
                        }
                    }
                }else{
                    // In the "delete" mailbox, the same button is a delete button, whatever the
                    // star state is.
                    holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_delete_36px));
                }

            }else{
                try{
                    String test = checked.get(position);
                }catch (IndexOutOfBoundsException ie){
                    checked.add(position, null);
                }


                if(!this.mbox_type.equals("delete")) {
                    if (checked.get(position) == null) {
                        checked.set(position, "N");
                        holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star));
                    }else{
                        if (checked.get(position).equals("Y")) {
                            holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star_o));
                        } else {
                            holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_star));
                        }
                    }
                }else{
                    holder.btn_important.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.icon_delete_36px));
                }
            }

            //첨부파일 설정
            if(dataModel.getFilename().equals("N")){
                holder.iv_file.setVisibility(View.GONE);
            }else{
                holder.iv_file.setVisibility(View.VISIBLE);
            }

            // One handler serves both modes. It stars or unstars at once, or, in the "delete"
            // mailbox, asks for confirmation before deleting.
            holder.btn_important.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Dismisses any dialog from an earlier click before the field is overwritten.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);

                    important_view = null;
                    important_view = v;
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The position is read from the button's holder at click time, so it matches
                    // the row the button is showing now.
                    int position = holder.position;
                    Log.d(TAG, "important on click position ----->" + position);
                    // get data
                    AlrimDataModel dataModel = listArray.get(position);

                    String message_id = dataModel.getId();
                    String datetime = dataModel.getDatetime();
                    // important_type is the row's current star state in checked, which follows
                    // the toggles made since the list was loaded.
                    String important = checked.get(position);
                    String usr_id = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                            .getString("usr_id", "");
                    mData = new HashMap<>();

                    // The "delete" mailbox never sends important_type. It posts to the delete
                    // endpoint only after the dialog is confirmed.
                    if (!mbox_type.equals("delete")) {
                        //즐겨찾기 버튼 setting
                        // send to server
                        String mUrl = mActivity.getString(R.string.base_url) + "alrim_mview/important";

                        mData.put("important_type", important);
                        mData.put("usr_id", usr_id);
                        mData.put("message_id", message_id);
                        mData.put("message_date", datetime);

                        asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                        // rowResponse(v) ties the reply to this button. A click on another row
                        // before the reply arrives then cannot redirect it.
                        asyncPost.delegate = rowResponse(v);
                        asyncPost.execute(mUrl);
                    }else{
                        // alert
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                        // The dialog cannot be cancelled by tapping outside it. The post happens
                        // only from the positive button, and the negative button just closes the
                        // dialog.
                        alt_bld.setMessage(mActivity.getString(R.string.alrim_delete_confirm))
                                .setCancelable(false).setPositiveButton(mActivity.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        String mUrl = mActivity.getString(R.string.base_url) + "alrim_mview/delete";
                                        mData.put("usr_id", usr_id);
                                        mData.put("message_id", message_id);
                                        mData.put("message_date", datetime);

                                        asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
                                        // This uses rowResponse(v) like the star path, so the
                                        // reply removes the row of the button that asked for the
                                        // delete.
                                        asyncPost.delegate = rowResponse(v);
                                        asyncPost.execute(mUrl);
                                    }
                                }).setNegativeButton(mActivity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alt_bld.create();
                        alert.show();
                    }
                }
            });

            //Item Click 이벤트 추가
            final ViewHolder holder1 = holder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the "new" and "important" mailboxes lower the launcher badge and clear
                    // the notification.
                    if(mbox_type.equals("new") || mbox_type.equals("important") ){

                        // The badge count is stored as a string. "" means nothing is stored, and
                        // that case is skipped before parseInt.
                        String text = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                                .getString("badge_count", "");

                        if(!text.equals("")){
                            int count = Integer.parseInt(text);
                            count--;
                            // execute Badge count
                            if (count >= 0) {
                                // Sends the badge count by broadcast together with this app's
                                // package name and launcher class name.
                                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                                intent.putExtra("badge_count", count);
                                intent.putExtra("badge_count_package_name", cm.getPackageName(mActivity));
                                intent.putExtra("badge_count_class_name", cm.getLauncherClassName(mActivity));
                                mActivity.sendBroadcast(intent);

                                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                                SharedPreferences.Editor sEdit = sPref.edit();
                                sEdit.putString("badge_count", String.valueOf(count));
                                sEdit.commit();
                            }
                        }


                        // Only a click on the first row cancels the notification, and only when
                        // last_notification_type is "common". After cancelling, it empties
                        // notiData.
                        if (holder1.position == 0) {
                            // A missing entry is seeded with "" so that the equals call below
                            // cannot throw on null.
                            if (Commons.notiData.get("last_notification_type") == null) {
                                    Commons.notiData.put("last_notification_type", "");
                            }
                            if (Commons.notiData.get("last_notification_type").equals("common")) {
                                NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(8586);
                                Commons.notiData.clear();
                            }
                        }

                    }



                    // v is the row view itself, so its tag is the same holder as holder1.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int position = holder.position;

                    final AlrimDataModel model = listArray.get(position);


                    Intent mboxIntent = new Intent(mActivity, MboxView.class);
                    mboxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mboxIntent.putExtra("message_id", model.getId());
                    mboxIntent.putExtra("title", model.getTitle());
                    mboxIntent.putExtra("message", model.getMessage());
                    mboxIntent.putExtra("name", model.getName());
                    mboxIntent.putExtra("datetime", model.getDatetime());
                    mboxIntent.putExtra("sender_id", model.getSenderId());
                    // The star state is passed from checked, not from the data, so the detail
                    // screen sees toggles made in this list.
                    mboxIntent.putExtra("important", checked.get(position));
                    mboxIntent.putExtra("seq_id", model.getSeq());
                    mboxIntent.putExtra("question", model.getQue());
                    mboxIntent.putExtra("phone", model.getPhone());
                    mboxIntent.putExtra("file_flag", model.getFilename());

                    // Request codes by mailbox are: new 1, history 2, important 3, search 4. Only
                    // "new" also passes mbox_type. Any other type starts no activity, but the
                    // transition below still runs.
                    if(mbox_type.equals("new")){
                        mboxIntent.putExtra("mbox_type", "new");
                        mActivity.startActivityForResult(mboxIntent, 1);
                    }else if(mbox_type.equals("history")){
                        mActivity.startActivityForResult(mboxIntent, 2);
                    }else if(mbox_type.equals("important")){
                        mActivity.startActivityForResult(mboxIntent, 3);
                    }else if(mbox_type.equals("search")){
                        mActivity.startActivityForResult(mboxIntent, 4);
                    }
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }
            });

        }

        return convertView;
    }

    // The delegate of a star or delete post: its reply is handled for the button that sent it.
    Commons.AsyncResponse rowResponse(final View v) {
        return new Commons.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                // important_view is set again just before forwarding, so the reply is applied to
                // the button that sent this post.
                important_view = v;
                asyncResponse.processFinish(output);
            }
        };
    }

    // 서버 처리 후
    @Override
    public void processFinish(String output) {
        Log.d(TAG, "AlrimAdapter :: Output ----->" + output);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Empty output skips parsing and goes straight to the error dialog in the else branch.
        if(!output.equals("")){
            Commons parser = new Commons();
            try {
                //요청에 대한 처리
                InputStream is = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc =  parser.getDocument(is);
                Element e = (Element)doc.getElementsByTagName("neo").item(0);
                String code = parser.getValue(e, "code");
                // A sender delete-all reply reopens AlrimFrame on its "history" panel and finishes
                // this activity, whatever the code is.
                if(is_delete){
                    is_delete = false;
                    Intent intent = new Intent(mActivity, AlrimFrame.class);
                    intent.putExtra("slide_toggle", "history");
                    mActivity.startActivity(intent);
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);


                }else{
                    //즐겨찾기 부분 처리
                    ViewHolder holder = (ViewHolder) important_view.getTag();
                    int position = holder.position;
                    // Only code "00" changes the list. Any other code leaves every row as it was,
                    // and the progress dialog has already been closed.
                    if(code.equals("00")) {

                        // A cleared rejection simply drops its row.
                        if(this.mbox_type.equals("reject")){
                            listArray.remove(position);
                            notifyDataSetChanged();
                        }else{
                            try{
                                String test = checked.get(position);
                            }catch (IndexOutOfBoundsException ie){
                                checked.add(position, null);
                            }


                            // require Toast
                            if(!this.mbox_type.equals("delete")) {
                                // The toggle follows the local state. "N" becomes "Y" with
                                // icon_star_o. "Y" becomes "N" with icon_star, but in the
                                // "important" mailbox an unstarred row is removed instead. A
                                // success toast is shown in either case.
                                if (checked.get(position).equals("N")) {
                                    checked.set(position, "Y");
                                    String toast_message = mActivity.getApplicationContext().getString(R.string.alrim_important2_code_00);

                                    holder.btn_important.setBackgroundDrawable(mActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_star_o));
                                    Toast.makeText(mActivity.getApplicationContext(), toast_message, Toast.LENGTH_SHORT).show();
                                } else {
                                    if(this.mbox_type.equals("important")) {
                                        listArray.remove(position);
                                        notifyDataSetChanged();
                                    }else{
                                        checked.set(position, "N");
                                        String toast_message = mActivity.getApplicationContext().getString(R.string.alrim_unimportant2_code_00);

                                        holder.btn_important.setBackgroundDrawable(mActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_star));
                                    }
                                    Toast.makeText(mActivity.getApplicationContext(), R.string.alrim_unimportant2_code_00, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                // In the "delete" mailbox, a successful delete removes the row.
                                listArray.remove(position);
                                notifyDataSetChanged();
                            }


                        }
                        // The list binds again after every success. Rows still shown then take
                        // their icons from checked.
                        notifyDataSetChanged();


                    }

                }


            } catch (IOException e) {
                // error dialog

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(mActivity.getString(R.string.async_xml_error)).setCancelable(false)
                        .setPositiveButton(mActivity.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The size is read once before the loop, so the loop
                                        // visits the entries present when it starts.
                                        for (int i = 0, size = Commons.actList.size(); i < size; i++ ) {
                                            Activity act = Commons.actList.get(i);
                                            act.finish();
                                        }

                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = alt_bld.create();
                alert.show();
            }

        } else {
            // Alert dialog 를 이용해서 처리


            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(mActivity.getString(R.string.empty_output)).setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    for (int i = 0, size = Commons.actList.size(); i < size; i++ ) {
                                        Activity act = Commons.actList.get(i);
                                        act.finish();
                                    }

                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = alt_bld.create();
            alert.show();
        }

    }

    /**
     * Holds the views of one row's layout. Fields of the other layouts stay null. position is
     * rewritten on each bind and is read by every click handler.
     */
    private class ViewHolder
    {
        TextView tv_sender;
        TextView tv_title;
        TextView tv_message;
        TextView tv_date;
        TextView tv_count;
        Button btn_important;
        Button btn_reject;
        ImageView iv_file;
        int position;
    }
}
