/*
 * Drives TalkRoom screens built by Robolectric against the server's State, and checks both what
 * the room shows and what the server recorded. Each test logs in as hong, opens a room with
 * open(), acts through the room's views and waits for its poll to bring the result. Message rows
 * are read through bubbles() and the side menu's members through names(). post() plays another
 * member's phone by sending a talk_chat request through Commons directly. Every read or change of
 * state here happens inside synchronized (state).
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.TalkFrame;
import com.ralbevia.kpush.activity.TalkInvitation;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.extend.TalkDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kpush.server.State;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19 (chat room) and 20 (its side menu), and the rule of the unread counts. */
public class TalkRoomTest extends AppTest {
	/**
	 * Controllers of the rooms open() built, in opening order. A test that calls opened.remove(0)
	 * relies on its room being the first and only one opened, and then pauses that room itself.
	 */
	private final List<ActivityController<TalkRoom>> opened = new ArrayList<>();

	/** A room polls on a Timer until it is paused: pause every room, as leaving the screen does. */
	@After
	public void pauseRooms() {
		// A controller already removed from opened was paused by its test, so no room is paused
		// twice.
		for (ActivityController<TalkRoom> c : opened) c.pause();
	}

	@Test
	public void openSendPollAndClose() {
		loggedIn("hong");
		TalkRoom room = open("1", null);
		// Room "1" already holds these three messages on the server, so the room's first polls
		// must bring all of them into its list.
		waitFor(() -> bubbles(room).keySet().containsAll(List.of("안녕하세요, 수강신청 문의드립니다.", "네, 말씀하세요.", "정정 기간이 언제까지인가요?")));

		// A quote, a backslash, a slash and Hangul together, so the assertions below show the text
		// reaching the server and coming back in a bubble unaltered.
		String text = "It's \"3/14\" \\ 맞나요";
		send(room, text);
		// own message, not yet read by lee
		waitFor(() -> "1".equals(bubbles(room).get(text)));
		synchronized (state) {
			State.Message m = last("1");
			assertEquals(text, m.text());
			assertEquals("hong", m.sender());
		}

		// lee's phone sends a message (and so reads hong's): the poll brings it, the count goes
		post("lee", "1", "0", "네 맞습니다");
		// An empty count text, not "0", marks an own message everyone has read: hong's message
		// goes from "1" to "" once lee's request reaches the server.
		waitFor(() -> bubbles(room).containsKey("네 맞습니다") && "".equals(bubbles(room).get(text)));

		room.onBackPressed();
		Intent next = nextStarted();
		assertEquals(TalkFrame.class.getName(), next.getComponent().getClassName());
		// Back returns to TalkFrame, asking it to slide to the talk list, and finishes the room.
		assertEquals("talklist", next.getStringExtra("slide_toggle"));
		assertTrue(room.isFinishing());
		// The stored room id is reset to the empty string rather than removed; a removed key would
		// read here as null.
		assertEquals("", prefs.getString("talk_id", null));
	}

	@Test
	public void newRoomWithMembers() {
		loggedIn("hong");
		// An empty room id, with only the other member in receive_ids (ending in a comma): no room
		// exists until the first message is sent.
		TalkRoom room = open("", "park,");
		// an empty text sends nothing and does not block the next send
		send(room, "");
		send(room, "처음 인사드립니다");
		// the reply names the new room; the next poll brings its message
		waitFor(() -> bubbles(room).containsKey("처음 인사드립니다"));
		synchronized (state) {
			// The server made a room of exactly hong and park, and its id replaced the empty one
			// in the preferences.
			State.Room r = state.findRoom(Set.of("hong", "park"));
			assertEquals(r.id, prefs.getString("talk_id", ""));
			// Only one message is on the server, so the empty send before it made none.
			assertEquals(List.of("처음 인사드립니다"), state.messagesOf(r.id).stream().map(State.Message::text).toList());
			// park is notified through the push token tok-park, with the new room's id in the push
			// extras.
			assertTrue(state.pushes.stream().anyMatch(p -> p.token().equals("tok-park") && p.extras().get("id").equals(r.id)));
		}
	}

