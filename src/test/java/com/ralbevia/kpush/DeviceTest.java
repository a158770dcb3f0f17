/*
 * Covers the device side of push. update_device and duplication_device messages go through the GCM
 * receiver and then the intent service it starts. Boot, power and package-replaced broadcasts make
 * the receiver register again and send the new id to the server. bound() compares a member's
 * server-side token under the state lock, and waitFor polls it because binding happens
 * asynchronously.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralbevia.kpush.activity.Commons;

import kpush.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 26: pushes update_device and duplication_device; re-registration on boot, power and package update. */
public class DeviceTest extends AppTest {
	@Test
	public void updateDevicePushSendsDeviceInfo() {
		loggedIn("hong");
		prefs.edit().putString("device_id", "tok-hong").commit();
		// The receiver handles update_device itself and also starts the service, so two device
		// updates reach the server.
		app.sendBroadcast(gcm("update_device"));
		shadowOf(Looper.getMainLooper()).idle();
		// the receiver's full update
		waitFor(() -> bound("hong", "tok-hong") && state.member("hong").device.version.equals("1"));
		// Clearing the device makes the second check show that the service's update binds it
		// again, and not the first one still standing.
		synchronized (state) {
			state.member("hong").device = null;
		}
		// the service's partial one (no version) binds it as well
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
		waitFor(() -> bound("hong", "tok-hong"));
	}

	@Test
	public void duplicationDevicePushNotifies() {
		loggedIn("lee");
		// The id extra names the member the duplication notice is for.
		app.sendBroadcast(gcm("duplication_device").putExtra("id", "lee"));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification must carry the duplication_device string as its text.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.duplication_device), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * The stored id is old: each of the three broadcasts registers again, sends the new id and keeps it. They go to the receiver
	 * the manifest names for them (Robolectric's sendBroadcast merges a receiver's filters and drops the package scheme).
	 */
	@Test
	public void reRegistersOnBootPowerAndPackageReplaced() throws Exception {
		loggedIn("hong");
		// Registering once up front yields the id the receiver is expected to get; each later
		// round waits for this same id on the server.
		String newId = GoogleCloudMessaging.getInstance(app).register(Commons.SENDER_ID);
		for (Intent event : new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_POWER_CONNECTED),
				new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.ralbevia.kpush")) }) {
			// Each round resets both the stored id and the server's token to the old value, so a
			// pass shows a fresh registration.
			prefs.edit().putString("device_id", "tok-old").commit();
			synchronized (state) {
				state.member("hong").device = new State.Device();
				state.member("hong").device.token = "tok-old";
			}
			// onReceive is called directly below, so the manifest is checked first to show the
			// receiver is really declared for the event.
			assertTrue(app.getPackageManager().queryBroadcastReceivers(event, 0).stream()
					.anyMatch(r -> r.activityInfo.name.equals(GCMBroadcastReceiver.class.getName())));
			new GCMBroadcastReceiver().onReceive(app, event);
			waitFor(() -> bound("hong", newId));
			assertEquals(newId, prefs.getString("device_id", "")); // kept for the next start
		}
	}

	/** Registration fails (no network on boot): the stored id stays, and no empty id is kept or sent. */
	@Test
	@Config(shadows = AutoLoginTest.NoPushService.class, instrumentedPackages = "com.google.android.gms.gcm")
	public void failedRegistrationKeepsTheStoredId() {
		loggedIn("hong");
		prefs.edit().putString("device_id", "tok-old").commit();
		// With the NoPushService shadow registration fails, so after settling the old id must
		// still be stored.
		new GCMBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals("tok-old", prefs.getString("device_id", ""));
	}

	private boolean bound(String id, String token) {
		synchronized (state) {
			// A member without a device counts as unbound instead of throwing.
			return state.member(id).device != null && state.member(id).device.token.equals(token);
		}
	}

	private static Intent gcm(String flag) {
		// Every push here shares the GCM receive action and the package category; callers add
		// their own extras.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralbevia.kpush").putExtra("message_flag", flag);
	}
}
