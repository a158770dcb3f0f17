/*
 * Simulates a talk push from lee. push broadcasts the C2DM RECEIVE intent with the app's category
 * and the push extras, then idles the main looper so the receiver runs. It then runs
 * GCMIntentService with the service intent that was started. While room 1 is open, no notification
 * is posted. After the room pauses and with popup on, notification 8586 carries lee's name and the
 * message, and a toast shows the same. The notification's intent targets Splash, which then starts
 * TalkRoom for room 1.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevia.kpush.activity.Splash;
import com.ralbevia.kpush.activity.TalkRoom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 25: a talk push; none while its room is open; a toast in popup mode; tapping it opens the room. */
public class TalkPushTest extends AppTest {
	@Test
	public void talkPushNotifiesAndOpensTheRoom() {
		loggedIn("hong");
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		// room 1 open: its pushes post nothing
		ActivityController<TalkRoom> room = Robolectric.buildActivity(TalkRoom.class, new Intent(app, TalkRoom.class).putExtra("talk_id", "1")).setup();
		push("1", "정정 기간은 금요일까지인가요?");
		assertNull(shadowOf(nm).getNotification(8586));
		// After pause, the next push for room 1 does notify.
		room.pause();

		// room closed, popup mode on: notification and toast
		prefs.edit().putBoolean("popup", true).commit();
		push("1", "답변 부탁드립니다");
		Notification n = shadowOf(nm).getNotification(8586);
		assertEquals("이영희", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("답변 부탁드립니다", n.extras.getString(Notification.EXTRA_TEXT));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("이영희", ((TextView) toast.findViewById(R.id.tv_toast_name)).getText().toString());
		assertEquals("답변 부탁드립니다", ((TextView) toast.findViewById(R.id.tv_toast_message)).getText().toString());

		// tapping it: Splash logs in again and opens the room
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
		// With hong logged in, Splash passes the talk_id through to TalkRoom.
		start(Splash.class, tap);
		Intent next = nextStarted();
		assertEquals(TalkRoom.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("talk_id"));
	}

	/** A talk push from lee as the server sends it, delivered as GCM delivers it; then the service it starts. */
	private void push(String talkId, String message) {
		String badge;
		synchronized (state) {
			// The badge_count extra is hong's current unread count on the server, so the push
			// carries the same figure the server holds.
			badge = String.valueOf(state.unreadNotices("hong"));
		}
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralbevia.kpush")
				.putExtra("message_flag", "talk").putExtra("id", talkId).putExtra("message", message)
				.putExtra("from_name", "이영희").putExtra("filename", "no-image").putExtra("badge_count", badge));
		// Runs the broadcast receiver. Without this, no service intent would be waiting yet.
		shadowOf(Looper.getMainLooper()).idle();
		// handleIntent runs the service's work on the test thread.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
	}
}