	@Test
	public void backWithNothingStoredExits() {
		loggedIn("hong");
		String id;
		synchronized (state) {
			// A fresh room with no messages, so nothing of it is stored on the phone when it
			// opens.
			id = state.createRoom(new LinkedHashSet<>(List.of("hong", "park"))).id;
		}
		TalkRoom room = open(id, null);
		// Back in a room with nothing stored takes hong out of it on the server, which leaves only
		// park and records a SYSTEM message.
		room.onBackPressed();
		assertEquals(TalkFrame.class.getName(), nextStarted().getComponent().getClassName());
		synchronized (state) {
			assertEquals(Set.of("park"), state.room(id).members);
			assertEquals(State.SYSTEM, last(id).sender());
		}
	}

	@Test
	public void roomMenu() {
		loggedIn("hong");
		TalkRoom room = open("1", null);
		TextView title = (TextView) room.findViewById(R.id.talkroom_tv_title);
		// A room of two is titled with the other member's name, which arrives with the room's
		// data.
		waitFor(() -> title.getText().toString().equals("이영희"));

		room.findViewById(R.id.btn_title_toggle).performClick();
		// The side menu shows the notification switch as ON and lists the members in the order
		// hong, lee.
		waitFor(() -> texts(room).contains("ON") && names((ListView) room.findViewById(R.id.talk_usr_list)).equals(List.of("홍길동", "이영희")));

		// Each click flips hong's entry in the room's alrimOff set on the server, and the switch
		// text with it; two clicks return to ON.
		room.findViewById(R.id.ll_alrim_flag).performClick();
		waitFor(() -> texts(room).contains("OFF"));
		synchronized (state) {
			assertTrue(state.room("1").alrimOff.contains("hong"));
		}
		room.findViewById(R.id.ll_alrim_flag).performClick();
		waitFor(() -> texts(room).contains("ON"));
		synchronized (state) {
			assertFalse(state.room("1").alrimOff.contains("hong"));
		}

		// Invite opens TalkInvitation from the menu.
		room.findViewById(R.id.ll_invite).performClick();
		Intent invite = nextStarted();
		assertEquals(TalkInvitation.class.getName(), invite.getComponent().getClassName());

		// Waits until the three messages are stored locally, so the count of 0 after leaving shows
		// that leaving cleared them.
		waitFor(() -> new TalkDBHelper(app).getCount("1") == 3);
		room.findViewById(R.id.ll_talk_exit).performClick();
		// Leaving asks first; the positive button confirms it.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted();
		assertEquals(TalkFrame.class.getName(), next.getComponent().getClassName());
		synchronized (state) {
			// Only lee remains, and the server records hong's leaving as a SYSTEM message.
			assertEquals(Set.of("lee"), state.room("1").members);
			assertEquals(State.SYSTEM, last("1").sender());
		}
		assertEquals(0, new TalkDBHelper(app).getCount("1"));

		// a room of three is titled group_chat
		String group;
		synchronized (state) {
			group = state.createRoom(new LinkedHashSet<>(List.of("hong", "lee", "park"))).id;
		}
		TalkRoom room2 = open(group, null);
		waitFor(() -> ((TextView) room2.findViewById(R.id.talkroom_tv_title)).getText().toString().equals(room2.getString(R.string.group_chat)));
	}

	/** Rule: each own message counts the members who have not read it; older rows clear as the counts shrink. */
	@Test
	public void unreadCountsFollowTheReaders() {
		loggedIn("hong");
		String id;
		synchronized (state) {
			id = state.createRoom(new LinkedHashSet<>(List.of("hong", "lee", "park"))).id;
		}
		TalkRoom room = open(id, null);
		// Worked trace for three members: A starts at "2" (lee and park unread); lee's poll makes
		// it "1"; B then shows "2" beside A's "1"; park's poll makes A "" and B "1"; lee's second
		// poll makes both "".
		send(room, "A");
		waitFor(() -> "2".equals(bubbles(room).get("A")));
		post("lee", id, "0", "");
		waitFor(() -> "1".equals(bubbles(room).get("A")));
		send(room, "B");
		waitFor(() -> "1".equals(bubbles(room).get("A")) && "2".equals(bubbles(room).get("B")));
		post("park", id, "0", "");
		waitFor(() -> "".equals(bubbles(room).get("A")) && "1".equals(bubbles(room).get("B")));
		post("lee", id, "0", "");
		waitFor(() -> "".equals(bubbles(room).get("A")) && "".equals(bubbles(room).get("B")));
	}

