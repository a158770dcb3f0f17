/*
 * Drives AlrimFrame's four pager tabs (new, sender, important and search) against the seeded
 * backend, covering counts, paging and starring. The static helpers page, shown, model, row,
 * startedFor and dialog look up fragments, rows and started intents, and AlrimHistoryTest reuses
 * them. Every lookup waits through AppTest.waitFor, because pages are created lazily and filled by
 * background requests.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.AlrimListAdapter;
import com.ralbevia.kpush.fragment.AlrimFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kpush.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 (notice tabs, counts, paging) and 8 (star / unstar), hong's inbox. */
public class AlrimFrameTest extends AppTest {
	@Test
	public void tabsShowTheBoxesAndTheUnreadCount() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		// The new-notices page exists only once its fragment has a view and its list has bound at
		// least one row; shown waits for both.
		ListView news = shown(this, frame, "new");
		assertEquals(15, news.getAdapter().getCount());
		assertEquals("퀴즈 안내", model(news, 0).getTitle());
		assertEquals("15", ((TextView) frame.findViewById(R.id.tv_alrim_count)).getText().toString());

		frame.findViewById(R.id.alrim_btn_hist).performClick();
		// Each tab button moves the ViewPager: hist selects page 1 and search selects page 3.
		assertEquals(1, ((ViewPager) frame.findViewById(R.id.pager)).getCurrentItem());
		ListView senders = shown(this, frame, "sender");
		assertEquals(3, senders.getAdapter().getCount());
		assertEquals("박철수", ((TextView) row(senders, 0).findViewById(R.id.tv_pre_mbox_sender)).getText().toString());
		assertEquals("9", ((TextView) row(senders, 0).findViewById(R.id.tv_pre_mbox_count)).getText().toString());
		assertEquals("8", ((TextView) row(senders, 2).findViewById(R.id.tv_pre_mbox_count)).getText().toString());

		frame.findViewById(R.id.alrim_btn_important).performClick();
		ListView stars = shown(this, frame, "important");
		assertEquals(4, stars.getAdapter().getCount());
		// Every row in the important tab is expected to carry the "Y" flag.
		for (int i = 0; i < 4; i++) assertEquals("Y", model(stars, i).getImportant());

