/*
 * Drives AlrimFrame's side menu under Robolectric as user hong and checks what each menu entry
 * starts. openMenu clicks the title-bar toggle, then waits until the menu fragment shows the
 * expected new-message count. next takes the next started intent and checks which activity it
 * targets. The first test checks the header name, the stored badge count, and the tab, talk, map
 * and settings entries. The second confirms the read-all and delete-inbox dialogs, then checks the
 * server data in state, always reading it inside a synchronized block on state. Intents are
 * checked in the same order as the clicks that started them.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.AlrimFrameTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.MboxWebView;
import com.ralbevia.kpush.activity.Preference;
import com.ralbevia.kpush.activity.TalkFrame;

import java.util.List;

import org.junit.Test;

/** Job 11: the side menu of AlrimFrame (counts, tabs, read all, delete inbox, talk, map, settings). */
public class SlideMenuTest extends AppTest {
	@Test
	public void menuShowsCountsAndOpensScreens() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		// The menu is read only once its new-message count shows "15". The same figure must then
		// be in the badge_count preference.
		View menu = openMenu(frame, "15");
		assertEquals("홍길동 (hong)", ((TextView) menu.findViewById(R.id.slidemenu_name)).getText().toString());
		assertEquals("15", prefs.getString("badge_count", ""));

		menu.findViewById(R.id.slidemenu_alrim_important).performClick();
		Intent tab = next(AlrimFrame.class);
		assertEquals("important", tab.getStringExtra("slide_toggle"));
		// Picking a tab restarts the screen: this frame finishes and a new AlrimFrame is started
		// with slide_toggle set to "important". Starting that intent must select pager page 2.
		assertTrue(frame.isFinishing());
		AlrimFrame important = start(AlrimFrame.class, tab);
		assertEquals(2, ((ViewPager) important.findViewById(R.id.pager)).getCurrentItem());

		menu.findViewById(R.id.slidemenu_talk).performClick();
		assertEquals("addr", next(TalkFrame.class).getStringExtra("slide_toggle"));
		menu.findViewById(R.id.slidemenu_map).performClick();
		Intent map = next(MboxWebView.class);
		// The map entry hands MboxWebView an http url in its extras. Starting MboxWebView with
		// that intent must show the text 주변정보.
		assertTrue(map.getStringExtra("url").startsWith("http"));
		assertTrue(texts(start(MboxWebView.class, map)).contains("주변정보"));
		menu.findViewById(R.id.slidemenu_setting).performClick();
		next(Preference.class);
	}

	@Test
	public void readAllThenDeleteInbox() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		openMenu(frame, "15").findViewById(R.id.slidemenu_alrim_newmsg_read_all).performClick();
		assertEquals(frame.getString(R.string.alrim_read_confirm), shadowOf(dialog()).getMessage().toString());
		// Confirming read-all restarts AlrimFrame on the "new" tab. After that, the server's
		// unread count, the preference and the latest broadcast must all read 0.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent fresh = next(AlrimFrame.class);
		assertEquals("new", fresh.getStringExtra("slide_toggle"));
		synchronized (state) {
			assertEquals(0, state.unreadNotices("hong"));
		}
		assertEquals("0", prefs.getString("badge_count", ""));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The -1 default makes the check fail when the last broadcast carries no badge_count
		// extra.
		assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));

		// the unread count the menu shows after read-all is 0
		AlrimFrame frame2 = start(AlrimFrame.class, fresh);
		openMenu(frame2, "0").findViewById(R.id.slidemenu_alrim_history_delete_all).performClick();
		// The expected message is read from frame's resources. Any context of the app resolves the
		// same string.
		assertEquals(frame.getString(R.string.alrim_delete_all_confirm), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the delete restarts the screen on the "history" tab and leaves hong's box on
		// the server empty.
		assertEquals("history", next(AlrimFrame.class).getStringExtra("slide_toggle"));
		synchronized (state) {
			assertTrue(state.box("hong").isEmpty());
		}
	}

	/** Opens the menu with the title bar's toggle and waits for the new-message count it asks the server for. */
	private View openMenu(AlrimFrame frame, String count) {
		// The click must show the sliding menu at once. The fragment's view and its count arrive
		// later, hence the wait.
		frame.findViewById(R.id.btn_title_toggle).performClick();
		assertTrue(frame.getSlidingMenu().isMenuShowing());
		waitFor(() -> {
			Fragment menu = frame.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			return menu != null && menu.getView() != null && count.equals(
					((TextView) menu.getView().findViewById(R.id.slidemenu_alrim_new_count)).getText().toString());
		});
		// The lookup cannot return null here, because the wait's condition already required the
		// fragment and its view.
		return frame.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	/**
	 * Returns the intent only if its component is the given screen class, so callers can go on to
	 * check its extras.
	 */
	private Intent next(Class<?> screen) {
		Intent next = nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}
}
