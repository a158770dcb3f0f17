/*
 * Calls onCreate to install the app's default uncaught-exception handler, takes that handler, and
 * invokes it directly. A SecurityManager turns System.exit into a SecurityException, so the test
 * can assert an exit status of 2. It then checks that the next scheduled alarm starts Splash as an
 * activity.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.ralbevia.kpush.activity.Splash;

import java.security.Permission;

import org.junit.Test;

/** Job 27: the app's uncaught-exception handler schedules Splash and ends the process. */
public class CrashTest extends AppTest {
	@Test
	public void crashRestartsAtSplash() {
		app.onCreate(); // AppTest cleared the handler the app installed
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertNotNull(handler);
		// Cleared at once so the handler does not stay installed for later tests; the local
		// reference is still invoked below.
		Thread.setDefaultUncaughtExceptionHandler(null);

		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only the exit is stopped, and checkExit throws
		// instead of letting the JVM end.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
			// Reaching this line means the handler returned without calling exit.
			fail("the process was not ended");
		} catch (SecurityException exit) {
			assertEquals("exit 2", exit.getMessage());
		} finally {
			// Restored in finally so a failed assertion does not leave exit blocked for the tests
			// that follow.
			System.setSecurityManager(before);
		}

		// The alarm is read after the handler has run, so the handler must schedule it before it
		// calls exit.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent restart = shadowOf(alarms).getNextScheduledAlarm().operation;
		assertTrue(shadowOf(restart).isActivityIntent());
		assertEquals(Splash.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
	}
}
