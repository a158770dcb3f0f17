/*
 * Signs a user in. The button handler checks that both fields are filled and that the device is
 * online, then shows a progress dialog and posts the id and password to the login endpoint through
 * Commons.AsyncPost. AsyncPost hands the raw response to processFinish. On success, processFinish
 * parses the XML, saves the session key, the credentials, the profile values and the default
 * notification switches to the default shared preferences, and then opens Splash or AgreeAccount.
 * Each instance adds itself to the shared actList in onCreate and removes itself in onDestroy, so
 * the loops here that finish every entry close all screens still listed.
 */
package com.ralbevia.kpush.activity;

import static com.ralbevia.kpush.activity.Commons.actList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons.AsyncPost;
import com.ralbevia.kpush.activity.Commons.AsyncResponse;
import com.ralbevia.kpush.activity.Commons.TransparentProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("ShowToast") 
public class Login extends SherlockActivity implements AsyncResponse{
	private static final String TAG = "LOGIN";
	Activity activity = this; 
	SherlockActivity mContext = this;
	EditText et_id, et_pw;
	CheckBox cb_auto;
	TextView tv_content;
    Commons cm = new Commons();
    AsyncPost asyncPost = null;
    /**
     * Points at this activity so AsyncPost can deliver its result here; it is assigned in
     * onCreate.
     */
    AsyncResponse asyncResponse = null;
    /**
     * Shared between the click handler, which creates and shows it, and processFinish, which
     * dismisses it.
     */
    TransparentProgressDialog dialog = null;
    /**
     * The typed id and password are kept in fields because processFinish later saves these same
     * values after the response arrives.
     */
    private String usr_id = "";
	private String usr_pw = "";
	private String usr_name = "";
	private String usr_type = "";
	