		frame.findViewById(R.id.alrim_btn_search).performClick();
		assertEquals(3, ((ViewPager) frame.findViewById(R.id.pager)).getCurrentItem());
		// The search fragment's view is created only after the pager reaches it, so the test waits
		// for it before looking up the field.
		waitFor(() -> page(frame, "search") != null);
		assertTrue(page(frame, "search").findViewById(R.id.et_talklist_search).isShown());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		synchronized (state) {
			// Marking every notice unread gives the new tab more rows than one page holds. The
			// first request returns 20 rows, and scrolling brings the total to 25.
			for (State.Notice n : state.notices) n.read = false;
		}
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		assertEquals(20, news.getAdapter().getCount());
		for (int i = 1; i < 20; i++) { // a finger's scroll binds the rows in order
			news.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The five extra rows must all be new ids, so the set of ids must have 25 entries. The
		// last row carries the lowest id, "1".
		waitFor(() -> news.getAdapter().getCount() == 25);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 25; i++) ids.add(model(news, i).getId());
		assertEquals(25, ids.size());
		assertEquals("1", model(news, 24).getId());
	}

	@Test
	public void starAndUnstar() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		row(news, 0).findViewById(R.id.btn_mbox_important).performClick();
		// This toast text appears only after the backend answers the star request with code 00.
		waitFor(() -> frame.getString(R.string.alrim_important2_code_00).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (state) {
			assertTrue(notice(25).starred);
		}

		frame.findViewById(R.id.alrim_btn_important).performClick();
		ListView stars = shown(this, frame, "important");
		assertEquals(5, stars.getAdapter().getCount());
		// The newly starred notice 25 comes ahead of 16 in the important tab. Unstarring row 1
		// removes it, and the next starred row moves into its place.
		assertEquals("25", model(stars, 0).getId());
		assertEquals("16", model(stars, 1).getId());
		row(stars, 1).findViewById(R.id.btn_mbox_important).performClick();
		waitFor(() -> stars.getAdapter().getCount() == 4);
		assertEquals("11", model(stars, 1).getId());
		synchronized (state) {
			assertFalse(notice(16).starred);
			assertTrue(notice(25).starred);
		}
	}

	/** A second tap on the same star sends the state the first tap made, not the one loaded with the list. */
	@Test
	public void secondTapOnAStarSendsItsNewState() throws Exception {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		// Settling first lets the pages load from the real backend before the fake takes over, so
		// only the star taps meet the fake.
		settle();
		List<String> sent = replyWith("<neo><code>00</code></neo>"); // star replies answered 00 as the backend does
		View star = row(news, 0).findViewById(R.id.btn_mbox_important);
		star.performClick();
		settle();
		star.performClick();
		settle();
		sent.removeIf(r -> !r.startsWith("/alrim_mview/important ")); // not the other pages' requests
		assertEquals(2, sent.size());
		// The first tap sends N because the row was loaded unstarred. The second sends Y, which is
		// the state the first tap left rather than the state the list was loaded with.
		assertTrue(sent.get(0).contains("important_type=N"));
		assertTrue(sent.get(1).contains("important_type=Y"));
	}

	/** Stars tapped on two rows before the first reply: each reply toggles its own row. */
	@Test
	public void twoStarsTappedBeforeTheFirstReply() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		row(news, 0).findViewById(R.id.btn_mbox_important).performClick();
		row(news, 1).findViewById(R.id.btn_mbox_important).performClick();
		// Both requests are sent before either reply arrives, and each reply must mark only its
		// own row as starred.
		settle();
		synchronized (state) {
			assertTrue(notice(25).starred);
			assertTrue(notice(24).starred);
		}
		row(news, 0).performClick();
		// Tapping a row starts the detail screen with request code 1, and the row's current star
		// value travels in the important extra.
		assertEquals("Y", startedFor(this, frame, 1).getStringExtra("important"));
		row(news, 1).performClick();
		assertEquals("Y", startedFor(this, frame, 1).getStringExtra("important"));
	}

	/** swapItems to other rows: each row shows its own star, not the one of the row that held its place. */
	@Test
	public void swappedRowsShowTheirOwnStars() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		frame.findViewById(R.id.alrim_btn_important).performClick();
		ArrayList<AlrimDataModel> starred = new ArrayList<>(), plain = new ArrayList<>();
		starred.add(model(shown(this, frame, "important"), 0));
		plain.add(model(news, 0));
		// The adapter is built on one starred row, and a view is bound for it. swapItems then puts
		// an unstarred row in position 0.
		AlrimListAdapter adapter = new AlrimListAdapter(frame, starred, "new");
		adapter.getView(0, null, news);
		adapter.swapItems(plain);
		// The view is built again with a null convertView. Its click must report the new row's
		// "N", not the starred row that used to be at that position.
		adapter.getView(0, null, news).performClick();
		assertEquals("N", startedFor(this, frame, 1).getStringExtra("important"));
	}

	/** The server's codes decide: 00 with no rows shows the empty panel; a star answered 01 changes nothing. */
	@Test
	public void serverCodesDecideWhatTheTabsShow() {
		synchronized (state) {
			// Removing every notice with an id of 11 or more leaves the new tab with nothing to
			// show, and the backend still answers 00.
			state.notices.removeIf(n -> n.id >= 11);
		}
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		waitFor(() -> page(frame, "new") != null && page(frame, "new").findViewById(R.id.ll_talkframe_empty).isShown());
		assertEquals(frame.getString(R.string.empty_search_message),
				((TextView) page(frame, "new").findViewById(R.id.tv_talkframe_empty)).getText().toString());

		frame.findViewById(R.id.alrim_btn_important).performClick();
		ListView stars = shown(this, frame, "important");
		assertEquals("5", model(stars, 0).getId());
		synchronized (state) {
			// Once the notice is removed, the star request for it is answered 01. The list keeps
			// both rows and no toast is shown.
			state.notices.remove(notice(5)); // deleted elsewhere: the server answers 01
		}
		ShadowToast.reset();
		row(stars, 0).findViewById(R.id.btn_mbox_important).performClick();
		settle();
		assertEquals(2, stars.getAdapter().getCount());
		assertNull(ShadowToast.getLatestToast());
	}

	/** Mend: addItems' placeholder ("tmp_alrim") is dropped when its row is bound, and the list is told. */
	@Test
	public void placeholderRowIsRemovedWhenBound() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		ListView news = shown(this, frame, "new");
		ArrayList<AlrimDataModel> rows = new ArrayList<>();
		rows.add(model(news, 0));
		AlrimListAdapter adapter = new AlrimListAdapter(frame, rows, "new");
		adapter.getView(0, null, news);
		// addItems appends one placeholder row, so the count goes from 1 to 2. Binding that
		// placeholder at position 1 removes it again.
		adapter.addItems();
		assertEquals(2, adapter.getCount());
		adapter.getView(1, null, news);
		assertEquals(1, adapter.getCount());
		assertEquals("25", ((AlrimDataModel) adapter.getItem(0)).getId());

		frame.findViewById(R.id.alrim_btn_important).performClick();
		ListView stars = shown(this, frame, "important");
		((AlrimListAdapter) stars.getAdapter()).addItems();
		TalkFrameTest.rows(stars); // binds the placeholder
		// After the placeholder is removed, the ListView's own count must fall back to 4 too. Its
		// scroll listener pages by that count, not by the adapter's.
		assertEquals(4, stars.getCount()); // the list's own count, which its scroll listener pages by
	}

	State.Notice notice(long id) {
		// This is a linear search over the backend's notices and returns null when no notice has
		// that id. Callers hold the state's monitor.
		return state.notices.stream().filter(n -> n.id == id).findFirst().orElse(null);
	}

	/** The root view of the AlrimFrame page of this type, null before it exists. */
	static View page(AlrimFrame frame, String type) {
		// Only AlrimFragments whose view already exists are considered, and they are matched by
		// the type string in their arguments.
		for (Fragment f : frame.getSupportFragmentManager().getFragments())
			if (f instanceof AlrimFragment && f.getView() != null && type.equals(f.getArguments().getString("type")))
				return f.getView();
		return null;
	}

	/** The list of that page once its first rows are shown. */
	static ListView shown(AppTest t, AlrimFrame frame, String type) {
		// The test lambda calls page again on every poll, because the fragment and its view may
		// not exist on the first few passes.
		t.waitFor(() -> page(frame, type) != null && ((ListView) page(frame, type).findViewById(R.id.alrim_list)).getChildCount() > 0);
		return (ListView) page(frame, type).findViewById(R.id.alrim_list);
	}

	static AlrimDataModel model(ListView list, int position) {
		// The position is an adapter position, and it can refer to a row that is not on screen.
		return (AlrimDataModel) list.getAdapter().getItem(position);
	}

	/** The row view of that position (on screen). */
	static View row(ListView list, int position) {
		// ListView children exist only for visible rows. With position 5 and the first visible
		// position at 3, the child index is 2; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The activity the host started for this request code (taken off both queues of started activities). */
	static Intent startedFor(AppTest t, Activity host, int requestCode) {
		// This takes the intent from the host's for-result queue. The assertSame below also
		// removes the same intent from the application's queue, so a later nextStarted does not
		// see it again.
		ShadowActivity.IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		assertSame(r.intent, t.nextStarted());
		return r.intent;
	}

	static AlertDialog dialog() {
		// This returns the most recently shown AlertDialog, which can be one left over from an
		// earlier step of the same test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
