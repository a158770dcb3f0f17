/*
 * Handles a URI that opens this screen: the `user_id` query parameter is posted as `encode_str` to
 * `base_url` + "sso_login/encode" through a `Commons.AsyncPost`. The reply comes back in
 * `processFinish`, because this activity is the post's delegate. That method parses the XML and
 * reads `code` from the first `neo` element. On "00" it writes the login values to the default
 * `SharedPreferences` and opens `Splash`; other codes show a dialog that leads to `Login`. An
 * empty reply or a caught `IOException` shows a dialog that finishes every activity in
 * `Commons.actList`.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.kpush.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements `Commons.AsyncResponse` so that it can be set as the delegate that receives the
 * post's result.
 */
@SuppressLint("NewApi") public class UrlScheme extends SherlockActivity implements Commons.AsyncResponse {
	private static final String TAG = "Scheme";
	/**
	 * Held so the dialogs built later in `processFinish` have an activity context to wrap in the
	 * theme.
	 */
	Context mContext;
	/**
	 * Filled from the `usr_id` element of a successful reply.
	 */
	String usr_id = "";
	Boolean async_flag = false;
	String encode_data = "";
	
	Commons cm = new Commons();
	
	/**
	 * The same object as `this`, assigned to `asyncPost.delegate` before the request starts.
	 */
	Commons.AsyncResponse async_response = this;
	Commons.AsyncPost asyncPost = null;
	
	/**
	 * Request body for the post; it holds the single key `encode_str`.
	 */
	HashMap<String, String> mData = null;
	
