/*
 * Toggles the alrim preference on AlrimPreference twice and checks two things: the local
 * preferences, and the receive flag the backend records once the screen is left. The helper opens
 * the screen, clicks the row whose key matches, and presses back, because the setting is sent only
 * on leaving.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralbevia.kpush.activity.AlrimPreference;

import org.junit.Test;

/** Job 13: the alrim setting goes to the server (receive_flag) when the screen is left. */
public class AlrimPreferenceTest extends AppTest {
	@Test
	public void alrimOffThenOnReachesTheServer() {
		loggedIn("hong");
		// popup starts out true, and turning alrim off must clear it as well.
		prefs.edit().putBoolean("popup", true).commit();
		leaveAfterTicking("alrim");
		assertFalse(prefs.getBoolean("alrim", true));
		assertFalse(prefs.getBoolean("popup", true));
		synchronized (state) {
			assertEquals("N", state.member("hong").receiveFlag);
		}

		leaveAfterTicking("alrim");
		assertTrue(prefs.getBoolean("alrim", false));
		synchronized (state) {
			assertEquals("Y", state.member("hong").receiveFlag);
		}
	}

	/** Opens the screen, clicks the setting's row, presses back and waits for the screen to close. */
	private void leaveAfterTicking(String key) {
		AlrimPreference screen = start(AlrimPreference.class);
		ListView list = screen.getListView();
		int i = 0;
		while (!key.equals(screen.getPreferenceScreen().getPreference(i).getKey())) i++;
		// The preference's index is used as its list child index, which holds only while every row
		// up to it is on screen.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		screen.onBackPressed();
		waitFor(screen::isFinishing);
	}
}
