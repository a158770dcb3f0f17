/*
 * Base class for every app test. Before each test it starts the backend replacement from its seed
 * file on the fixed port, exposes its shared state, and resets the app's static Commons data and
 * the preferences handle. Its helpers drive Robolectric's main looper while background requests
 * run on real threads: waitFor polls a condition, settle drains the serial AsyncTask queue, and
 * nextStarted waits for the next started activity. replyWith swaps the backend for a single fixed
 * reply; after that, stopServer stops the replacement instead of the backend.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevia.kpush.activity.Commons;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kpush.server.BackendServer;
import kpush.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the backend replacement runs in-process, fresh from its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;
	/**
	 * This is the backend's live state. Tests change it and read it only while holding its
	 * monitor.
	 */
	protected State state;
	protected Application app;
	protected SharedPreferences prefs;
	/**
	 * This is null unless replyWith ran, and stopServer uses that to choose which server to stop.
	 */
	private HttpServer fake;

	@Before
	public void setUpApp() throws Exception {
		server = BackendServer.start(BackendServer.PORT, Paths.get("stubs/server/seed.txt"));
		state = server.state;
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// the app's crash handler ends the process; a test of it installs it again (CrashTest)
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Commons keeps static lists and a flag, so they are cleared here to keep each test from
		// seeing what an earlier one left.
		Commons.actList.clear();
		Commons.checkedMap.clear();
		Commons.notiData.clear();
		Commons.isChecked = false;
	}

	@After
	public void stopServer() {
		settle(); // no reply of this test lands in the next one
		// replyWith has already stopped the backend by this point, so only the replacement is left
		// to stop.
		if (fake != null) fake.stop(0);
		else server.stop();
	}

	/**
	 * The backend gone, and in its place one reply to every request that it never gives (empty, malformed).
	 * Returns the requests it gets, each as its path, a space and its form body.
	 */
	protected List<String> replyWith(String body) throws IOException {
		List<String> requests = new CopyOnWriteArrayList<>();
		// The backend must release the port first, because the replacement binds the same address
		// that the app calls.
		server.stop();
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.PORT), 0);
		fake.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so an empty reply is sent with no
			// body rather than chunked.
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		return requests;
	}

	/** The state a login leaves (Login's own prefs), for jobs that start behind it. */
	protected void loggedIn(String id) {
		prefs.edit().putString("usr_id", id).putString("login_id", id)
				.putString("login_pw", state.member(id).password).putString("usr_name", state.member(id).name)
				.putString("usr_type", state.member(id).type).putBoolean("is_only_student", false)
				.putBoolean("alrim", true).putBoolean("popup", false).putBoolean("auto_login", true).commit();
	}

	/** Runs the main looper until the condition holds (background requests run on real threads). */
	protected void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds, checked after each 20 ms sleep, so a condition gets about
		// 750 polls before the timed-out assertion fails.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the callbacks that background threads have posted, so the
			// condition sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the requests already started (AsyncTask's serial executor) are answered on the main thread. */
	protected void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker finishes only after
		// every request queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// One more idle delivers the results that the last tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app starts, waiting for it. */
	protected Intent nextStarted() {
		final Intent[] next = new Intent[1];
		// The array holds the intent because a lambda cannot assign to a local variable. Each poll
		// removes one entry from the application's queue.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views are ready and
		// its first requests are already queued.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	/** The texts a person sees on the activity's screen. */
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Text inside views that are not shown is skipped, so only what is on screen is collected.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
