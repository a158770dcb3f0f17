/*
 * Lets the user turn a quiet period on or off and pick its start and end times. onCreate loads the
 * saved state from the default shared preferences, falling back to 22:00 to 08:00, and shows each
 * time. The time pickers and the row click change only in-memory fields. Nothing is saved until
 * the back key: onBackPressed writes the preferences, then either starts DisturbService and posts
 * an ongoing notification showing the period, or cancels that notification and stops the service.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralbevia.kpush.DisturbService;
import com.ralbevia.kpush.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class DoNotDisturb extends SherlockActivity {
	
	private static final String TAG = "DoNotDisturb";
	
	/**
	 * A fixed id, so the notification posted when the feature is turned on is the same one
	 * cancelled when it is turned off.
	 */
	private static final int NOTIFICATION_ID = 8586;
		
	TextView tv_start_time, tv_end_time;
	
	LinearLayout ll_start_time, ll_end_time;
	RelativeLayout rl_disturb;
	
	NotificationManager notificationManager;
	
	/**
	 * Shared by both times; after onCreate it holds the end time, so the start picker also opens
	 * at the end time until a time is picked.
	 */
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Stored as four-digit 24-hour "HHmm" strings, e.g. "2230".
	 */
	String start_time = "";
	String end_time = "";
	
	
	/**
	 * Display form "a hh:mm"; 22:30 shows as "PM 10:30" under an English locale. Loaded values are
	 * rebuilt from the HHmm value in onCreate.
	 */
	String start_time_view = "";
	String end_time_view = "";
	
	/**
	 * Updated by the row click, but saving reads the checkbox instead.
	 */
	Boolean is_disturb = false;
	
	CheckBox cb_selector;
	
	
	SimpleDateFormat dateFormat = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.donotdisturb);
		
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
        setTitle(getString(R.string.donotdisturb));
		
		tv_start_time = (TextView) findViewById(R.id.tv_start_time);
		tv_end_time = (TextView) findViewById(R.id.tv_end_time);
		
		ll_start_time = (LinearLayout) findViewById(R.id.ll_start_time);
		ll_end_time = (LinearLayout) findViewById(R.id.ll_end_time);
		
		rl_disturb = (RelativeLayout) findViewById(R.id.rl_disturb);
		
		
		cb_selector = (CheckBox) findViewById(R.id.donotdisturb_selector);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		is_disturb = prefs.getBoolean("is_disturb", false);
		
		start_time_view = prefs.getString("start_time_view", "");
		start_time = prefs.getString("start_time", "");
		end_time_view = prefs.getString("end_time_view", "");
		end_time = prefs.getString("end_time", "");
		
		Log.d(TAG, "is_disturb ------> " + is_disturb);
		
		if(is_disturb){
			cb_selector.setChecked(true);
		}else{
			cb_selector.setChecked(false);
		}
		
		if(!start_time.equals("")){
			
			// Splits the saved HHmm value: "2230" gives hour 22 from the first two digits and
			// minute 30 from the rest; both strings are then formatted again from the calendar.
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_time.substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(start_time.substring(2)));
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			tv_start_time.setText(dateFormat.format(calendar.getTime()));
			start_time_view = dateFormat.format(calendar.getTime());
			
			dateFormat = new SimpleDateFormat("HHmm");
			start_time = dateFormat.format(calendar.getTime());
			
		}else{
			// With no saved start the default is 22:00, shown as "PM 10:00" and held as "2200".
			calendar.set(Calendar.HOUR_OF_DAY, 22);
			calendar.set(Calendar.MINUTE,  0);
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			tv_start_time.setText(dateFormat.format(calendar.getTime()));
			start_time_view = dateFormat.format(calendar.getTime());
			
			dateFormat = new SimpleDateFormat("HHmm");
			start_time = dateFormat.format(calendar.getTime());
		}
		
		
		
		if(!end_time.equals("")){
			
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_time.substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(end_time.substring(2)));
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			tv_end_time.setText(dateFormat.format(calendar.getTime()));
			end_time_view = dateFormat.format(calendar.getTime());
			
			dateFormat = new SimpleDateFormat("HHmm");
			end_time = dateFormat.format(calendar.getTime());
			
			
		}else{
		
			// With no saved end the default is 08:00, shown as "AM 08:00" and held as "0800".
			calendar.set(Calendar.HOUR_OF_DAY, 8);
			calendar.set(Calendar.MINUTE,  0);
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			tv_end_time.setText(dateFormat.format(calendar.getTime()));
			end_time_view = dateFormat.format(calendar.getTime());
			
			dateFormat = new SimpleDateFormat("HHmm");
			end_time = dateFormat.format(calendar.getTime());
			
		}

		ll_start_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The picker uses 24-hour mode and opens at the shared calendar's current hour and
				// minute.
				new TimePickerDialog(DoNotDisturb.this, startTimeSetListenr,
						calendar.get(Calendar.HOUR_OF_DAY), 
						calendar.get(Calendar.MINUTE), 
						true).show();
				
			}
		});

		ll_end_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				new TimePickerDialog(DoNotDisturb.this, endTimeSetListenr,
						calendar.get(Calendar.HOUR_OF_DAY), 
						calendar.get(Calendar.MINUTE), 
						true).show();
			}
			
		});
		
		rl_disturb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Clicking anywhere on the row flips the checkbox and keeps is_disturb in step
				// with it.
				if(!cb_selector.isChecked()){
					is_disturb = true;
			    	cb_selector.setChecked(true);
				}else{
					is_disturb = false;
					cb_selector.setChecked(false);
				}
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Saves and applies the settings, then finishes; only this path saves, so times picked
		// before leaving some other way are not stored.
		Context mContext = getApplicationContext();
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		Log.d(TAG, "start_time --->" + start_time);
		Log.d(TAG, "start_time_view --->" + start_time_view);
		Log.d(TAG, "end_time --->" + end_time);
		Log.d(TAG, "end_time_view --->" + end_time_view);
		
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor sEdit = sPref.edit();

		// The checkbox state decides what is saved and whether the service runs.
		sEdit.putBoolean("is_disturb", cb_selector.isChecked());
		sEdit.putString("start_time_view", start_time_view);
		sEdit.putString("start_time", start_time);
		sEdit.putString("end_time_view", end_time_view);
		sEdit.putString("end_time", end_time);
		// commit writes synchronously, so the values are stored before the service is started or
		// stopped below.
		sEdit.commit();
		
		
		Intent intent_disturb = new Intent(this, DisturbService.class);
		
		if(cb_selector.isChecked()) {
			
			startService(intent_disturb);
			
			String text = getString(R.string.app_name) + " - " + getString(R.string.donotdisturb);
			
			String desc = start_time_view + " ~ " + end_time_view;
			
			// The text reads like "PM 10:00 ~ AM 08:00", and FLAG_ONGOING_EVENT keeps the user
			// from clearing the notification while the feature is on.
			Notification notification = new Notification(R.drawable.icon_disturb, text, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			// Kept to this app's package, and immutable where the API has the flag (23+).
			Intent intent = new Intent().setPackage(mContext.getPackageName());
			PendingIntent pending = PendingIntent.getActivity(mContext, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			
			notification.setLatestEventInfo(mContext, text, desc, pending);
					
			notificationManager.notify(NOTIFICATION_ID, notification);
		}else{
			// Errors from cancel are ignored, so the service is still stopped.
			try{
				notificationManager.cancel(NOTIFICATION_ID);
			}catch (Exception e) {
			}
			
			stopService(intent_disturb);
		}
		
		finish();
	}
	
	/**
	 * Sets the shared calendar to the picked time and refreshes both start strings and the label;
	 * the end listener below does the same for the end time.
	 */
	TimePickerDialog.OnTimeSetListener startTimeSetListenr = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE,  minute);
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			start_time_view = dateFormat.format(calendar.getTime());
			tv_start_time.setText(start_time_view);
			
			dateFormat = new SimpleDateFormat("HHmm");
			start_time = dateFormat.format(calendar.getTime());
			
		}
	};
	

	/**
	 * The calendar change made here also sets where the start picker opens next.
	 */
	TimePickerDialog.OnTimeSetListener endTimeSetListenr = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE,  minute);
			
			dateFormat = new SimpleDateFormat("a hh:mm");
			end_time_view = dateFormat.format(calendar.getTime());
			tv_end_time.setText(end_time_view);
			
			dateFormat = new SimpleDateFormat("HHmm");
			end_time = dateFormat.format(calendar.getTime());
		}
	};
}
