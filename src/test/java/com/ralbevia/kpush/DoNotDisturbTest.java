/*
 * Tests do-not-disturb hours through its screen, DisturbService, the service's repeating alarm and
 * DisturbReceiver, which sets the donotdisturb preference when local time lies in the stored
 * window. clock() shifts the default time zone so local time reads as a chosen hour and minute,
 * and restoreZone puts the original zone back after each test. push() sends a talk message through
 * the GCM receiver and returns the posted notification, whose defaults show whether sound is kept.
 * The first test walks the on-then-off flow in order; the second checks the window rule case by
 * case.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbevia.kpush.activity.DoNotDisturb;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job 14 (do-not-disturb hours) and the rule of its time window. */
public class DoNotDisturbTest extends AppTest {
	/**
	 * Captured when the test instance is built, before any test shifts the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void quietHoursOnAndOff() throws Exception {
		loggedIn("hong");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		DoNotDisturb screen = start(DoNotDisturb.class);
		// The dialog takes 24-hour values: the label then shows 11:30, and the preference stores
		// the HHmm form "2330".
		pick(screen, R.id.ll_start_time, 23, 30);
		pick(screen, R.id.ll_end_time, 7, 0);
		assertTrue(((TextView) screen.findViewById(R.id.tv_start_time)).getText().toString().contains("11:30"));
		// Tapping the row toggles the setting; it is saved and applied when the screen is left
		// with back.
		screen.findViewById(R.id.rl_disturb).performClick();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertTrue(prefs.getBoolean("is_disturb", false));
		assertEquals("2330", prefs.getString("start_time", ""));
		assertEquals("0700", prefs.getString("end_time", ""));
		// While the setting is on, an ongoing notification is posted under id 8586.
		assertTrue((shadowOf(nm).getNotification(8586).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// its PendingIntent is immutable and kept to this app
		PendingIntent tap = shadowOf(nm).getNotification(8586).contentIntent;
		assertEquals(app.getPackageName(), shadowOf(tap).getSavedIntent().getPackage());
		assertTrue(shadowOf(tap).isImmutable());

		// the service sets a repeating alarm whose ticks reach DisturbReceiver
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DisturbService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1; the service then schedules the alarm
		// read next.
		ServiceController<DisturbService> service = Robolectric.buildService(DisturbService.class, started).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm repeats every 10000 ms (10 seconds) and fires DisturbReceiver's restart
		// action.
		assertEquals(10000, alarm.getIntervalMs());
		assertEquals(DisturbReceiver.ACTION_RESTART_SERVICE, shadowOf(alarm.operation).getSavedIntent().getAction());

		// a tick at 00:30 sets donotdisturb: a push then comes without sound or vibration
		clock(0, 30);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("donotdisturb", false));
		// A defaults value of 0 means no default sound, vibration or light was requested.
		assertEquals(0, push().defaults);

		// boot restarts the service
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(startedServices().contains(DisturbService.class.getName()));

		// off: the screen shows it on; a tap and back stop the service
		screen = start(DoNotDisturb.class);
		assertTrue(((CheckBox) screen.findViewById(R.id.donotdisturb_selector)).isChecked());
		screen.findViewById(R.id.rl_disturb).performClick();
		screen.onBackPressed();
		// Turning the setting off stops the service and removes the ongoing notification.
		assertFalse(prefs.getBoolean("is_disturb", true));
		assertEquals(DisturbService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(nm).getNotification(8586));
		// turned off within its hours: donotdisturb stays set, yet pushes sound again
		assertTrue(prefs.getBoolean("donotdisturb", false));
		assertTrue((push().defaults & Notification.DEFAULT_SOUND) != 0);
		// Destroying the service cancels its alarm; a later receiver tick with is_disturb off
		// leaves donotdisturb false.
		service.destroy();
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		new DisturbReceiver().onReceive(app, new Intent(DisturbReceiver.ACTION_RESTART_SERVICE));
		assertFalse(prefs.getBoolean("donotdisturb", true));
	}

	/** Rule: DisturbReceiver's window, start and end included, on one day or across midnight. */
	@Test
	public void windowAsTheReceiverComputesIt() {
		// Each row is start, end, hour, minute and expected result: 22:00 to 08:00 covers 23:00
		// and 03:00 but not 12:00, and 09:00 to 18:00 covers 12:00 but not 20:00 or 07:00.
		Object[][] cases = { { "2200", "0800", 23, 0, true }, { "2200", "0800", 3, 0, true }, { "2200", "0800", 12, 0, false },
				{ "0900", "1800", 12, 0, true }, { "0900", "1800", 20, 0, false }, { "0900", "1800", 7, 0, false } };
		for (Object[] c : cases) {
			prefs.edit().putBoolean("is_disturb", true).putString("start_time", (String) c[0]).putString("end_time", (String) c[1]).commit();
			clock((Integer) c[2], (Integer) c[3]);
			new DisturbReceiver().onReceive(app, new Intent(DisturbReceiver.ACTION_RESTART_SERVICE));
			// The default passed is the opposite of the expected value, so a receiver that never
			// writes the preference fails the check.
			assertEquals(c[0] + "-" + c[1] + " at " + c[2], c[4], prefs.getBoolean("donotdisturb", !(Boolean) c[4]));
		}
		// With is_disturb off, the receiver must leave donotdisturb false whatever the clock says.
		prefs.edit().putBoolean("is_disturb", false).commit();
		new DisturbReceiver().onReceive(app, new Intent(DisturbReceiver.ACTION_RESTART_SERVICE));
		assertFalse(prefs.getBoolean("donotdisturb", true));
	}

	private static void pick(DoNotDisturb screen, int row, int hour, int minute) {
		screen.findViewById(row).performClick();
		// The row click opens a TimePickerDialog, and the latest dialog shown is taken to be that
		// picker.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The local time the app's Calendar sees becomes hour:minute (by the default time zone). */
	private static void clock(int hour, int minute) {
		// offset is the zone offset that turns the current UTC time of day into the target. For a
		// 00:30 target (1,800,000 ms) at UTC 15:00 (54,000,000 ms), floorMod(1,800,000 -
		// 54,000,000, 86,400,000) gives 34,200,000 ms, that is 9.5 hours.
		long day = 86400000L;
		long offset = Math.floorMod((hour * 60 + minute) * 60000L - Instant.now().toEpochMilli() % day, day);
		// Offsets over half a day are taken as negative, keeping the zone within 12 hours either
		// way: 34,200,000 stays as it is, while 20 hours becomes minus 4.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
	}

	/** A talk push from lee, delivered as GCM delivers it; the notification it posts. */
	private Notification push() {
		// The broadcast and idle run the receiver, which posts the talk notification under id 8586
		// with sound decided by the current settings.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralbevia.kpush")
				.putExtra("message_flag", "talk").putExtra("id", "1").putExtra("message", "확인 부탁드립니다")
				.putExtra("from_name", "이영희").putExtra("filename", "no-image"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8586);
		assertEquals("이영희", n.extras.getString(Notification.EXTRA_TITLE));
		return n;
	}

	private List<String> startedServices() {
		List<String> out = new ArrayList<>();
		// Drains every started-service intent queued since the last read, in start order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) out.add(i.getComponent().getClassName());
		return out;
	}
}
