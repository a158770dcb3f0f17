/*
 * Decides where the app goes at launch. onCreate reads notification extras and stored preferences
 * and shows a progress dialog. onResume then either sends the user to Login when no usr_id is
 * stored, or posts a login request. processFinish handles every server reply and picks its branch
 * from async_type, which onAsync also reads to build the request, so async_type must be set before
 * each onAsync call. After a successful login it stores the user info, registers for GCM first if
 * needed, then posts a device-info update whose reply routes to TalkRoom, AlrimFrame or Login, or
 * shows an error dialog.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralbevia.kpush.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "ShowToast", "HandlerLeak", "NewApi" })
public class Splash extends SherlockActivity implements Commons.AsyncResponse {

	private static final String TAG = "SPLASH";
	// Set in onCreate and used later for system services, dialog themes and progress dialogs, so
	// onAsync and processFinish must not run before onCreate.
	static Context mContext = null;
	boolean bl_alrim, bl_login, bl_popup;
	Commons.TransparentProgressDialog dialog;
	private GoogleCloudMessaging gcm;
	public Activity activity = this;

	// Assigned to this in onCreate and set as the delegate of every AsyncPost, including the one
	// re-sent from the "04" dialog.
	Commons.AsyncResponse asyncResponse = null;
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	private String login_id = "";
	private String login_pw = "";
	public String device_id = "";
	String usr_id = "";
	public String version_name = "";
	public String package_name = "";
	// "talk" makes a successful device update open TalkRoom with talk_id; any other value opens
	// AlrimFrame.
	private String message_flag ="";
	private String talk_id = "";

	// Either "login" or "splash"; it selects both the request built in onAsync and the branch
	// taken in processFinish.
	String async_type = "";
	String mUrl = "";
	String version_code = "";
	String mac_address = "";
	private String notice_flag = "";
	String phone = "";

	// Becomes true when GCM registration is started. The device update is then sent from
	// onPostExecute instead of processFinish, so it goes out once and only after device_id is
	// known.
	Boolean check_update = false;

	// Request parameters, rebuilt for every request.
	HashMap<String, String> mData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate");
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		mContext = this;

		// Registered in the shared activity list so the exit buttons in the error dialogs can
		// finish this activity along with the others.
		Commons.actList.add(activity);

		setContentView(R.layout.splash);

		asyncResponse = this;
		
		Intent intent = getIntent();
		
		message_flag = intent.getStringExtra("message_flag");
		talk_id = intent.getStringExtra("talk_id");

		// Defaults for missing extras, so the later equals calls on these fields never meet null.
		if(message_flag ==null){ message_flag = "common" ; }
		if(talk_id == null){ talk_id = ""; }

		Log.d(TAG,"notification splash --- > " +  message_flag );
		package_name = Commons.getPackageName(this.getApplicationContext());
		version_name = Commons.getVersionName(this.getApplicationContext());
		version_code = Integer.toString(Commons.getVersionCode(this.getApplicationContext()));
		
		
		SharedPreferences in_pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = in_pref.edit();
		// Resets the bl_popup_Flag preference to "f" on every launch.
		editor.putString("bl_popup_Flag", "f");
		editor.commit();
		
		// 기존에 저장되어 있는 데이터 가져오기
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		bl_alrim = prefs.getBoolean("alrim", false);
		bl_popup = prefs.getBoolean("popup", false);
		bl_login = prefs.getBoolean("auto_login", false); // id, pw 기억하기

		// An empty usr_id means no earlier login; onResume uses it to choose between Login and the
		// automatic login request.
		usr_id = prefs.getString("usr_id", "");
		device_id = prefs.getString("device_id", "");
		login_id = prefs.getString("login_id", "");
		login_pw = prefs.getString("login_pw", "");

		Log.d(TAG, "login_id ---->" + login_id);
		Log.d(TAG, "usr_id ---->" + usr_id);

		if (dialog != null) {
			dialog.dismiss();
		}
		// The progress dialog stays up until a route is chosen or an error dialog appears;
		// onResume and processFinish dismiss it.
		dialog = cm.new TransparentProgressDialog(Splash.this
				, R.drawable.progress);
		dialog.show();
		
	}

	// Runs GCM registration off the main thread, saves the result as the stored device_id and, if
	// check_update is set, continues with the device update.
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}

					// Writes the device_id field on the background thread; onAsync reads it only
					// after onPostExecute has run.
					device_id = gcm.register(cm.SENDER_ID);
					msg = device_id;
					Log.e(TAG, "Device registered, registration ID=" + msg);

				} catch (IOException ex) {
					// 실패하면 msg 는 "" 그대로: 오류 문구를 device_id 로 저장하지 않는다 (다음 실행에서 다시 등록)
					Log.d(TAG, "Error :" + ex.getMessage());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				SharedPreferences sPref = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor sEdit = sPref.edit();

				// After a failed registration msg is "", so the stored device_id becomes "" and
				// the following update request leaves device_id out.
				sEdit.putString("device_id", msg);
				sEdit.commit();

				// processFinish sets check_update before starting registration, so this is where
				// the launch flow continues.
				if (check_update) {
					async_type = "splash";
					onAsync();
				}
			}

		}.execute(null, null, null);
	}

	// Returns true only when the availability check reports SUCCESS; registration is attempted
	// only in that case.
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {

			return false;

		}
		return true;
	}

	@Override
	public void onResume() {

		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		// Falls back to the stored value only when the field is still empty.
		if (device_id.equals("")) {
			device_id = prefs.getString("device_id", "");
		}

		// With a stored usr_id, logs in again automatically with the saved login_id and login_pw;
		// otherwise goes straight to Login.
		if (!usr_id.equals("")) {
			async_type = "login";

			onAsync();
			
		} else {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			Intent intent = new Intent(getApplicationContext(), Login.class);

			startActivityForResult(intent, 0);
			// Finishing keeps Splash off the back stack.
			finish();

		}

	}

	// Back is ignored so the user cannot leave while the launch route is being decided.
	@Override
	public void onBackPressed() {
		// 뒤로가기 버튼 무시

	}

	// Builds the URL and parameters for the current async_type and posts them when a connection is
	// available.
	public void onAsync() {

		if (async_type.equals("splash")) {

			mUrl = getString(R.string.base_url) + "update_device_info";
			version_code = Integer.toString(Commons
					.getVersionCode(this.getApplicationContext()));

			// mac address 값 얻기
			
			WifiManager manager = (WifiManager) getSystemService(mContext.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			mac_address = info.getMacAddress();

			TelephonyManager telManager = (TelephonyManager) mContext
					.getSystemService(mContext.TELEPHONY_SERVICE);

			phone = telManager.getLine1Number(); // 폰번호

			if (phone == null) {
				phone = "";
			}

			// Rewrites a number that starts with "+82" to the domestic form. For example,
			// "+821012345678" gives temp "+82" and temp2 "1012345678", so phone becomes
			// "01012345678".
			if (!phone.equals("")) {
				String temp = phone.substring(0, 3);
				String temp2 = phone.substring(3);

				if (temp.equals("+82")) {
					phone = "0" + temp2;
				}
			}

			mData = new HashMap<String, String>();
			mData.put("usr_id", usr_id);
			mData.put("device_type", "android");

			// device_id is sent only when known, so the server may receive the update without it.
			if (!device_id.equals("")) {
				mData.put("device_id", device_id);
			}
			mData.put("phone", phone);
			mData.put("version", version_code);
			mData.put("mac_address", mac_address);

		} else {
			// A stored password equal to this fixed value selects the sso_login/decode endpoint;
			// any other value uses the plain login endpoint.
			if(login_pw.equals("neod@ys_sso"))
			{	
				mUrl = getString(R.string.base_url) + "sso_login/decode";
				Log.d(TAG, "mUrl1111 === > "  + mUrl);
			}
			else
			{
				mUrl = getString(R.string.base_url) + "login";
			}
			
			mData = new HashMap<String, String>();
			mData.put("usr_id", login_id);
			mData.put("usr_pw", login_pw);
			// mac_address is set only in the splash branch, so the first login request of a launch
			// sends "".
			mData.put("mac_address", mac_address);
		}

		// When offline, the alert's only button finishes every activity in the shared list.
		if (cm.GetConnectStatus(getApplicationContext())) {

			asyncPost = cm.new AsyncPost(mData, this.getApplicationContext());
			asyncPost.delegate = asyncResponse;
			asyncPost.execute(mUrl);
		} else {

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new android.view.ContextThemeWrapper(mContext,
							R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.is_conn))
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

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

	@Override
	public void processFinish(String output) {
 
		Log.d(TAG, "output ----->" + output);

		if (!output.equals("")) {

			Commons parser = new Commons();
			try {

				InputStream stream = new ByteArrayInputStream(
						output.getBytes("utf-8"));
				// The reply is XML; the result code comes from the "code" child of the first "neo"
				// element.
				Document doc = parser.getDocument(stream);
				NodeList node = doc.getElementsByTagName("neo");
				Element e = (Element) node.item(0);

				String code = parser.getValue(e, "code");
				String error_msg = "";

				if (async_type.equals("splash")) {
					// notice_flag becomes "N" if reading NOTICE_FG throws; if the tag is absent,
					// the field keeps its previous value.
					try { // 공지사항 - 백그라운드에서 공지사항이 새로 올라왔을 때 알림팝업 flag

						NodeList node_notice = doc
								.getElementsByTagName("NOTICE_FG");
						if (node_notice.item(0) != null) {
							notice_flag = node_notice.item(0).getFirstChild()
									.getNodeValue();
						}
					} catch (Exception e1) {
						notice_flag = "N";
					}

					SharedPreferences sPref = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor sEdit = sPref.edit();
					// Stores the notice flag and the normalized phone number whatever the result
					// code is.
					sEdit.putString("notice_flag", notice_flag);
					sEdit.putString("phone", phone);
					sEdit.commit();

					if (code.equals("00")) {
						if (!usr_id.equals("")) {
							
							// A "talk" notification opens the chat room for talk_id; every other
							// launch opens AlrimFrame.
							if(message_flag.equals("talk") && !message_flag.equals("common") ){
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								Intent intent = new Intent(getApplicationContext(),
										TalkRoom.class);
								intent.putExtra("talk_id", talk_id);
								startActivityForResult(intent, 0);
								finish();								
							}else{
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								Intent intent = new Intent(getApplicationContext(),
										AlrimFrame.class);
	
								startActivityForResult(intent, 0);
								finish();								
							}
						} else {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							Intent intent = new Intent(getApplicationContext(),
									Login.class);

							startActivityForResult(intent, 0);
							finish();
						}

					} else {

						// Codes without a mapping other than "04" leave error_msg as "", and the
						// dialog still shows.
						if (code.equals("01")) {
							error_msg = getString(R.string.common_code_01);
						} else if (code.equals("02")) {
							error_msg = getString(R.string.common_code_02);
						} else if (code.equals("03")) {
							error_msg = getString(R.string.splash_code_03);
						} else if (code.equals("05")) {
							error_msg = getString(R.string.splash_code_05);
						} else if (code.equals("06")) {
							error_msg = getString(R.string.splash_no_mobile);
						}

						// For every code except "04" there is one confirm button: "03" opens the
						// store page for package_name, and anything else goes to Login.
						if (!code.equals("04")) {
							final String code_final = code;

							AlertDialog.Builder alt_bld = new AlertDialog.Builder(
									new android.view.ContextThemeWrapper(
											mContext,
											R.style.Sherlock___Theme_Light));
							alt_bld.setMessage(error_msg)
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {

													if (code_final
															.equals("03")) {
														Intent browserIntent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("https://play.google.com/store/apps/details?id="
																		+ package_name));
														startActivity(browserIntent);
														finish();
													} else {
														Intent intent = new Intent(
																getApplicationContext(),
																Login.class);

														startActivityForResult(
																intent, 0);
														finish();
													}
													dialog.cancel();
												}
											});

							AlertDialog alert = alt_bld.create();
							alert.show();
						} else {
							// Code "04" asks the user to choose: confirm re-sends the update with
							// mac_address_flag "Y", and cancel logs the user out.
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(
									new android.view.ContextThemeWrapper(
											mContext,
											R.style.Sherlock___Theme_Light));
							alt_bld.setMessage(
											getString(R.string.splash_code_04))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog2,
														int id) {

													// 다른 폰으로 강제로 로그인을 하려고 하는 경우
													if (dialog != null && dialog.isShowing()) {
														dialog.dismiss();
													}
													// Replaces the field's dialog so the re-sent request
													// has its own progress indicator.
													dialog = cm.new TransparentProgressDialog(
															mContext,
															R.drawable.progress);
													dialog.show();

													mData = new HashMap<String, String>();
													mData.put("usr_id", usr_id);
													mData.put("device_type",
															"android");

													if (!device_id.equals("")) {
														mData.put("device_id",
																device_id);
													}
													mData.put("phone", phone);
													mData.put("version",
															version_code);
													mData.put("mac_address",
															mac_address);
													mData.put(
															"mac_address_flag",
															"Y");

													asyncPost = cm.new AsyncPost(
															mData,
															getApplicationContext());
													asyncPost.delegate = asyncResponse;
													// mUrl and async_type still hold the device-update
													// values, so this reply comes back into the splash
													// branch of processFinish.
													asyncPost.execute(mUrl);
													dialog2.cancel();
												}

											})
									.setNegativeButton(
											getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													
													

													SharedPreferences sPref = PreferenceManager
															.getDefaultSharedPreferences(getApplicationContext());
													SharedPreferences.Editor sEdit = sPref.edit();
													// Clearing usr_id and auto_login makes the next
													// launch go straight to Login from onResume.
													sEdit.putString("usr_id", "");
													sEdit.putBoolean(
															"auto_login", false);
													sEdit.putBoolean("popup",
															false);
													sEdit.putBoolean("alrim",
															false);
													sEdit.commit();

													Intent intent = new Intent(
															getApplicationContext(),
															Login.class);

													startActivityForResult(
															intent, 0);
													finish();
												}
											});

							AlertDialog alert = alt_bld.create();
							alert.show();

						}
					}

				} else { // 자동 로그인

					// After a successful login, return_key is stored as usr_id. The usr_id field
					// itself keeps the value read in onCreate, and that value is what the update
					// request sends.
					if (code.equals("00")) {

						NodeList node_name = doc
								.getElementsByTagName("usr_name");
						String usr_name = node_name.item(0).getFirstChild()
								.getNodeValue();

						NodeList node_key = doc
								.getElementsByTagName("return_key");
						String return_key = node_key.item(0).getFirstChild()
								.getNodeValue();

						SharedPreferences sPref = PreferenceManager
								.getDefaultSharedPreferences(this
										.getApplicationContext());
						SharedPreferences.Editor sEdit = sPref.edit();
						sEdit.putString("usr_id", return_key);
						sEdit.putString("usr_name", usr_name);
						sEdit.commit();

						// Registration runs only when Play services are available and no device_id
						// is known; otherwise the update is posted immediately below.
						if (checkPlayServices()) {

							Log.d(TAG,
									"device_id 1 ------------------------------------------------->"
											+ device_id);

							if (device_id.equals("")) {

								check_update = true;
								registerInBackground();
							}
						}

						if (!check_update) {
							async_type = "splash";
							onAsync();
						}

					} else { // 자동 로그인 에러발생

						// Unknown login codes fall back to the common_code_01 message; confirming
						// always leads to Login.
						if (code.equals("01")) {
							error_msg = getString(R.string.common_code_01);
						} else if (code.equals("02")) {
							error_msg = getString(R.string.common_code_02);
						} else if (code.equals("03")) {
							error_msg = getString(R.string.login_code_03);
						} else {
							error_msg = getString(R.string.common_code_01);
						}

						AlertDialog.Builder alt_bld = new AlertDialog.Builder(
								new android.view.ContextThemeWrapper(mContext,
										R.style.Sherlock___Theme_Light));
						alt_bld.setMessage(error_msg)
								.setCancelable(false)
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												Intent intent = new Intent(
														getApplicationContext(),
														Login.class);

												startActivityForResult(intent,
														0);
												finish();
											}

										});

						AlertDialog alert = alt_bld.create();
						alert.show();

						// Dismissed after the alert is shown, so the progress dialog does not stay
						// behind it.
						dialog.dismiss();

					}
				}

			} catch (IOException e) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(
						new android.view.ContextThemeWrapper(mContext,
								R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.async_xml_error))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										for (int i = 0; i < cm.actList.size(); i++) {
											cm.actList.get(i).finish();
										}
										dialog.cancel();
									}
								});

				AlertDialog alert = alt_bld.create();
				alert.show();
			}

		} else {

			// An empty reply counts as a failure: "end" finishes every activity, and "retry" calls
			// onAsync again with the same async_type.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new android.view.ContextThemeWrapper(mContext,
							R.style.Sherlock___Theme_Light));
			alt_bld.setMessage(getString(R.string.common_code_01))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.end),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									for (int i = 0; i < cm.actList.size(); i++) {
										cm.actList.get(i).finish();
									}
									dialog.cancel();
								}
							})
					.setNegativeButton(getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									onAsync();
								}
							});

			AlertDialog alert = alt_bld.create();
			alert.show();
		}

	}

}