    /**
     * Set by the first back press and cleared by a delayed task, so only a second press within the
     * window exits.
     */
    Boolean doubleBackToExitPressedOnce = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState){
		mContext = this;

        //액션바 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The splash layout stays visible while the request runs.
        setContentView(R.layout.splash);
        
        if(getIntent() != null){
            Uri uri = this.getIntent().getData();
            
            // `finish()` does not leave `onCreate`, so the null check on `uri` in the next
            // statement keeps `getQueryParameter` from running on null.
            if(uri == null){
            	this.finish();
            }
            
            // a missing uri or user_id parameter is treated as empty data
            String user_id = (uri == null) ? null : uri.getQueryParameter("user_id");
            encode_data = (user_id == null) ? "" : user_id;

            if(encode_data.equals("")){
            	// `super.onCreate` must still run before the early return, since an Activity whose
            	// `onCreate` skips it throws.
            	this.finish();
            	// nothing to send: no request, so no dialog on the finished screen
            	super.onCreate(savedInstanceState);
            	return;
            }
            
            // Only the presence of the URI and the data length are logged, not the value itself.
            Log.d(TAG, "encode_data received ------------->"+(uri != null));
            Log.d(TAG, "encode_data length ------------->"+encode_data.length());
            
            String url = getString(R.string.base_url)+"sso_login/encode";
            
            mData = new HashMap<String, String>();

            mData.put("encode_str", encode_data);
			
			// `AsyncPost` is an inner class of `Commons`, so it is created through the `cm`
			// instance and given the application context.
			asyncPost = cm.new AsyncPost(mData, getApplicationContext());
        	// The delegate is set before `execute` so that the result reaches `processFinish`.
        	asyncPost.delegate = async_response;
        	asyncPost.execute(new String[] {url});
        }
        
		// Reached on the path that started the request; the empty-data path calls `super.onCreate`
		// itself and returns.
		super.onCreate(savedInstanceState);
    }
    
    @Override
	public void processFinish(String output){
    	Log.d(TAG, "Scheme output ------------------------->"+output);

		// An empty reply skips parsing and goes to the `empty_output` dialog at the end.
		if(!output.equals("")){
			
			Commons parser = new Commons();
			
			try{
				// The reply text is turned back into UTF-8 bytes because `getDocument` takes a
				// stream.
				InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
				
				Document doc = parser.getDocument(stream);
				
				// The status code comes from the first `neo` element only.
				NodeList node = doc.getElementsByTagName("neo");
				Element e = (Element) node.item(0);
				
			    String code = parser.getValue(e, "code");
			    
			    if(code.equals("00")){
			    	
			    	// Each value is read from the first element with that tag anywhere in the
			    	// document.
			    	NodeList node_id = doc.getElementsByTagName("usr_id");
				    usr_id = node_id.item(0).getTextContent();
				    
				    NodeList node_name = doc.getElementsByTagName("usr_name");
				    String usr_name = node_name.item(0).getTextContent();
				    
				    NodeList node_key = doc.getElementsByTagName("return_key");
				    String return_key = node_key.item(0).getTextContent();
				    
				    Log.d(TAG, "login_id ----------->"+usr_id);
				    Log.d(TAG, "login_name ----------->"+usr_name);
				    Log.d(TAG, "login_return_key received ----------->"+(return_key != null));
				    
				    // The preference named `usr_id` stores `return_key`, while `login_id` stores
				    // the reply's `usr_id`; `auto_login`, `popup` and `alrim` are all set to true.
				    SharedPreferences.Editor sEdit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
					sEdit.putString("usr_id", return_key);
					sEdit.putString("login_id", usr_id);
					sEdit.putString("login_pw", "neod@ys_sso");
					sEdit.putString("usr_name", usr_name);
					sEdit.putBoolean("auto_login", true);
					
					sEdit.putBoolean("popup", true);
					sEdit.putBoolean("alrim", true);
					
					// `commit()` writes before returning, so `Splash`, started next, reads the new
					// values.
					sEdit.commit();
					
					Toast.makeText(this.getApplicationContext(), getString(R.string.logining), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), Splash.class);
					startActivityForResult(intent, 0);
					
					finish();
			    }
			    else{
			    	// Maps the code to a message: "01" and any unknown code give `common_code_01`,
			    	// "02" gives `common_code_02`, "03" gives `login_code_03`; for example, "09"
			    	// shows the "01" text.
			    	String error_msg = "";
			    	
			    	if(code.equals("01")){
			    		error_msg = getString(R.string.common_code_01);
			    	}
			    	else if(code.equals("02")){
			    		error_msg = getString(R.string.common_code_02);
			    	}
			    	else if(code.equals("03")){
			    		error_msg = getString(R.string.login_code_03);
			    	}
			    	else{
			    		error_msg = getString(R.string.common_code_01);
			    	}
			    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));  

			    	// Not cancelable, so the button is the only way out; it opens `Login` and
			    	// closes this screen.
			    	alt_bld.setMessage(error_msg).setCancelable(false)
			    	.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
			    		public void onClick(DialogInterface dialog, int id){
			    			dialog.cancel();
			    			
			    			Intent intent = new Intent(getApplicationContext(), Login.class);
							startActivityForResult(intent, 0);
							
							finish();
			    		}
			    	});
			   
			    	AlertDialog alert = alt_bld.create();
			    	alert.show();
			    }
			}
			catch(IOException e){
				// The button on this dialog finishes every activity listed in `Commons.actList`.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));  

		    	alt_bld.setMessage(getString(R.string.async_xml_error)).setCancelable(false)
		    	.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int id){
		    			for(int i = 0; i < Commons.actList.size(); i++){
			            	Commons.actList.get(i).finish();
			            }
		    			
		    			dialog.cancel();
		    		}
		    	});
		   
		    	AlertDialog alert = alt_bld.create();
		    	alert.show();
			}
		}
		else{	    	
			// An empty reply gets the same exit-all behaviour, with the `empty_output` message.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));  

	    	alt_bld.setMessage(getString(R.string.empty_output)).setCancelable(false)
	    	.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int id){
	    			dialog.cancel();
	    			
	    			for(int i = 0; i < Commons.actList.size(); i++){
		            	Commons.actList.get(i).finish();
		            }
	    		}
	    	});
	   
	    	AlertDialog alert = alt_bld.create();
	    	alert.show();
		}
    }
    
    @Override
	public void onBackPressed(){
		// Second press inside the window: every activity in `Commons.actList` is finished.
		if (doubleBackToExitPressedOnce) {
			for(int i = 0; i < Commons.actList.size(); i++){
            	Commons.actList.get(i).finish();
            }
		}
        else{
	        this.doubleBackToExitPressedOnce = true;
	        Toast.makeText(getApplicationContext(), getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
	
	        // Clears the flag after 2500 ms; for example, presses at 0 and 1000 ms exit, while
	        // presses at 0 and 3000 ms only show the toast twice.
	        new Handler().postDelayed(new Runnable(){
	            @Override
	            public void run() {
	                doubleBackToExitPressedOnce = false;
	            }
	        }, 2500);
        }
	}
}
