/*
 * Keeps the do-not-disturb state current. After boot it starts DisturbService again when the
 * feature is on. On every other broadcast, such as the repeating alarm DisturbService schedules,
 * it compares the current HHmm time with the saved window and stores the result in the
 * donotdisturb preference for other code to read.
 */
package com.ralbevia.kpush;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class DisturbReceiver  extends BroadcastReceiver {

    /**
     * Action set on the repeating alarm intent built by DisturbService; onReceive handles any
     * action other than boot the same way.
     */
    public static final String ACTION_RESTART_SERVICE = "RestartReceiver.restart";
    Boolean is_disturb = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // restart the do-not-disturb service after boot
            is_disturb = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_disturb", false);
            if(is_disturb){
                Intent i = new Intent(context, DisturbService.class);
                context.startService(i);
            }
        }else{
            //----- 방해금지
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            is_disturb = prefs.getBoolean("is_disturb", false);
            // Start and end are stored as HHmm strings, so 22:00 becomes the int 2200 and 08:00
            // becomes 800.
            int start_time = Integer.parseInt(prefs.getString("start_time", ""));
            int end_time = Integer.parseInt(prefs.getString("end_time", ""));
            String start_time_view = prefs.getString("start_time_view", "");
            String end_time_view = prefs.getString("end_time_view", "");

            SharedPreferences.Editor sEdit = prefs.edit();

            if (is_disturb) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
                // now_time uses the same HHmm encoding, so 14:05 gives 1405, and plain int
                // comparison orders times within a day.
                int now_time = Integer.parseInt(dateFormat.format(calendar.getTime()));

                String s = context.getString(R.string.app_name)+" - " +context.getString(R.string.donotdisturb);
                String s1 = start_time_view+" ~ "+end_time_view;

                // 자정을 넘는 시간대 (22:00 ~ 08:00) 는 종료 후 ~ 시작 전이 밖, 하루 안의 시간대 (09:00 ~ 18:00) 는 시작 전 또는 종료 후가 밖
                if (start_time < end_time ? (now_time < start_time || now_time > end_time) : (now_time < start_time && now_time > end_time)) {
                    // Reached when the current time is outside the window. For example, with the
                    // window 2200~0800 at 12:00, both 1200 < 2200 and 1200 > 800 hold, so the time
                    // is outside. A time equal to start or end counts as inside, and equal start
                    // and end leave every time inside.
                    sEdit.putBoolean("donotdisturb", false);

                } else {
                    sEdit.putBoolean("donotdisturb", true);
                }
            } else {
                sEdit.putBoolean("is_disturb", false);
                sEdit.putBoolean("donotdisturb", false);
            }
            // commit writes synchronously, so the new value is stored before the receiver returns.
            sEdit.commit();
        }
    }
}