	/** A poll without a network asks to retry, and polling goes on once the network is back. */
	@Test
	public void pollWithoutNetwork() {
		loggedIn("hong");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be given back once the dialog has been checked.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network is how this test makes the phone look offline before the room
		// opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		TalkRoom room = open("", "lee,");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog that asks to retry carries the is_conn text.
		assertEquals(app.getString(R.string.is_conn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The expected text is a message of room "1", so a room opened by members only, with hong
		// and lee, shows the room those two already share once the network is back.
		waitFor(() -> bubbles(room).containsKey("정정 기간이 언제까지인가요?"));
	}

	/** A message with an empty field (a sender without a photo) is still shown. */
	@Test
	public void messageWithEmptyField() throws Exception {
		loggedIn("hong");
		// A fixed reply whose item has an empty PROFILE_IMG, set before the room opens so the
		// room's requests get it.
		replyWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>00</code><item><ID>901</ID><SEND_ID>lee</SEND_ID><NAME>이영희</NAME>"
				+ "<MESSAGE>사진 없음</MESSAGE><DATE>2025-03-25 09:00:00</DATE><TALK_ID>1</TALK_ID><TYPE>chat</TYPE><PROFILE_IMG></PROFILE_IMG></item></neo>");
		TalkRoom room = open("1", null);
		waitFor(() -> bubbles(room).containsKey("사진 없음"));
	}

	private TalkRoom open(String talkId, String receiveIds) {
		// setup() runs the activity up to resumed before open() returns.
		Intent intent = new Intent(app, TalkRoom.class).putExtra("talk_id", talkId);
		// Without receive_ids the extra is left out altogether, not set to null.
		if (receiveIds != null) intent.putExtra("receive_ids", receiveIds);
		ActivityController<TalkRoom> c = Robolectric.buildActivity(TalkRoom.class, intent).setup();
		opened.add(c);
		return c.get();
	}

	private static void send(TalkRoom room, String text) {
		((EditText) room.findViewById(R.id.talk_tv_chat)).setText(text);
		room.findViewById(R.id.talk_btn_send).performClick();
	}

	/** Another member's phone in the room: its talk_chat request (a send, or a poll when message is ""). */
	private void post(String member, String talkId, String maxId, String message) {
		// Map.of rejects nulls, so every argument must be non-null; the copy gives the HashMap
		// that onDoInBackground takes.
		HashMap<String, String> data = new HashMap<>(Map.of("usr_id", member, "talk_id", talkId, "max_id", maxId, "message", message));
		// The request runs synchronously on this thread, and code 00 in the reply means the server
		// accepted it.
		assertTrue(new Commons().onDoInBackground(new String[] { app.getString(R.string.base_url) + "talk_chat" }, data, app).contains("<code>00</code>"));
	}

	private State.Message last(String talkId) {
		// Callers hold the lock on state; a room with no messages makes l.get(-1) throw
		// IndexOutOfBoundsException.
		List<State.Message> l = state.messagesOf(talkId);
		return l.get(l.size() - 1);
	}

	/** message -> bubble count of the message rows the room's list shows. */
	private static Map<String, String> bubbles(TalkRoom room) {
		ListView list = (ListView) room.findViewById(R.id.talkroom_list);
		Map<String, String> out = new HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row from fresh views rather than a
			// recycled one.
			View row = list.getAdapter().getView(i, null, list);
			TextView message = row.findViewById(R.id.talkroom_tv_message);
			// Rows without a message view are skipped; two rows with the same text keep only the
			// later row's count.
			if (message != null) out.put(message.getText().toString(), ((TextView) row.findViewById(R.id.talkroom_tv_count)).getText().toString());
		}
		return out;
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		// Before the menu has its adapter the list reads as empty, so a waitFor on names() keeps
		// waiting instead of throwing.
		if (list.getAdapter() == null) return out;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_useritem_name)).getText().toString());
		}
		return out;
	}

	/** A member's empty comment shows as empty, not as the comment of the member before. */
	@Test
	public void memberWithAnEmptyComment() throws Exception {
		loggedIn("hong");
		TalkRoom room = open("1", null);
		waitFor(() -> ((TextView) room.findViewById(R.id.talkroom_tv_title)).getText().toString().equals("이영희"));
		// opened.remove(0) is this room; pausing it now stops its polls, and pauseRooms will not
		// pause it again.
		opened.remove(0).pause(); // no polls to the stand-in reply
		// lee's COMMENT is empty while hong's before it is not, so a row that kept the earlier
		// comment would show hong's.
		replyWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>00</code>"
				+ "<item><ID>hong</ID><TYPE>USER</TYPE><NAME>홍길동</NAME><FILENAME>no-image</FILENAME><COMMENT>학사지원팀 홍길동입니다</COMMENT><INSTALL_FG>yes</INSTALL_FG><PART_NAME>학사지원팀</PART_NAME></item>"
				+ "<item><ID>lee</ID><TYPE>USER</TYPE><NAME>이영희</NAME><FILENAME>no-image</FILENAME><COMMENT></COMMENT><INSTALL_FG>yes</INSTALL_FG><PART_NAME>컴퓨터공학과</PART_NAME></item></neo>");
		room.findViewById(R.id.btn_title_toggle).performClick();
		waitFor(() -> names((ListView) room.findViewById(R.id.talk_usr_list)).equals(List.of("홍길동", "이영희")));
		ListView list = (ListView) room.findViewById(R.id.talk_usr_list);
		// Row 1 is lee, after hong.
		View lee = list.getAdapter().getView(1, null, list);
		assertEquals("", ((TextView) lee.findViewById(R.id.tv_useritem_comment)).getText().toString());
		assertEquals("컴퓨터공학과", ((TextView) lee.findViewById(R.id.tv_useritem_part_name)).getText().toString());
	}

	/** The member list's reply to a menu already replaced (opened at once) is dropped, and the open one fills in. */
	@Test
	public void replyAfterTheMenuWasReplaced() {
		loggedIn("hong");
		CountDownLatch hold = new CountDownLatch(1);
		// A task that waits on the latch occupies AsyncTask.SERIAL_EXECUTOR, so every task queued
		// there while the room opens and its menu is toggled waits behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		TalkRoom room = open("1", null);
		room.findViewById(R.id.btn_title_toggle).performClick();
		// Runs the main thread's pending work, so the menu is replaced while the requests are
		// still held.
		shadowOf(Looper.getMainLooper()).idle();
		// Releases the executor; the held tasks then run one after another.
		hold.countDown();
		waitFor(() -> names((ListView) room.findViewById(R.id.talk_usr_list)).equals(List.of("홍길동", "이영희")));
		settle();
		// Once every reply is in, the title is still the other member's name.
		assertEquals("이영희", ((TextView) room.findViewById(R.id.talkroom_tv_title)).getText().toString());
	}

	/** A leave or a notification switch that the server refuses changes nothing here. */
	@Test
	public void refusedOptionsChangeNothing() throws Exception {
		loggedIn("hong");
		TalkRoom room = open("1", null);
		// Three messages are stored for the room before the refused leave, so the unchanged count
		// below shows nothing was cleared.
		waitFor(() -> new TalkDBHelper(app).getCount("1") == 3);
		room.findViewById(R.id.btn_title_toggle).performClick();
		waitFor(() -> texts(room).contains("ON"));
		opened.remove(0).pause(); // no polls to the stand-in reply
		// A reply with code 01 rather than 00, which the room must treat as a refusal.
		replyWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>01</code></neo>");
		room.findViewById(R.id.ll_alrim_flag).performClick();
		settle();
		// The switch still reads ON after the refused change.
		assertTrue(texts(room).contains("ON"));
		room.findViewById(R.id.ll_talk_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(3, new TalkDBHelper(app).getCount("1"));
		// The room neither finishes nor starts another screen after the refused leave.
		assertFalse(room.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

}
