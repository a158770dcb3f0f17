/*
 * Shows one user's profile and, when it is the logged-in user's own, lets them edit a comment, the
 * info-sharing flag and the picture. Every server call sets prof_type and mUrl together and then
 * calls onAsyncTaskProcess, which posts a form. processFinish parses the XML reply and branches on
 * that same prof_type field. A "select" request on creation fills the views, leaving one's own
 * profile sends "update" and finishes on success, and "delete" reopens the screen for the
 * logged-in user. onActivityResult scales a camera or gallery picture, uploads it and reloads with
 * "select".
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.kpush.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is added to the shared Commons.actList in onCreate and removed in onDestroy. The
 * XML-error dialog in processFinish finishes every activity in that list.
 */
@SuppressLint({"ShowToast", "NewApi", "InflateParams"})
public class Profile extends Activity implements Commons.AsyncResponse {

    private static final String TAG = "Profile";

    // Request codes for startActivityForResult, matched in the switch of onActivityResult. Results
    // other than RESULT_OK are ignored there.
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;

    // Both fields refer to this activity. activity is the key added to and removed from
    // Commons.actList, and mContext themes the alert dialogs and is handed to cm.saveImage.
    Activity activity = this;
    Activity mContext = this;

    // One Commons instance creates the inner-class objects (AsyncPost, TransparentProgressDialog)
    // through cm.new. dialog holds the spinner shown during a request and dismissed in
    // processFinish.
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    // Set to this in onCreate and given to each AsyncPost as its delegate, so replies land in
    // processFinish.
    Commons.AsyncResponse asyncResponse = null;
    Commons.TransparentProgressDialog dialog = null;

    // Form fields of the current request, rebuilt on every onAsyncTaskProcess call.
    HashMap<String, String> mData;

    // The own-profile controls are the picture changer, comment field and sharing checkbox. The
    // other-profile controls are the button rows and the comment text. onCreate hides the first
    // group and processFinish decides which group shows.
    RelativeLayout rl_image_modify;
    LinearLayout ll_button;
    LinearLayout ll_button2;
    EditText et_comment;
    RelativeLayout rl_person_info;
    CheckBox cb_selector;
    ImageView iv_image = null;
    TextView tv_name;
    TextView tv_comment;
    TextView tv_partname;
    TextView tv_phone;
    LinearLayout ll_call;
    LinearLayout ll_phone;
    LinearLayout ll_mail;
    LinearLayout ll_sms;
    LinearLayout ll_save;
    LinearLayout ll_chat;
    ImageView iv_chat;
    TextView tv_chat;

    // Read from preferences. When true, the chat and call buttons stay hidden.
    Boolean is_only_student = false;

    // Photo-source dialog from createDialog, kept in a field so its own click handlers can dismiss
    // it.
    private AlertDialog dlg;
    private Uri mImageCaptureUri;

    // usr_id and login_id come from preferences, and profile_usr_id is the shown user from the
    // intent. profile_usr_id equals login_id only on one's own profile, which decides edit mode in
    // onCreate, processFinish and onBackPressed.
    private String usr_id = "";
    private String login_id = "";
    private String info_flag = "";
    private String name = "";
    // Request type: "select", "update" or "delete". It forms the URL suffix, and when a reply
    // arrives it chooses the processFinish branch, so it always holds the type of the most recent
    // request.
    private String prof_type = "";
    private String mUrl = "";
    private String profile_usr_id = "";
    // Filled from the select reply and read later by click handlers. phone is filed as the mobile
    // number and tel as the work number when the contact is saved.
    private String phone = "";
    private String mail = "";
    private String tel = "";
    private String part_name = "";
    // Set from FILENAME. Only "no-image" shows the bundled icon; any other value, including the
    // "no-filename" default, is appended to profile_url and loaded.
    private String filename = "";
    private String comment = "";
    private String image_url = "";
    // Only "yes" enables the chat button; the default "no" greys it out.
    private String install_fg = "";

