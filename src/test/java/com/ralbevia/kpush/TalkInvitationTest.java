/*
 * Exercises TalkInvitation, which adds members to room 1 (hong and lee), as user hong, reusing
 * TalkFrameTest's list helpers with this screen as the host. open stores invite_talk_id before the
 * screen starts and waits for the first folder rows. The tests tick members by folder, by select
 * all or by a single checkbox, then press chat. They then check the TalkRoom that starts and the
 * rooms held in state. Other tests cover nothing ticked, an error reply, search then back, and a
 * tap while offline.
 */
package com.ralbevia.kpush;

import android.content.Context;
import static com.ralbevia.kpush.TalkFrameTest.back;
import static com.ralbevia.kpush.TalkFrameTest.list;
import static com.ralbevia.kpush.TalkFrameTest.page;
import static com.ralbevia.kpush.TalkFrameTest.row;
import static com.ralbevia.kpush.TalkFrameTest.rows;
import static com.ralbevia.kpush.TalkFrameTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.TalkInvitation;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.extend.TalkInviteListAdapter;
import com.ralbevia.kpush.fragment.TalkInviteFragment;

import java.util.ArrayList;
import java.util.Arrays;

import kpush.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: inviting members into room 1 (hong + lee). */
public class TalkInvitationTest extends AppTest {
	private TalkInvitation open() {
		loggedIn("hong");
		// Committed before start, so the screen reads room 1 when it starts.
		prefs.edit().putString("invite_talk_id", "1").commit();
		// Reset because the static field would otherwise keep an earlier test's value.
		TalkInviteFragment.backtwice = false;
		TalkInvitation inv = start(TalkInvitation.class);
		waitFor(() -> rows(list(inv, 0)).size() > 0);
		return inv;
	}

	@Test
	public void inviteTickedMembers() {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		View page = page(inv, 0).getView();
		TextView count = (TextView) page.findViewById(R.id.talklist_chat_count);
		page.findViewById(R.id.btn_talklist_check_all).performClick();
		assertEquals("(2)", count.getText().toString());
		// A second select all clears every tick, so the count falls to "(0)".
		page.findViewById(R.id.btn_talklist_check_all).performClick();
		assertEquals("(0)", count.getText().toString());
		// A single checkbox click counts one row.
		row(list, "박철수").findViewById(R.id.cb_selector).performClick(); // one row ticked by its box
		assertEquals("(1)", count.getText().toString());

		page.findViewById(R.id.btn_talklist_chat).performClick();
		Intent room = nextStarted();
		assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
		synchronized (state) {
			// a 1:1 room grows into a new group room
			State.Room group = state.room(room.getStringExtra("talk_id"));
			// Inviting park into the 1:1 room yields a new room. Its members are compared as a
			// list, so their order must be hong, lee, park.
			assertEquals(Arrays.asList("hong", "lee", "park"), new ArrayList<>(group.members));
		}
		assertTrue(inv.isFinishing());
	}

	@Test
	public void nothingTicked() {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		row(list, "박철수").findViewById(R.id.cb_selector).performClick(); // ticked, then unticked
		// Ticked, then unticked, leaves nothing selected. Chat then shows the unchecked alert, and
		// no new room is created: only one room remains.
		row(list, "박철수").findViewById(R.id.cb_selector).performClick();
		page(inv, 0).getView().findViewById(R.id.btn_talklist_chat).performClick();
		assertEquals(app.getString(R.string.talk_receive_unchecked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		synchronized (state) {
			assertEquals(1, state.rooms.size());
		}
	}

	/** The list still binds while an invite sent with the adapter's own button awaits its reply. */
	@Test
	public void listRedrawnWhileTheInviteIsPending() {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		row(list, "박철수").findViewById(R.id.cb_selector).performClick();
		TalkInviteListAdapter adapter = (TalkInviteListAdapter) list.getAdapter();
		// Calls the adapter's own chat listener directly. The list is then redrawn before any
		// reply, and must still bind all three rows: the header and two members.
		adapter.chatClickListener.onClick(page(inv, 0).getView().findViewById(R.id.btn_talklist_chat));
		adapter.notifyDataSetChanged(); // redrawn before the reply
		assertEquals(3, rows(list).size());
		Intent room = nextStarted();
		assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
		synchronized (state) {
			assertEquals(Arrays.asList("hong", "lee", "park"), new ArrayList<>(state.room(room.getStringExtra("talk_id")).members));
		}
	}

	/** A folder answered with another code than 00 leaves no stale rows behind. */
	@Test
	public void folderAnsweredWithAnErrorCode() throws Exception {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		// The next reply carries code 01. The folder must then show no rows rather than the root's
		// old ones.
		replyWith("<neo><code>01</code></neo>");
		row(list, "공과대학").performClick();
		settle();
		assertEquals(Arrays.asList(), rows(list));
	}

	@Test
	public void backOnSearchResultsStartsInvitationAgain() {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		EditText search = (EditText) page(inv, 0).getView().findViewById(R.id.et_talklist_search);
		search.setText("박철");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search must narrow the list to the single 박철수 row before back is pressed.
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("박철수"));
		back(search);
		assertEquals(TalkInvitation.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A chat tap while offline sends nothing, and the folder list still works once back online. */
	@Test
	public void chatWhileOfflineLeavesTheList() {
		TalkInvitation inv = open();
		ListView list = list(inv, 0);
		tap(this, list, "공과대학");
		tap(this, list, "컴퓨터공학과");
		row(list, "박철수").findViewById(R.id.cb_selector).performClick();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline for the chat tap. The network is
		// restored right after, so the back key can load the parent folder.
		shadowOf(cm).setActiveNetworkInfo(null);
		View page = page(inv, 0).getView();
		page.findViewById(R.id.btn_talklist_chat).performClick();
		shadowOf(cm).setActiveNetworkInfo(online);
		page.requestFocus();
		back(page);
		waitFor(() -> rows(list).equals(Arrays.asList("공과대학", "컴퓨터공학과", "전자공학과")));
		// The offline tap started no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

}
