/*
 * Starts Splash as the launcher would, with nobody logged in, and checks that it hands off to
 * Login. It then starts Login from that intent and checks for the login title among the visible
 * texts. It also writes a PNG of the screen to target/start.png and prints those texts. The native
 * graphics mode lets drawing the decor view produce real pixels.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralbevia.kpush.activity.Login;
import com.ralbevia.kpush.activity.Splash;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Job 1, and README's start: the launcher activity with nobody logged in leads to Login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
	@Test
	public void startShowsLogin() throws Exception {
		start(Splash.class, new Intent(Intent.ACTION_MAIN).setClass(app, Splash.class));
		Intent next = nextStarted();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		Login login = start(Login.class, next);
		List<String> texts = texts(login);
		screenshot(login, "target/start.png");
		System.out.println("Screen: " + login.getClass().getSimpleName() + "\n" + String.join("\n", texts));
		assertTrue(texts.contains(login.getString(R.string.login_title)));
	}

	static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a decor view that was never laid out
		// (0×0) still yields a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// try-with-resources closes the file even when compress throws. PNG is lossless, so the
		// quality value 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
