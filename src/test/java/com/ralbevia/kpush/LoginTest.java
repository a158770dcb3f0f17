/*
 * Tests login from the Login screen and from an SSO link handled by UrlScheme. Both paths hand
 * back a Splash intent, which the test starts by hand, and Splash then opens AlrimFrame with the
 * device bound on the server. Started intents are taken from Robolectric's queue with nextStarted,
 * so each test launches the next screen itself. assertBound compares the device_id preference with
 * the token the server holds for the member, under the state lock.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.Login;
import com.ralbevia.kpush.activity.Splash;
import com.ralbevia.kpush.activity.UrlScheme;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2 (log in, its mistakes) and job 4 (SSO link): both end at AlrimFrame behind Splash, the device bound. */
public class LoginTest extends AppTest {
	@Test
	public void loginLeadsToAlrimFrame() {
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText("hong");
		((EditText) login.findViewById(R.id.et_login_pw)).setText("hong1234");
		// A good login saves the user fields and starts Splash, not AlrimFrame directly.
		login.findViewById(R.id.login_btn).performClick();

		Intent splash = nextStarted();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		assertEquals("hong", prefs.getString("usr_id", ""));
		// hong's type is A in the server data, so the only-student flag is false.
		assertFalse(prefs.getBoolean("is_only_student", true)); // usr_type A
		start(Splash.class, splash);
		assertEquals(AlrimFrame.class.getName(), nextStarted().getComponent().getClassName());
		assertBound("hong");
	}

	/** Staff who is also a student (A,S) is not "only student", whatever the order of the codes. */
	@Test
	public void staffAndStudentIsNotOnlyStudent() {
		synchronized (state) {
			// Changed under the state lock before the login request reads it.
			state.member("hong").type = "A,S";
		}
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText("hong");
		((EditText) login.findViewById(R.id.et_login_pw)).setText("hong1234");
		login.findViewById(R.id.login_btn).performClick();
		nextStarted();
		// usr_type is stored exactly as the server returns it, comma included.
		assertEquals("A,S", prefs.getString("usr_type", ""));
		assertFalse(prefs.getBoolean("is_only_student", true));
	}

	@Test
	public void emptyFieldAndWrongPassword() {
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText("hong");
		// Only the id is filled in, so the empty-field check stops the login before any request is
		// sent.
		login.findViewById(R.id.login_btn).performClick();
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.empty_login_info), shadowOf(empty).getMessage().toString());
		empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		((EditText) login.findViewById(R.id.et_login_pw)).setText("hong9999");
		login.findViewById(R.id.login_btn).performClick();
		// The wrong password does reach the server, so the test waits until a new dialog replaces
		// the empty-field one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != empty);
		// The answer is shown with the login_code_03 string, and nothing is stored or started.
		assertEquals(app.getString(R.string.login_code_03), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", prefs.getString("usr_id", ""));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The link stores the SSO marker as login_pw, so Splash logs in by sso_login/decode (hong's password is not the marker). */
	@Test
	public void ssoLinkLogsIn() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kpush://sso?user_id=sso-hong-5d41"));
		// The link is resolved through the manifest to show UrlScheme handles it, and is then
		// started explicitly.
		String target = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
		assertEquals(UrlScheme.class.getName(), target);
		start(UrlScheme.class, link.setClassName(app, target));

		Intent splash = nextStarted();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		start(Splash.class, splash);
		assertEquals(AlrimFrame.class.getName(), nextStarted().getComponent().getClassName());
		// login_id holds hong, the member the SSO marker decodes to on the server.
		assertEquals("hong", prefs.getString("login_id", ""));
		assertBound("hong");
	}

	/** A link without its user_id, or without data, closes the screen and sends nothing. */
	@Test
	public void linkWithoutTokenSendsNothing() {
		// A link with no user_id and an intent with no data at all must both finish without
		// showing an alert.
		for (Uri data : new Uri[] { Uri.parse("kpush://sso"), null }) {
			UrlScheme scheme = start(UrlScheme.class, new Intent(Intent.ACTION_VIEW, data).setClass(app, UrlScheme.class));
			// settle lets pending work run before the checks, so a missing dialog means no reply
			// came back.
			settle();
			assertTrue(scheme.isFinishing());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	/** The server holds the registration id the app stored. */
	private void assertBound(String id) {
		synchronized (state) {
			// The "?" default makes a missing preference fail the comparison instead of matching
			// an empty token.
			assertEquals(prefs.getString("device_id", "?"), state.member(id).device.token);
		}
	}
}
