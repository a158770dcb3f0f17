/*
 * Opens the settings screen for lee, checks that the version and the id are shown, then clicks the
 * logout item. It expects Login to start, the login fields to be cleared, and the server's device
 * binding for lee to be removed.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralbevia.kpush.activity.Login;
import com.ralbevia.kpush.activity.Preference;

import java.util.List;

import org.junit.Test;

/** Job 15: settings show version and id; logout unbinds the device on the server and clears the login. */
public class PreferenceTest extends AppTest {
	@Test
	public void showsVersionAndIdThenLogsOut() {
		loggedIn("lee");
		prefs.edit().putString("device_id", "tok-lee").commit();
		Preference settings = start(Preference.class);
		List<String> texts = texts(settings);
		// "1.0 (1)" is the version name followed by the version code in brackets.
		assertTrue(texts.toString(), texts.contains("1.0 (1)"));
		assertTrue(texts.contains("lee"));

		ListView list = settings.getListView();
		// The logout row is found by its preference key, so the test does not depend on the row's
		// position.
		int logout = 0;
		while (!"logout".equals(((android.preference.Preference) list.getItemAtPosition(logout)).getKey())) logout++;
		// performItemClick with the row view, position and id runs the same click path as a tap.
		list.performItemClick(list.getChildAt(logout), logout, list.getItemIdAtPosition(logout));

		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// The "?" and true defaults make a removed key fail, so these pass only when the values
		// were set to empty and false.
		assertEquals("", prefs.getString("usr_id", "?"));
		assertEquals("", prefs.getString("device_id", "?"));
		assertFalse(prefs.getBoolean("auto_login", true));
		synchronized (state) {
			assertNull(state.member("lee").device);
		}
	}
}
