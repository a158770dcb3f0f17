/*
 * Drives a common push end to end against the shared server state. push() adds a notice for hong,
 * broadcasts the GCM receive intent and idles the main looper so the receiver queues the intent
 * service, then runs that service by hand. The first test checks the notification, the server's
 * delivered mark, the stored and broadcast badge count, and the inbox growing by one. The second
 * turns the popup preference on and follows the popup to Splash. Every access to state holds its
 * lock, and results that may land later are polled with waitFor.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.AlrimFrameTest.model;
import static com.ralbevia.kpush.AlrimFrameTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.PopupView;
import com.ralbevia.kpush.activity.Splash;

import java.util.List;

import kpush.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 24: a common (notice) push: notification or popup, update_receive_gcm, badge, inbox refresh. */
public class CommonPushTest extends AppTest {
	@Test
	public void pushNotifiesAndRefreshesTheInbox() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		// The inbox starts at 15 rows, so the pushed notice must make it 16, the same number the
		// push carries as badge_count.
		assertEquals(15, news.getAdapter().getCount());
		State.Notice n = push("notice_map.jpg");

		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification may be posted after this point, so it is polled for rather than
		// asserted at once.
		waitFor(() -> nm.getNotification(8586) != null);
		Notification posted = nm.getNotification(8586);
		assertEquals("박철수", shadowOf(posted).getContentTitle().toString());
		assertEquals("시험 안내", shadowOf(posted).getContentText().toString());
		// delivered changes on the server side once receipt is recorded, so it is read under the
		// state lock and polled.
		waitFor(() -> {
			synchronized (state) {
				return n.delivered;
			}
		});
		// The badge_count extra arrives as the string "16"; it is stored in that form and
		// broadcast as the int 16.
		assertEquals("16", prefs.getString("badge_count", ""));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.stream().anyMatch(i -> i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")
				&& i.getIntExtra("badge_count", -1) == 16));
		waitFor(() -> news.getAdapter().getCount() == 16);
		// The newest notice heads the list, so row 0 must carry the pushed notice's id.
		assertEquals(String.valueOf(n.id), model(news, 0).getId());
	}

	@Test
	public void popupOnShowsThePopup() {
		loggedIn("hong");
		// With popup on, the receiver opens PopupView, and the notification is still posted, as
		// checked below.
		prefs.edit().putBoolean("popup", true).commit();
		push("no-image");
		Intent popup = nextStarted();
		assertEquals(PopupView.class.getName(), popup.getComponent().getClassName());
		// bl_popup_Flag reads "t" once the popup has been launched.
		assertEquals("t", prefs.getString("bl_popup_Flag", ""));
		PopupView view = start(PopupView.class, popup);
		assertTrue(texts(view).containsAll(List.of("박철수", "시험 안내", "기말고사 범위를 안내합니다.")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(8586));
		// Confirming starts Splash with message_flag carried over as "common" and removes the
		// notification posted under id 8586.
		view.findViewById(R.id.iv_popup_confirm).performClick();
		Intent splash = nextStarted();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		assertEquals("common", splash.getStringExtra("message_flag"));
		assertNull(shadowOf(nm).getNotification(8586));
	}

	/** A new notice from park on the server, pushed to hong as GCM delivers it; runs the service the receiver starts. */
	private State.Notice push(String filename) {
		State.Notice n;
		synchronized (state) {
			// The server record takes "N" for a notice without a file, so "no-image" becomes "N"
			// there, while the GCM extra keeps the literal filename.
			n = state.addNotice("hong", "park", "2025-03-26 09:00:00", "시험 안내", "기말고사 범위를 안내합니다.",
					filename.equals("no-image") ? "N" : filename, "N", false);
		}
		// The extras mirror a GCM payload in which every value is a string, id and badge_count
		// included.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralbevia.kpush")
				.putExtra("message_flag", "common").putExtra("id", String.valueOf(n.id)).putExtra("title", n.title)
				.putExtra("message", n.message).putExtra("from_name", "박철수").putExtra("filename", filename)
				.putExtra("badge_count", "16");
		app.sendBroadcast(gcm);
		// Idling runs the receiver's onReceive, which queues the intent service start; Robolectric
		// does not run that service itself, so the queued intent is taken and handled directly.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, service).handleIntent();
		return n;
	}
}
