/*
 * Service that keeps a repeating alarm sending a broadcast to DisturbReceiver every 10 seconds,
 * starting 1 second after each start command, and cancels that alarm when destroyed.
 */
package com.ralbevia.kpush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class DisturbService extends Service  {

	private static final String TAG="DisturbService";
	AlarmManager am = null;
	PendingIntent pi = null;
	Notification notification;

	public DisturbService() {
		Log.d(TAG, " -  Disturb Service START! -- ");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, " -  Disturb Service onStartCommand! -- ");
		if(am == null){
			am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		Intent intent2 = new Intent(this, DisturbReceiver.class);
		intent2.setAction(DisturbReceiver.ACTION_RESTART_SERVICE);
		// Request code 0 with an equal intent gives a matching PendingIntent on every start, so
		// the setRepeating call below replaces the earlier alarm instead of adding another.
		pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2, 0);

		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 10000, pi);

		// Asks the system to restart the service with the last intent if its process is killed,
		// which sets the alarm again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		am.cancel(pi);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
