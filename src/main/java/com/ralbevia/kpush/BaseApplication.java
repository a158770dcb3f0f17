/*
 * Installs an app-wide handler for uncaught exceptions that schedules the Splash activity to start
 * again 15 seconds later through AlarmManager and then ends the process with exit status 2.
 */
package com.ralbevia.kpush;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralbevia.kpush.activity.Splash;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate so that any thread without its own handler sends crashes through the
        // restart logic below.
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    private final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            PendingIntent restartIntent= PendingIntent.getActivity(getApplicationContext(), 192837, new Intent(getApplicationContext(), Splash.class), PendingIntent.FLAG_ONE_SHOT );
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, restartIntent);
            System.exit(2);
            defaultUEH.uncaughtException(thread, ex);
        }
    };
    /**
     * Captured when the application object is constructed, before onCreate replaces the default,
     * so it holds the handler that was in place before.
     */
    private final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
}
