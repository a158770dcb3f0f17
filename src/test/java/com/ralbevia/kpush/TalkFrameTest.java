/*
 * Exercises the three pager pages of TalkFrame as user hong: the address-book folders and search,
 * the campus course list, and the chat-room list. The shared helpers read what a ListView really
 * shows. rows lays the list out at 480×4000 and joins each visible child's non-empty texts into
 * one string per row. row and tap find a row by substring, and tap waits until the rows change.
 * page and list reach a page's fragment through the pager's adapter; TalkInvitationTest reuses
 * them with its own host. back, longPress and menu feed in key and touch input as the platform
 * would.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.Profile;
import com.ralbevia.kpush.activity.TalkFrame;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.activity.TalkUserList;
import com.ralbevia.kpush.extend.AlrimDataModel;
import com.ralbevia.kpush.extend.TalkListAdapter;
import com.ralbevia.kpush.fragment.TalkFragment;
import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16, 17, 22 and 28: the talk screen's address book, campus and chat-room list tabs. */
public class TalkFrameTest extends AppTest {
	/** hong's talk screen, its address book loaded. */
	private TalkFrame open() {
		loggedIn("hong");
		// backtwice is a static field, so it is reset before the screen starts; otherwise a value
		// left by an earlier test would carry over.
		TalkFragment.backtwice = false;
		TalkFrame frame = start(TalkFrame.class);
		// The first page has rows only once the address book has loaded.
		waitFor(() -> rows(list(frame, 0)).size() > 0);
		return frame;
	}

	@Test
	public void addressBook() {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		assertEquals(Arrays.asList("학사지원팀", "공과대학", "행정처"), rows(list));

		// Tapping a folder replaces the list: the folder's own name comes first, followed by its
		// children.
		tap(this, list, "공과대학");
		assertEquals(Arrays.asList("공과대학", "컴퓨터공학과", "전자공학과"), rows(list));
		tap(this, list, "컴퓨터공학과");
		assertEquals(Arrays.asList("컴퓨터공학과", "이영희 3 컴퓨터공학과", "박철수 컴퓨터공학과 연구실 301호"), rows(list));
		tap(this, list, "컴퓨터공학과"); // the BEFORE_PART row leads back up
		assertEquals(Arrays.asList("공과대학", "컴퓨터공학과", "전자공학과"), rows(list));

		EditText search = (EditText) page(frame, 0).getView().findViewById(R.id.et_talklist_search);
		search.setText("이영");
		// The search action runs the search. Result rows show only the name and department,
		// without the 3 shown on the folder row.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(list).equals(Arrays.asList("이영희 컴퓨터공학과")));
		row(list, "이영희").performClick();
		Intent profile = nextStarted();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		// Tapping a person opens Profile with that person's id.
		assertEquals("lee", profile.getStringExtra("usr_id"));

		// back on the search results starts the host screen again
		back(search);
		assertEquals(TalkFrame.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void searchWithNoMatchShowsEmptyPanel() {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		View page = page(frame, 0).getView();
		((EditText) page.findViewById(R.id.et_talklist_search)).setText("없는사람");
		// The search icon runs the search too. With no match, the list empties and the empty panel
		// shows the empty_search text.
		page.findViewById(R.id.iv_talklist_search).performClick();
		waitFor(() -> rows(list).isEmpty());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_talkframe_empty).getVisibility());
		assertEquals(app.getString(R.string.empty_search), ((TextView) page.findViewById(R.id.tv_talkframe_empty)).getText().toString());
	}

	@Test
	public void campusTab() {
		TalkFrame frame = open();
		frame.findViewById(R.id.talk_btn_campus).performClick();
		// The campus button moves the pager to page 1. That page's list fills only later, hence
		// the wait.
		assertEquals(1, frame.viewPager.getCurrentItem());
		ListView list = list(frame, 1);
		waitFor(() -> rows(list).size() > 0);
		assertEquals(Arrays.asList("대학 1기 모바일프로그래밍 (01)", "대학원 2기 데이터베이스특론 (02)"), rows(list));
		// A course row opens its members list: a header row with the course, then one row per
		// member.
		tap(this, list, "모바일프로그래밍");
		assertEquals(Arrays.asList("모바일프로그래밍 (01)", "박철수 park 컴퓨터공학과 연구실 301호", "이영희 lee 3 컴퓨터공학과",
				"홍길동 hong 학사지원팀 학사지원팀 홍길동입니다"), rows(list));
	}