    // Reads the stored login, records which user to show, hides the edit controls and wires the
    // close icon. It then starts the first "select" request, whose reply fills the screen.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"On Create");
        // Tracked so the XML-error dialog can finish it along with the other listed screens.
        Commons.actList.add(activity);
        asyncResponse = this;
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.profile);

        // Turns off StrictMode thread checks for the UI thread, so work done directly there, such
        // as cm.saveImage and cm.postPicture in onActivityResult, is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  // 키보드 가림방지

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults are "" and false when the keys are missing.
        usr_id = prefs.getString("usr_id", "");
        login_id = prefs.getString("login_id", "");
        is_only_student = prefs.getBoolean("is_only_student", false);

        Intent intent = getIntent();
        // The "type" extra is read here but replaced by "select" before the first request is sent.
        profile_usr_id = intent.getStringExtra("usr_id");
        prof_type = intent.getStringExtra("type");

        rl_image_modify = (RelativeLayout) findViewById(R.id.rl_prof_image_modify);
        ll_button = (LinearLayout) findViewById(R.id.ll_prof_button);
        ll_button2 = (LinearLayout) findViewById(R.id.ll_prof_button2);
        et_comment = (EditText) findViewById(R.id.et_prof_comment);
        rl_person_info = (RelativeLayout) findViewById(R.id.rl_prof_person_info);
        cb_selector = (CheckBox) findViewById(R.id.cb_prof_selector);
        iv_image = (ImageView) findViewById(R.id.iv_prof_image);
        tv_name = (TextView) findViewById(R.id.tv_prof_name);
        tv_comment = (TextView) findViewById(R.id.tv_prof_comment);
        tv_partname = (TextView) findViewById(R.id.tv_prof_partname);
        tv_phone = (TextView) findViewById(R.id.tv_prof_phone);
        ll_call = (LinearLayout) findViewById(R.id.ll_prof_call);
        ll_phone = (LinearLayout) findViewById(R.id.ll_prof_phone);
        ll_mail = (LinearLayout) findViewById(R.id.ll_prof_mail);
        ll_sms = (LinearLayout) findViewById(R.id.ll_prof_sms);
        ll_save = (LinearLayout) findViewById(R.id.ll_prof_save);
        ll_chat = (LinearLayout) findViewById(R.id.ll_prof_chat);
        // These views are hidden before any reply arrives. processFinish runs later and sets
        // ll_call visible when INFO_FLAG is "N" and TEL is not "-" (never for a student-only
        // user), and hides it for a TEL of "-" whatever the flag.
        if (is_only_student) {
            ll_chat.setVisibility(View.GONE);
            ll_call.setVisibility(View.GONE);
        }
        iv_chat = (ImageView) findViewById(R.id.iv_prof_chat);
        tv_chat = (TextView) findViewById(R.id.tv_prof_chat);

        // Edit controls and button rows start hidden so nothing shows before the select reply
        // decides which group to reveal.
        rl_image_modify.setVisibility(View.GONE);
        ll_button.setVisibility(View.GONE);
        ll_button2.setVisibility(View.GONE);
        et_comment.setVisibility(View.GONE);
        rl_person_info.setVisibility(View.GONE);

        ImageView iv_close = (ImageView) findViewById(R.id.iv_prof_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On one's own profile, closing first saves the checkbox and comment with an
                // "update" request. The screen finishes only in processFinish after a "00" reply,
                // or through the error dialog.
                if (profile_usr_id.equals(login_id)) {  // for update
                    prof_type = "update";
                    mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                    onAsyncTaskProcess();
                } else {                                // for close
                    finish();
                    overridePendingTransition(0, android.R.anim.fade_out);
                }
            }
        });

        // Initial request; its reply fills the views and picks own-profile or other-profile mode.
        prof_type = "select";    // for initialization
        mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
        onAsyncTaskProcess();
    }

    // Sends the request named by prof_type to mUrl, which the caller must set first. Any spinner
    // still showing is dismissed so only one is on screen, and the new one stays until
    // processFinish. Every request carries usr_id and profile_usr_id; only "update" adds the
    // sharing flag and the comment.
    public void onAsyncTaskProcess() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }

        dialog = cm.new TransparentProgressDialog(this, R.drawable.progress);
        dialog.show();

        mData = new HashMap<>();
        mData.put("usr_id", usr_id);                    // 사용자 ID
        mData.put("profile_usr_id", profile_usr_id);    // 선택한 사용자 ID

        if(prof_type.equals("update")){
            // Checked means public: "Y"; otherwise "N".
            if(cb_selector.isChecked()) {
                mData.put("usr_info_flag", "Y");    // 개인정보 공개 여부 (Y: 공개)
            }else{
                mData.put("usr_info_flag", "N");
            }

            // An untouched placeholder and an empty field both end up as "no-comment". If the box
            // still holds the prof_no_comment text it is blanked, then "" is sent as "no-comment".
            // processFinish turns "no-comment" back into "", so an empty comment stays empty
            // across the round trip.
            String usr_comment = et_comment.getText().toString();
            if(usr_comment.equals(getString(R.string.prof_no_comment))){
                usr_comment ="";
            }

            if(usr_comment.equals("")){
                usr_comment = "no-comment";
            }
            mData.put("usr_comment", usr_comment);    // 코멘트
        }
        // delegate is set before execute so the reply is routed to processFinish.
        asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(mUrl);
    }

    @Override
    public void processFinish(String output){
        Log.e(TAG, "Async Task output : " + output);
        dialog.dismiss();
        AlertDialog.Builder alt_bld;

        if(!output.equals("")){
            Commons parser = new Commons();

            try{
                // The reply is parsed as UTF-8 bytes. An IOException from here or from getDocument
                // goes to the catch below.
                InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
                Document doc = parser.getDocument(stream);
                NodeList node = doc.getElementsByTagName("neo");
                Element e = (Element) node.item(0);
                String code = parser.getValue(e, "code");
                if (code.equals("00")) {
                    if(prof_type.equals("select")){
                        NodeList node_name = doc.getElementsByTagName("NAME");
                        NodeList node_tel = doc.getElementsByTagName("TEL");
                        NodeList node_mail = doc.getElementsByTagName("EMAIL");
                        NodeList node_phone = doc.getElementsByTagName("PHONE");
                        NodeList node_partname = doc.getElementsByTagName("PART_NAME");
                        NodeList node_filename = doc.getElementsByTagName("FILENAME");
                        NodeList node_comment = doc.getElementsByTagName("COMMENT");
                        NodeList node_info = doc.getElementsByTagName("INFO_FLAG");
                        NodeList node_install = doc.getElementsByTagName("INSTALL_FG");
                        // Each tag is read on its own. A missing tag, or an empty element with no
                        // child node, throws, and the field takes its default: "" for contact
                        // data, "no-filename", "no-comment", "N" for INFO_FLAG and "no" for
                        // INSTALL_FG.
                        try {mail = node_mail.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {mail ="";}
                        try {phone = node_phone.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {phone ="";}
                        try {tel = node_tel.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {tel ="";}
                        try {name = node_name.item(0).getFirstChild().getNodeValue();}catch (Exception ex){name ="";}
                        try {part_name = node_partname.item(0).getFirstChild().getNodeValue();} catch (Exception ex) {part_name = "";}
                        try {filename = node_filename.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {filename= "no-filename";}
                        try {comment = node_comment.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {comment ="no-comment";}
                        try {info_flag = node_info.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {info_flag ="N";}
                        try {install_fg = node_install.item(0).getFirstChild().getNodeValue();}catch (Exception ex) {install_fg = "no";}
                        // "no-comment" is the server's empty marker and is shown as an empty
                        // comment.
                        if(comment.equals("no-comment")){comment = "";}

                        tv_phone.setText(cm.FormatStringAsPhoneNumber(tel));
                        tv_name.setText(name);
                        tv_partname.setText(part_name);

                        // Example: FILENAME "abc.jpg" gives profile_url followed by "abc.jpg". The
                        // same URL is passed to the full-screen viewer on tap.
                        image_url = getString(R.string.profile_url) + filename;
                        Log.d(TAG, "filename ---------------->" + filename);
                        // Own profile: the edit controls show and the contact buttons hide. The
                        // comment box starts focused, with the cursor after its text.
                        if(profile_usr_id.equals(login_id)) {
                            ll_button.setVisibility(View.GONE);
                            ll_button2.setVisibility(View.GONE);
                            rl_image_modify.setVisibility(View.VISIBLE);
                            et_comment.setVisibility(View.VISIBLE);
                            rl_person_info.setVisibility(View.VISIBLE);

                            et_comment.setText(comment);
                            et_comment.requestFocus();
                            et_comment.setSelection(et_comment.length());
                            et_comment.setCursorVisible(true);
                            // The checkbox mirrors INFO_FLAG. Only "Y" checks it, so the "N"
                            // default leaves it clear.
                            if(info_flag.equals("Y")){  cb_selector.setChecked(true);}
                            else{cb_selector.setChecked(false);}
                            // The listener is attached only here, so the picture menu is reachable
                            // only on one's own profile.
                            rl_image_modify.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dlg = createDialog();
                                    dlg.show();
                                }
                            });
                        }else{
                            // Someone else's profile: the button rows show and the comment is
                            // read-only text.
                            ll_button.setVisibility(View.VISIBLE);
                            ll_button2.setVisibility(View.VISIBLE);
                            rl_person_info.setVisibility(View.GONE);
                            rl_image_modify.setVisibility(View.GONE);
                            et_comment.setVisibility(View.GONE);
                            tv_comment.setText(comment);
                            // INFO_FLAG "N" means private: the mobile, SMS and save buttons are
                            // hidden and mail is shown.
                            if(info_flag.equals("N")){
                                ll_phone.setVisibility(View.GONE);
                                ll_mail.setVisibility(View.VISIBLE);

                                Log.d("test1", "tel_num : " + tel);
                                // A TEL of "-" hides the call button, and so does a student-only
                                // user (hidden in onCreate). Any other value, including the empty
                                // default from a missing tag, leaves it visible.
                                if(tel.equals("-") || is_only_student){
                                    ll_call.setVisibility(View.GONE);
                                }else{
                                    ll_call.setVisibility(View.VISIBLE);
                                }

                                ll_sms.setVisibility(View.GONE);
                                ll_save.setVisibility(View.GONE);
                            }else{
                                // The same TEL rule: no office phone, no call button.
                                if(tel.equals("-")) ll_call.setVisibility(View.GONE);
                                // With shared info, the mobile call, SMS and contact-save buttons
                                // get listeners; their visibility is not changed here.
                                ll_phone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // ACTION_CALL places the call directly rather than opening
                                        // the dialer, and it needs the CALL_PHONE permission.
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
                                        startActivity(intent);
                                    }
                                });
                                ll_sms.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phone));
                                        intent.putExtra("sms_body", "");        // body의 내용으로 문자메세지가 뜬다.
                                        startActivity(intent);
                                    }
                                });

                                ll_save.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the system insert-contact screen prefilled. The
                                        // extra keys are those of ContactsContract.Intents.Insert,
                                        // with the mobile as phone, TEL as the work phone, EMAIL
                                        // as a work address and the department name as notes.
                                        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, Contacts.People.CONTENT_URI);
                                        intent.putExtra("name", name);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                        intent.putExtra("secondary_phone", tel);
                                        intent.putExtra("secondary_phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                        intent.putExtra("email", mail);
                                        intent.putExtra("email_type", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                        intent.putExtra("notes", part_name);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(intent);
                                    }
                                });
                            }
                            // Office call uses tel. The listener is attached in both branches, but
                            // whether ll_call shows was decided above and in onCreate.
                            ll_call.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
                                    startActivity(intent);
                                }
                            });
                            // mailto: opens a mail app addressed to the EMAIL value.
                            ll_mail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+mail));
                                    intent.putExtra("sms_body", "");
                                    startActivity(intent);
                                }
                            });

                            Log.d(TAG,"instll flag --------------------------------->" + install_fg);
                            // Chat opens only when INSTALL_FG is "yes". The new TalkRoom gets an
                            // empty talk_id and this user as its only receiver. Otherwise no
                            // listener is set here, and the chat icon and label are greyed.
                            if(install_fg.equals("yes")) {
                                ll_chat.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), TalkRoom.class);
                                        intent.putExtra("talk_id", "");
                                        intent.putExtra("receive_ids", profile_usr_id);
                                        startActivity(intent);
                                    }
                                });
                            }else{
                                iv_chat.setImageDrawable(getResources().getDrawable(R.drawable.profile_talk_o));
                                tv_chat.setTextColor(getResources().getColor(R.color.LightGray));
                            }
                        }
                        // Runs in both modes. Only the exact value "no-image" shows the bundled
                        // icon. Other names go to the loader, whose failure callback falls back to
                        // the same icon.
                        if(filename.equals("no-image")) {
                            iv_image.setImageDrawable(getResources().getDrawable(R.drawable.person_icon));
                        }else {
                            ImageLoadingListener imageloadingListener = new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    iv_image.setImageDrawable(getResources().getDrawable(R.drawable.person_icon));

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    int bitmapWidth = loadedImage.getWidth();
                                    // The loaded bitmap's own width is passed to setRoundCorner,
                                    // and the result is what ends up in iv_image.
                                    Bitmap b = cm.setRoundCorner(loadedImage, bitmapWidth);     // Round mask
                                    iv_image.setImageBitmap(b);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            };

                            ImageLoader imageLoader = ImageLoader.getInstance();
                            // Runs on every select reply; once ImageLoader has a configuration,
                            // later init calls are ignored by the library.
                            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));              // Create global configuration and initialize ImageLoader with this config
                            // Drops any cached copy under image_url from memory and disk, so a
                            // picture just uploaded under the same name is fetched again instead
                            // of the old one being shown.
                            MemoryCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
                            DisplayImageOptions options = cm.AIUConfig(this);
                            ImageAware imageAware = new ImageViewAware(iv_image, false);                 // Wrap ImageView into ImageViewAware
                            imageLoader.displayImage(image_url, imageAware, options, imageloadingListener);

                            // Tapping the picture opens MboxImageView with the same URL. The
                            // listener is set only on the loader path, not for "no-image".
                            iv_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), MboxImageView.class);
                                    intent.putExtra("image_url", image_url);
                                    startActivity(intent);
                                }
                            });
                        }
                    }else if(prof_type.equals("update")){
                        // A "00" reply to update means the edits were saved, so the screen closes
                        // with a fade.
                        finish();
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }else{
                        // Any other type, here the "delete" sent from the photo dialog, reopens
                        // this screen for login_id with no transition. The new instance runs a
                        // fresh select.
                        Intent intent = new Intent(getApplicationContext(), Profile.class);
                        intent.putExtra("usr_id", login_id);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0,0);
                    }
                } else {
                    // Non-"00" code: the dialog cannot be cancelled, and its button closes this
                    // screen.
                    alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                    alt_bld.setMessage(getString(R.string.prof_error)).setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            overridePendingTransition(0,android.R.anim.fade_out);
                            dialog.cancel();
                        }
                    });
                    alt_bld.create().show();
                }
            } catch (IOException e){
                // Unparseable reply: confirming finishes every activity in Commons.actList, this
                // one included.
                alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(getString(R.string.async_xml_error)).setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for(int i=0; i< Commons.actList.size();i++){
                                    Commons.actList.get(i).finish();
                                }
                                dialog.cancel();
                            }
                        });
                alt_bld.create().show();
            }
        }else{
            // Empty reply: the same dialog as for a bad code.
            alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
            alt_bld.setMessage(getString(R.string.prof_error)).setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    overridePendingTransition(0, android.R.anim.fade_out);
                    dialog.cancel();
                }
            });
            alt_bld.create().show();
        }
    }

    // Builds the picture menu with camera, gallery and delete choices. The caller stores it in dlg
    // before showing it, so each choice can dismiss it. The minimum width is 80% of the visible
    // window frame, so a 1080-pixel frame gives 864. Camera and gallery results arrive in
    // onActivityResult.
    public AlertDialog createDialog() {
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        View dialogView = getLayoutInflater().inflate(R.layout.camera_dialog, null);
        dialogView.setMinimumWidth((int) (displayRectangle.width() * .8f));

        LinearLayout camera = (LinearLayout) dialogView.findViewById(R.id.ll_prof_camera);
        LinearLayout gallery = (LinearLayout) dialogView.findViewById(R.id.ll_prof_album);
        LinearLayout delete = (LinearLayout) dialogView.findViewById(R.id.ll_prof_delete);

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                // The dialog is dismissed after launching; the picture comes back under
                // PICK_FROM_CAMERA.
                startActivityForResult(intent, PICK_FROM_CAMERA);

                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        });

        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                // Lets the user choose an existing picture. Its content URI comes back in the
                // result intent's data.
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                startActivityForResult(intent, PICK_FROM_ALBUM);

                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
                // Delete needs no result activity. It is an ordinary request, and its "00" reply
                // reopens the profile.
                prof_type = "delete";
                mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                onAsyncTaskProcess();
            }
        });

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.cameraoralbum));
        ab.setView(dialogView);
        ab.setIcon(getResources().getDrawable(R.drawable.pictures_icon));
        return ab.create();
    }

    // Handles only RESULT_OK. Both branches scale the picture to 200 pixels wide with the same
    // aspect ratio, save it through cm.saveImage as login_id plus ".jpg" and post it to
    // talk_profile/image. A trimmed "succ" reply reruns select so the new picture shows; other
    // replies are only logged.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "Data : " + requestCode);

        String upload_url = getString(R.string.base_url) + "talk_profile/image";

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    Log.e(TAG, "PICK_FROM_CAMERA");

                    try {
                        // A failure in this block, such as missing extras, reaches the outer catch
                        // and shows load_image_failed. Upload exceptions are caught inside and
                        // only printed.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        int photo_Width = photo.getWidth();
                        int photo_Height = photo.getHeight();
                        // Integer math keeps the aspect ratio. A 640x480 photo gives 200 * 480 /
                        // 640 = 150, so the upload is 200x150.
                        int new_height = (200 * photo_Height) / photo_Width;
                        Bitmap upload_bitmap = Bitmap.createScaledBitmap(photo, 200, new_height, false);
                        File image_file = cm.saveImage(upload_bitmap, mContext, login_id + ".jpg");
                        try {
                            String result = cm.postPicture(upload_url, image_file);
                            Log.e(TAG, "result --->" + result);
                            // trim() lets "succ" with surrounding spaces or a trailing newline
                            // still count.
                            if (result.trim().equals("succ")){
                                prof_type = "select";
                                mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                                onAsyncTaskProcess();
                            }
                        } catch (ParseException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();} catch (XmlPullParserException e) {e.printStackTrace();}
                    } catch (Exception e) {
                        // This alert only closes itself; the screen stays open.
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
                        alt_bld.setMessage(getString(R.string.load_image_failed)).setCancelable(false)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        overridePendingTransition(0, android.R.anim.fade_out);
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alt_bld.create();
                        alert.show();

                        // The usual camera result carries no data URI (or no intent at all).
                        Uri path = (data == null) ? null : data.getData();
                        if (path != null) {
                            String url = "content://media/" + path.getPath() + ".jpg";
                            Log.e(TAG, "URL : " + url);
                            BitmapFactory.decodeFile(url);
                        }
                        break;
                    }
                    break;
                case PICK_FROM_ALBUM:
                    Log.e(TAG, "PICK_FROM_ALBUM");
                    // Content URI of the chosen image. The DATA column gives its file path when
                    // one exists.
                    Uri selectedImage = data.getData();

                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    // Decoding from the path is tried first. When picturePath is null, the stream
                    // read below replaces photo.
                    Bitmap photo = BitmapFactory.decodeFile(picturePath);
                    if (picturePath == null) {
                        // No local file (DATA is null, e.g. a cloud-backed item): read it through its content URI.
                        try {
                            InputStream in = getContentResolver().openInputStream(selectedImage);
                            photo = BitmapFactory.decodeStream(in);
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    int photo_Width = photo.getWidth();
                    int photo_Height =  photo.getHeight();
                    // Same scaling as the camera branch. For example, 3000x4000 gives 200 * 4000 /
                    // 3000 = 266 after integer division.
                    int new_height = (200 * photo_Height) / photo_Width;
                    Bitmap upload_bitmap = Bitmap.createScaledBitmap(photo, 200, new_height, false);
                    final File image_file = cm.saveImage(upload_bitmap, mContext, login_id + ".jpg");
                    Log.d(TAG, "mContext --->" + mContext);
                    try {
                        String result = cm.postPicture(upload_url, image_file);
                        Log.d(TAG, "result --->" + result);
                        if (result.trim().equals("succ")) {
                            prof_type = "select";
                            mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
                            onAsyncTaskProcess();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        Commons.actList.remove(activity); // a destroyed screen leaves the shared list
        super.onDestroy();
    }

    // Back behaves like the close icon. On one's own profile it sends "update" and the screen
    // stays until the reply closes it; other profiles close with a fade.
    @Override
    public void onBackPressed() {
        if(profile_usr_id.equals(login_id)) {  // for update
            prof_type = "update";
            mUrl = getString(R.string.base_url) + "talk_profile/" + prof_type;
            onAsyncTaskProcess();
        }else{                                 // for close
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            super.onBackPressed();
        }
    }
}
