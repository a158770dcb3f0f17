/*
 * Checks the disclosure-agreement step that Login puts in front of a member who has made no
 * choice. Each test logs in through the real Login screen, drives AgreeAccount's selector, radio
 * buttons and confirm button, and then reads the result in three places: the next started
 * activity, the saved preferences, and the in-process backend's state. The private login helper is
 * what every test uses to get the Intent that Login starts.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.ralbevia.kpush.activity.AgreeAccount;
import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.Login;
import com.ralbevia.kpush.activity.Splash;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: Login starts the agreement screen for a member who has not made the disclosure choice; confirm stays off
 * until the agreement is ticked and a choice made; the choice becomes the member's info flag, and the next login
 * skips the screen.
 */
public class AgreeAccountTest extends AppTest {
	@Test
	public void firstLoginAgrees() {
		// This seeded member has not made the choice yet, so Login's next screen is AgreeAccount,
		// and the member's id and name travel with it as extras.
		Intent next = login("yoon", "yoon1234");
		assertEquals(AgreeAccount.class.getName(), next.getComponent().getClassName());
		assertEquals("yoon", next.getStringExtra("usr_id"));
		assertEquals("윤서연", next.getStringExtra("usr_name"));
		AgreeAccount screen = start(AgreeAccount.class, next);
		Button confirm = (Button) screen.findViewById(R.id.btn_agree_confirm);
		// Confirm starts out disabled. Ticking only the agreement selector is not enough; it
		// becomes enabled only once an open or not-open choice is also made.
		assertFalse(confirm.isEnabled());
		screen.findViewById(R.id.ll_agree_selector).performClick();
		assertFalse(confirm.isEnabled());
		screen.findViewById(R.id.rb_open).performClick();
		assertTrue(confirm.isEnabled());
		confirm.performClick();

		// A successful confirm moves on to Splash and leaves the same login preferences a normal
		// login would, including auto_login.
		Intent splash = nextStarted();
		assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
		assertEquals("yoon", prefs.getString("usr_id", ""));
		assertTrue(prefs.getBoolean("auto_login", false));
		// The backend's handlers run on threads other than the test's, so the test takes the
		// state's monitor before it reads the flag.
		synchronized (state) {
			assertEquals("Y", state.member("yoon").infoFlag);
		}
		start(Splash.class, splash);
		assertEquals(AlrimFrame.class.getName(), nextStarted().getComponent().getClassName());

		// The flag is now "Y", so a second login goes straight to Splash and skips the agreement
		// screen.
		assertEquals(Splash.class.getName(), login("yoon", "yoon1234").getComponent().getClassName());
	}

	@Test
	public void notOpenSendsN() {
		synchronized (state) {
			// Setting the flag to "-" makes Login route this member to the agreement screen.
			state.member("lee").infoFlag = "-";
		}
		AgreeAccount screen = start(AgreeAccount.class, login("lee", "lee1234"));
		// The choice is made before the agreement is ticked, the reverse of firstLoginAgrees, so
		// confirm is expected to be enabled in either order.
		screen.findViewById(R.id.rb_not_open).performClick();
		screen.findViewById(R.id.ll_agree_selector).performClick();
		screen.findViewById(R.id.btn_agree_confirm).performClick();
		assertEquals(Splash.class.getName(), nextStarted().getComponent().getClassName());
		synchronized (state) {
			assertEquals("N", state.member("lee").infoFlag);
		}
	}

	/** An empty reply ends the progress dialog; the screen stays for another try. */
	@Test
	public void emptyReplyEndsProgress() throws Exception {
		AgreeAccount screen = start(AgreeAccount.class, login("yoon", "yoon1234"));
		screen.findViewById(R.id.rb_open).performClick();
		screen.findViewById(R.id.ll_agree_selector).performClick();
		// From here on, every request, including the agreement request, gets a 200 reply with an
		// empty body.
		replyWith("");
		screen.findViewById(R.id.btn_agree_confirm).performClick();
		// The progress dialog appears as soon as confirm is tapped, before the reply arrives.
		// settle then lets the reply be handled on the main thread.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		settle();
		assertFalse(progress.isShowing());
		assertFalse(screen.isFinishing());
	}

	/** Logs in on the Login screen; the screen Login starts. */
	private Intent login(String id, String password) {
		// Each call builds a fresh Login activity, so calling it a second time within a test
		// starts from an empty form.
		Login login = start(Login.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText(id);
		((EditText) login.findViewById(R.id.et_login_pw)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return nextStarted();
	}
}