	/** Back on the address tab from another tab, a fresh talk screen takes this one's place. */
	@Test
	public void addressTabAgainReplacesScreen() {
		TalkFrame frame = open();
		frame.findViewById(R.id.talk_btn_campus).performClick();
		settle(); // the pages' lists loaded
		// From another page, the address button does not just swipe back. The frame starts a new
		// TalkFrame with slide_toggle "addr" and finishes itself.
		frame.findViewById(R.id.talk_btn_addr).performClick();
		Intent again = nextStarted();
		assertEquals(TalkFrame.class.getName(), again.getComponent().getClassName());
		assertEquals("addr", again.getStringExtra("slide_toggle"));
		assertTrue(frame.isFinishing());
	}

	@Test
	public void groupChatFromFolder() {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		View page = page(frame, 0).getView();
		// Select all ticks both members, lee and park, so the count reads "(2)".
		page.findViewById(R.id.btn_talklist_check_all).performClick();
		assertEquals("(2)", ((TextView) page.findViewById(R.id.talklist_chat_count)).getText().toString());
		page.findViewById(R.id.btn_talklist_chat).performClick();
		Intent room = nextStarted();
		assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
		// An empty talk_id means a new room. The receivers are compared as a set, so their order
		// in the comma-separated extra does not matter.
		assertEquals("", room.getStringExtra("talk_id"));
		assertEquals(new HashSet<>(Arrays.asList("lee", "park")), new HashSet<>(Arrays.asList(room.getStringExtra("receive_ids").split(","))));
		assertTrue(frame.isFinishing());
	}

