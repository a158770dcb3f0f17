/*
 * Exercises Splash's start for a member who is already logged in. It follows a talk notification
 * to its room, resolves the other-device conflict (code 04) through both dialog buttons, handles a
 * password changed on the server (code 03), and continues after push registration fails. code04
 * starts Splash and waits for a new alert, and NoPushService is a Robolectric shadow that makes
 * registration fail.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.Login;
import com.ralbevia.kpush.activity.Splash;
import com.ralbevia.kpush.activity.TalkRoom;

import java.io.IOException;

import kpush.server.State;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: start logged in; the other-device dialog (code 04); a password changed on the server (code 03). */
public class AutoLoginTest extends AppTest {
	@Test
	public void talkNotificationOpensRoom() {
		loggedIn("hong");
		// With message_flag "talk", Splash opens TalkRoom for the given talk_id instead of the
		// notice frame. It also registers this device's id as the member's token.
		start(Splash.class, new Intent(app, Splash.class).putExtra("message_flag", "talk").putExtra("talk_id", "1"));
		Intent next = nextStarted();
		assertEquals(TalkRoom.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("talk_id"));
		synchronized (state) {
			assertEquals(prefs.getString("device_id", "?"), state.member("hong").device.token);
		}
	}

	/** lee's account is bound to tok-lee: cancel logs out, confirm takes the account over. */
	@Test
	public void otherDeviceCancelOrConfirm() {
		loggedIn("lee");
		AlertDialog first = code04(null);
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// Cancelling clears the saved login: the stored id is emptied and auto_login is turned
		// off.
		assertEquals("", prefs.getString("usr_id", "?"));
		assertFalse(prefs.getBoolean("auto_login", true));

		loggedIn("lee");
		// The previous dialog is passed in so the wait ends only when the second Splash shows its
		// own alert.
		code04(first).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(AlrimFrame.class.getName(), nextStarted().getComponent().getClassName());
		synchronized (state) {
			assertEquals(prefs.getString("device_id", "?"), state.member("lee").device.token);
			// Taking the account over sends a duplication_device push to the old token, and that
			// push is the most recent one recorded.
			State.Push told = state.pushes.get(state.pushes.size() - 1);
			assertEquals("tok-lee", told.token());
			assertEquals("duplication_device", told.extras().get("message_flag"));
		}
	}

	@Test
	public void changedPasswordLeadsToLogin() {
		loggedIn("hong");
		synchronized (state) {
			// The saved password no longer matches, so the backend answers code 03 and Splash
			// shows its dialog.
			state.member("hong").password = "hong5678";
		}
		start(Splash.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.login_code_03), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** The push service is not reachable: the start goes on, and no error text is kept as the registration id. */
	@Test
	@Config(shadows = NoPushService.class, instrumentedPackages = "com.google.android.gms.gcm")
	public void failedRegistrationKeepsNoId() {
		loggedIn("hong");
		start(Splash.class);
		assertEquals(AlrimFrame.class.getName(), nextStarted().getComponent().getClassName());
		// The failed registration leaves device_id as an empty string, not missing and not holding
		// the exception's message.
		assertEquals("", prefs.getString("device_id", "?"));
	}

	@Implements(GoogleCloudMessaging.class)
	public static class NoPushService {
		@Implementation
		protected String register(String... senderIds) throws IOException {
			// Every call fails in the same way, whatever sender ids are passed.
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}

	private AlertDialog code04(AlertDialog previous) {
		start(Splash.class);
		// The loop waits until an alert other than the previous one appears, because the latest
		// alert would otherwise still be the first test's dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.splash_code_04), shadowOf(alert).getMessage().toString());
		return alert;
	}
}