	/**
	 * Set by the first back press and cleared again 2500 ms later by a posted Runnable.
	 */
	Boolean doubleBackToExitPressedOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "On Create");
		// Registering before setup means any screen that runs the close-all loop also finishes
		// this one.
		actList.add(activity);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.setTitle(getString(R.string.login_title));
		mContext.getSupportActionBar().setDisplayShowHomeEnabled(false); //backbar 모양 바꾸기
		
		// Captured here because inside the anonymous click listener below, this refers to the
		// listener, not the activity.
		asyncResponse = this;
		
		et_id = (EditText)findViewById(R.id.et_login_id);
		et_pw = (EditText)findViewById(R.id.et_login_pw);
		tv_content = (TextView)findViewById(R.id.tv_login_content);
		
		// Combining the text class with the password variation makes the field mask its
		// characters.
		et_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		tv_content.setText(Html.fromHtml(getString(R.string.login_content)));
		findViewById(R.id.login_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				usr_id = et_id.getText().toString();
				usr_pw = et_pw.getText().toString();
				// Only exactly empty strings are rejected, so an id of spaces still goes to the
				// server.
				if(!usr_id.equals("") && !usr_pw.equals("")) {
					// When offline, the alert's only button finishes every listed activity rather
					// than just closing the alert.
					if(cm.GetConnectStatus(mContext)) {
						dialog = cm.new TransparentProgressDialog(mContext, R.drawable.progress);
    					dialog.show();
    					
    					String mUrl = getString(R.string.base_url)+"login";	
    					HashMap<String,String> mData = new HashMap<String,String>();
    					mData.put("usr_id",usr_id);
    					mData.put("usr_pw",usr_pw);
    					// Logs only the key names, so the password value never reaches the log.
    					Log.e(TAG, "mData -- > "+mData.keySet());
    					asyncPost = cm.new AsyncPost(mData, getApplicationContext());
    					// The delegate has to be set before execute, or the result has nowhere to
    					// go.
    					asyncPost.delegate = asyncResponse;
    					asyncPost.execute(mUrl);	
					}else {
						AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
						alt_bld.setMessage(getString(R.string.is_conn)).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
								new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	for(int i=0;i<actList.size();i++) {
									actList.get(i).finish();
								}
					            dialog.cancel();
					        }
					    });
						AlertDialog alert = alt_bld.create();
						alert.show();
					}
				}else {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
					alt_bld.setMessage(getString(R.string.empty_login_info)).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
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
	}
	@Override
	public void processFinish(String output) {
		Log.d(TAG, "Login OUTPUT   --------------------------------------> "+ output);
		if(dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
		if(output.equals("")) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.empty_output)).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.cancel();
		        	for(int i=0;i<actList.size();i++) {
						actList.get(i).finish();
					}
		        }
		    });
			AlertDialog alert = alt_bld.create();
			alert.show();
		}else {
			Document doc;
	        Commons parser = new Commons();
	        try {
	        	// The response text is turned back into UTF-8 bytes because the DOM parser reads
	        	// from a stream.
	        	InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
	            doc = parser.getDocument(stream);
	            NodeList node = doc.getElementsByTagName("neo");
	        	Element e = (Element) node.item(0);
	        	// The status is taken from the code child of the first neo element.
	        	String code = parser.getValue(e, "code");
	        	// 00 is success; any other code shows an error alert and leaves the user on this
	        	// screen to try again.
	        	if(code.equals("00")) {
	        		NodeList node_name = doc.getElementsByTagName("usr_name");
					// Each profile value is the text of the first element with that tag.
					usr_name = node_name.item(0).getFirstChild().getNodeValue();
					NodeList node_type = doc.getElementsByTagName("usr_type");
					usr_type = node_type.item(0).getFirstChild().getNodeValue();
					NodeList node_info = doc.getElementsByTagName("usr_info_flag");
					String usr_info_flag = node_info.item(0).getFirstChild().getNodeValue();
					
					
					// 학생(S, G) 코드만 있을 때 true: 교직원(A, 8, B, C) 코드가 하나라도 있으면 순서와 상관없이 false
					String[] split = usr_type.split(",");
					Boolean is_only_student = false;
					Boolean is_staff = false;
					for(int i=0; i< split.length; i++) {
						if(split[i].equals("S")) {
							is_only_student = true;
						}
						if(split[i].equals("G")) {
							is_only_student = true;
						}
						if(split[i].equals("A")) {
							is_staff = true;
						}
						if(split[i].equals("8")) {
							is_staff = true;
						}
						if(split[i].equals("B")) {
							is_staff = true;
						}
						if(split[i].equals("C")) {
							is_staff = true;
						}
					}
					is_only_student = is_only_student && !is_staff;
					Log.d(TAG, "is_only_student  -->"+ is_only_student);
		        	NodeList node_key = doc.getElementsByTagName("return_key");
					// The server's return_key is saved under usr_id and the typed id under
					// login_id; later screens read these two keys separately.
					String return_key = node_key.item(0).getFirstChild().getNodeValue();
					SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		SharedPreferences.Editor sEdit = sPref.edit();
	        		sEdit.putString("usr_id", return_key);
	        		sEdit.putString("login_id", usr_id);
	        		sEdit.putString("login_pw", usr_pw);
	        		sEdit.putString("usr_name", usr_name);
	        		sEdit.putString("usr_type", usr_type);
	        		sEdit.putBoolean("is_only_student", is_only_student);
	        		// Every fresh login turns auto login and all the notification switches back
	        		// on.
	        		sEdit.putBoolean("auto_login", true);
					sEdit.putBoolean("popup", true);
					sEdit.putBoolean("alrim", true);
					sEdit.putBoolean("sound", true);
					sEdit.putBoolean("vibrate", true);
					sEdit.putBoolean("slidemenu_show", true);
					// commit writes synchronously, so Splash reads the new values when it starts.
					sEdit.commit();
					
					Toast.makeText(getApplicationContext(), getString(R.string.logining), Toast.LENGTH_SHORT).show();
					// Splash is the default destination, replaced below only for users who still
					// have to choose.
					Intent intent = new Intent(getApplicationContext(), Splash.class);
					// 개인정보 공개 여부(Y/N)를 아직 고르지 않은 사용자는 동의 화면으로
					if(!usr_info_flag.equals("Y") && !usr_info_flag.equals("N")) {
						intent = new Intent(getApplicationContext(), AgreeAccount.class);
						intent.putExtra("usr_id", return_key);
						intent.putExtra("usr_name", usr_name);
						intent.putExtra("auto_login", true);
					}
					startActivityForResult(intent, 0);
					// Finishing right after the start keeps the back button from returning to the
					// login form.
					finish();
					
	        	}else {
	        		String error_msg = "";
	        		// 01 and 02 map to shared messages and 03 to a login-specific one; any unknown
	        		// code falls back to the 01 message.
	        		if(code.equals("01")) {
	        			error_msg = getString(R.string.common_code_01);
					}else if(code.equals("02")) {
						error_msg = getString(R.string.common_code_02);
					}else if(code.equals("03")) {
						error_msg = getString(R.string.login_code_03);
					}else {
						error_msg = getString(R.string.common_code_01);
	        		}
	        		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
					alt_bld.setMessage(error_msg).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
							new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	dialog.cancel();
				        }
				    });
					AlertDialog alert = alt_bld.create();
					alert.show();
					dialog.dismiss();
	        	}
			} catch (IOException e) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.async_xml_error)).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
						new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	for(int i=0;i<actList.size();i++) {
							actList.get(i).finish();
						}
			            dialog.cancel();
			        }
			    });
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		}
	}
	@Override
	protected void onDestroy() {
		actList.remove(activity); // 종료된 화면은 목록에서 뺀다
		super.onDestroy();
	}
	@Override
    public void onBackPressed() { // 백버튼을 두번 눌렀을시 종료 
        // A second press within 2500 ms of the first finishes every activity in actList.
        if (doubleBackToExitPressedOnce) {
        	for(int i=0;i<actList.size();i++) {
				actList.get(i).finish();
			}
        } else {
            this.doubleBackToExitPressedOnce = true;
            
            Toast.makeText(getApplicationContext(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
            
 
            // The Handler is created on the UI thread, so the reset runs there after 2500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2500);
        }
    }
	
}