	@Test
	public void chatRoomList() {
		TalkFrame frame = open();
		frame.findViewById(R.id.talk_btn_talklist).performClick();
		assertEquals(2, frame.viewPager.getCurrentItem());
		ListView list = list(frame, 2);
		waitFor(() -> rows(list).size() > 0);
		// name, last message, date, unread count
		assertEquals(Arrays.asList("이영희 정정 기간이 언제까지인가요? 2025-03-24 10:07:00 1"), rows(list));
		row(list, "이영희").performClick();
		Intent room = nextStarted();
		assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("1", room.getStringExtra("talk_id"));

		// Menu item 1 opens TalkUserList, item 2 offers notification choices (item 1 of that
		// dialog turns them off), and item 3 leaves the room.
		menu(list, 1);
		Intent users = nextStarted();
		assertEquals(TalkUserList.class.getName(), users.getComponent().getClassName());
		assertEquals("1", users.getStringExtra("talk_id"));
		menu(list, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // notifications off
		// The confirmation appears in a later dialog, so the latest dialog is polled until its
		// message matches.
		waitFor(() -> app.getString(R.string.talk_alrim_off_alert).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		synchronized (state) {
			assertTrue(state.room("1").alrimOff.contains("hong"));
		}
		menu(list, 3); // exit
		Intent again = nextStarted();
		assertEquals("talklist", again.getStringExtra("slide_toggle"));
		synchronized (state) {
			// Leaving removes hong from room 1 and restarts the screen on the talklist tab. With
			// no rooms left, that tab then shows the empty_chat panel.
			assertTrue(!state.room("1").members.contains("hong"));
		}
		TalkFrame after = start(TalkFrame.class, again);
		assertEquals(2, after.viewPager.getCurrentItem());
		View page = page(after, 2).getView();
		waitFor(() -> page.findViewById(R.id.ll_talkframe_empty).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.empty_chat), ((TextView) page.findViewById(R.id.tv_talkframe_empty)).getText().toString());
	}

	/** A long press on a room opens its menu only: the release does not also open the room. */
	@Test
	public void longPressOnARoomOpensOnlyItsMenu() {
		TalkFrame frame = open();
		frame.findViewById(R.id.talk_btn_talklist).performClick();
		ListView list = list(frame, 2);
		waitFor(() -> rows(list).size() > 0);
		// The menu must have four items, and no activity may start, which shows the release did
		// not count as a tap.
		longPress(list.getChildAt(0));
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(frame.isFinishing());
	}

	/** addItems' placeholder row is dropped when its row is bound, and the list is told. */
	@Test
	public void roomPlaceholderIsRemovedWhenBound() {
		TalkFrame frame = open();
		frame.findViewById(R.id.talk_btn_talklist).performClick();
		ListView list = list(frame, 2);
		waitFor(() -> rows(list).size() > 0);
		((TalkListAdapter) list.getAdapter()).addItems();
		rows(list); // binds the placeholder
		assertEquals(1, list.getCount()); // the list's own count
	}

	/** A folder answered with another code than 00 leaves no stale rows behind. */
	@Test
	public void folderAnsweredWithAnErrorCode() throws Exception {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		// The next server reply carries code 01, so opening the folder must leave no rows rather
		// than the root's old ones.
		replyWith("<neo><code>01</code></neo>");
		row(list, "공과대학").performClick();
		settle();
		assertEquals(Arrays.asList(), rows(list));
	}

	/** Select all after swapItems grew the list ticks the new rows as well. */
	@Test
	public void selectAllAfterTheListGrew() {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		TalkListAdapter adapter = (TalkListAdapter) list.getAdapter();
		ArrayList<AlrimDataModel> grown = new ArrayList<>(adapter.listArray);
		grown.add(new AlrimDataModel("choi", "USER", "-", "최지우", "", "0", "-", "yes", "no-comment", "-", "no-image", "-", "학생지원팀"));
		// The copy adds a third user and swaps it in, so select all must then count three ticked
		// rows.
		adapter.swapItems(grown);
		View page = page(frame, 0).getView();
		page.findViewById(R.id.btn_talklist_check_all).performClick();
		assertEquals("(3)", ((TextView) page.findViewById(R.id.talklist_chat_count)).getText().toString());
	}

	/** Picks an item of the first room's long-press menu. */
	private static void menu(ListView list, int item) {
		// The long click opens the room's dialog, and clickOnItem picks an entry by its index.
		list.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Rules of the folder list: PART_MY's way back goes to the root, BEFORE_PART's (row or back key, also after a search) to the parent; select all skips members without the app. */
	@Test
	public void folderRules() {
		TalkFrame frame = open();
		ListView list = list(frame, 0);
		List<String> root = rows(list);
		// Under PART_MY, the folder's own row leads back to the root rather than to a parent.
		tap(this, list, "학사지원팀"); // PART_MY
		assertEquals(Arrays.asList("학사지원팀", "홍길동 학사지원팀 학사지원팀 홍길동입니다"), rows(list));
		tap(this, list, "학사지원팀");
		assertEquals(root, rows(list));

		tap(this, list, "행정처");
		tap(this, list, "학사지원팀"); // the same part, reached as a PART
		tap(this, list, "학사지원팀");
		// Reached from 행정처, the same part's header row leads back to 행정처.
		assertEquals(Arrays.asList("행정처", "학사지원팀", "학생지원팀"), rows(list));
		View page = page(frame, 0).getView();
		page.requestFocus();
		// A back key on the page also leads to the parent, here the root.
		back(page);
		waitFor(() -> rows(list).equals(root));

		tap(this, list, "공과대학");
		tap(this, list, "전자공학과"); // jung and kang have no app
		page.findViewById(R.id.btn_talklist_check_all).performClick();
		page.findViewById(R.id.btn_talklist_chat).performClick();
		// Select all skipped both members, so chat shows the talk_receive_unchecked alert and
		// starts nothing.
		assertEquals(app.getString(R.string.talk_receive_unchecked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// after a search (an empty one lists the root), back from a folder still lists its parent
		page.findViewById(R.id.iv_talklist_search).performClick();
		waitFor(() -> rows(list).equals(root));
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		back(page);
		waitFor(() -> rows(list).equals(Arrays.asList("공과대학", "컴퓨터공학과", "전자공학과")));
	}

	/** A finger held on the view past the long-press time, then lifted. */
	static void longPress(View v) {
		// The down and the up share the same down time.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Advancing the main looper's clock by the long-press timeout plus 100 ms lets the
		// long-press callback fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs whatever the up posted, so a click it caused would show up as a started activity
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A back key press (down and up) on the view. */
	static void back(View v) {
		// Both the down and the up are sent, because listeners may act on either one.
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static Fragment page(Activity host, int page) {
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		// Fetches the page's fragment through the pager adapter. The cast assumes the adapter
		// holds fragments.
		return (Fragment) pager.getAdapter().instantiateItem(pager, page);
	}

	/** The page's list view (pages of TalkFrame and TalkInvitation). */
	static ListView list(Activity host, int page) {
		return (ListView) page(host, page).getView().findViewById(R.id.talk_list);
	}

	/** The texts of the rows the list shows, one string a row. */
	static List<String> rows(ListView list) {
		// A ListView creates child views only during layout, and only for rows that fit. The
		// 4000-pixel height lets every row become a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> t = new ArrayList<>();
			texts(list.getChildAt(i), t);
			// Each row's texts are joined with spaces in view order, e.g. "이영희 3 컴퓨터공학과".
			out.add(String.join(" ", t));
		}
		return out;
	}

	/** The first row view that shows the text. */
	static View row(ListView list, String text) {
		List<String> rows = rows(list);
		// Index i of the strings matches child i, because rows builds the strings from the
		// children in order.
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return list.getChildAt(i);
		throw new AssertionError(text + " not in " + rows);
	}

	/** Clicks the first row that shows the text and waits for the list to change. */
	static void tap(AppTest test, ListView list, String text) {
		List<String> before = rows(list);
		row(list, text).performClick();
		// The rows taken before the click are the baseline. The wait ends only when the list shows
		// something different.
		test.waitFor(() -> !rows(list).equals(before));
	}

	private static void texts(View v, List<String> out) {
		// Views that are not visible are skipped, along with all their children. Empty texts are
		// skipped as well.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The unread counts (talk on its tab, notices in the title bar) show when not zero. */
	@Test
	public void unreadCountsShow() {
		TalkFrame frame = open();
		TextView talk = (TextView) frame.findViewById(R.id.tv_talk_count);
		TextView alrim = (TextView) frame.findViewById(R.id.tv_actionBar_alrim_count);
		// The talk count on its tab fills in after loading. It must read "1", and the title bar's
		// notice count must read "15"; both must be visible.
		waitFor(() -> talk.getText().length() > 0);
		assertEquals("1", talk.getText().toString());
		assertEquals(View.VISIBLE, talk.getVisibility());
		assertEquals("15", alrim.getText().toString());
		assertEquals(View.VISIBLE, alrim.getVisibility());
	}

	/** The pages stop listening for the pushes' "custom-event" when the screen goes. */
	@Test
	public void pagesStopListeningWhenDestroyed() throws Exception {
		// Reflection reads the private mReceivers map of LocalBroadcastManager, to count the
		// registered receivers before and after the screen.
		Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		Map<?, ?> receivers = (Map<?, ?>) f.get(LocalBroadcastManager.getInstance(app));
		int before = receivers.size();
		loggedIn("hong");
		ActivityController<TalkFrame> c = Robolectric.buildActivity(TalkFrame.class).setup();
		settle();
		assertTrue(receivers.size() > before);
		// Taking the screen through pause, stop and destroy must unregister every receiver its
		// pages added.
		c.pause().stop().destroy();
		assertEquals(before, receivers.size());
	}

}
