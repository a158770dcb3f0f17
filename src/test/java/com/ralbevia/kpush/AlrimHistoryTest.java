/*
 * Covers AlrimHistory in its three modes: a single sender's history, delete mode, and search
 * results. Each test reaches the screen either through AlrimFrame or by starting it with the
 * extras AlrimFrame would send. The test then checks the started intents, the rows shown and the
 * backend's mailbox afterwards. The search helper drives the frame's search tab and returns the
 * opened history, and shown waits for its first rows.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.AlrimFrameTest.dialog;
import static com.ralbevia.kpush.AlrimFrameTest.model;
import static com.ralbevia.kpush.AlrimFrameTest.page;
import static com.ralbevia.kpush.AlrimFrameTest.row;
import static com.ralbevia.kpush.AlrimFrameTest.startedFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.AlrimHistory;
import com.ralbevia.kpush.extend.AlrimDataModel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 9 (a sender's history, its delete mode, delete all from a sender) and 10 (search, paging). */
public class AlrimHistoryTest extends AppTest {
	@Test
	public void senderHistoryDeleteModeAndDeleteAll() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		frame.findViewById(R.id.alrim_btn_hist).performClick();
		ListView senders = AlrimFrameTest.shown(this, frame, "sender");
		// Tapping a sender row starts the history for result with request code 2. The sender's
		// display name and "history" mode travel as extras.
		row(senders, 2).performClick();
		Intent open = startedFor(this, frame, 2);
		assertEquals("최지우", open.getStringExtra("name"));
		assertEquals("history", open.getStringExtra("mbox_type"));
		AlrimHistory history = start(AlrimHistory.class, open);
		ListView list = shown(this, history);
		assertEquals(8, list.getAdapter().getCount());
		// Every row shown belongs to the tapped sender, and the screen's title shows the sender's
		// name.
		for (int i = 0; i < 8; i++) assertEquals("choi", model(list, i).getSenderId());
		assertEquals("최지우", ((TextView) history.findViewById(R.id.alrim_tv_title)).getText().toString());

		// The delete icon starts a new AlrimHistory in "delete" mode for the same sender and
		// finishes the current one.
		history.findViewById(R.id.iv_mv_delete).performClick();
		Intent deleteMode = nextStarted();
		assertEquals("delete", deleteMode.getStringExtra("mbox_type"));
		assertEquals("최지우", deleteMode.getStringExtra("name"));
		assertTrue(history.isFinishing());
		AlrimHistory delete = start(AlrimHistory.class, deleteMode);
		ListView rows = shown(this, delete);
		// In delete mode, the row's star button deletes the row instead, but only after a
		// confirmation dialog.
		row(rows, 0).findViewById(R.id.btn_mbox_important).performClick();
		assertEquals(delete.getString(R.string.alrim_delete_confirm), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 7);
		assertEquals("20", model(rows, 0).getId());
		synchronized (state) {
			// Deleting notice 23 takes the mailbox from 25 to 24, and the next row, 20, moves to
			// the top of the list.
			assertEquals(24, state.box("hong").size());
			assertTrue(state.box("hong").stream().noneMatch(n -> n.id == 23));
		}

		// The frame from the start of the test is still alive. A long press on one of its senders
		// opens a menu, and item 1 deletes everything that sender sent.
		row(senders, 1).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent again = nextStarted();
		assertEquals(AlrimFrame.class.getName(), again.getComponent().getClassName());
		assertEquals("history", again.getStringExtra("slide_toggle"));
		// After the bulk delete, AlrimFrame restarts itself on the history tab and finishes the
		// old instance. The mailbox drops from 24 to 16, so that sender had 8 notices.
		assertTrue(frame.isFinishing());
		synchronized (state) {
			assertEquals(16, state.box("hong").size());
			assertTrue(state.box("hong").stream().noneMatch(n -> n.sender.equals("kang")));
		}
	}

	/** A long press on a sender opens its menu only: the release does not also open the sender's history. */
	@Test
	public void longPressOnASenderOpensOnlyItsMenu() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		frame.findViewById(R.id.alrim_btn_hist).performClick();
		ListView senders = AlrimFrameTest.shown(this, frame, "sender");
		// longPress is expected to deliver both the press and the release. Only the two-item menu
		// may result, and no history is started for result.
		TalkFrameTest.longPress(row(senders, 0));
		assertEquals(2, shadowOf(dialog()).getItems().length);
		assertNull(shadowOf(frame).getNextStartedActivityForResult());
	}

	@Test
	public void searchShowsResultsPageByPage() {
		ListView list = shown(this, search("안내"));
		// The first search page holds 20 rows, and scrolling to the end fetches the remaining 2.
		assertEquals(20, list.getAdapter().getCount());
		for (int i = 1; i < 20; i++) { // a finger's scroll binds the rows in order
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> list.getAdapter().getCount() == 22);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 22; i++) {
			AlrimDataModel m = model(list, i);
			// A row counts as a match if the term appears in either its title or its message. The
			// 22 distinct ids show that no row was fetched twice.
			assertTrue(m.getTitle().contains("안내") || m.getMessage().contains("안내"));
			ids.add(m.getId());
		}
		assertEquals(22, ids.size());
	}

	@Test
	public void searchWithoutResultsSaysSoAndCloses() {
		AlrimHistory search = search("시험범위");
		// A term that matches nothing produces a dialog, not an empty list, and pressing OK closes
		// the screen.
		waitFor(() -> dialog() != null);
		assertEquals(search.getString(R.string.empty_search_message), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(search::isFinishing);
	}

	/** A row with a blank title is shown blank; a last row from another sender does not become the screen's sender. */
	@Test
	public void blankTitleAndOtherSenderInAPage() throws Exception {
		loggedIn("hong");
		// The reply is fixed before the screen starts, so the only page it gets is this two-row
		// body. The first row has an empty title, and the second row comes from a different
		// sender.
		replyWith("<neo><code>00</code>" + item("23", "", "최지우", "choi") + item("9", "세미나 안내", "강민호", "kang") + "</neo>");
		AlrimHistory history = start(AlrimHistory.class,
				new Intent(app, AlrimHistory.class).putExtra("name", "최지우").putExtra("mbox_type", "history"));
		ListView list = shown(this, history);
		assertEquals("", model(list, 0).getTitle());
		assertEquals("강민호", model(list, 1).getName());
		history.findViewById(R.id.iv_mv_delete).performClick();
		// Delete mode takes its name from the intent the screen was opened with, not from the last
		// row loaded.
		assertEquals("최지우", nextStarted().getStringExtra("name"));
	}

	private static String item(String id, String title, String sender, String senderId) {
		// The id fills both ID and SEQ_ID. Every other field except title and sender is fixed, and
		// the message contains the search term.
		return "<item><ID>" + id + "</ID><SEQ_ID>" + id + "</SEQ_ID><TITLE>" + title + "</TITLE><MESSAGE>안내</MESSAGE>"
				+ "<DATE>2025-03-08</DATE><DATETIME>2025-03-08 09:30:00</DATETIME><SENDER_NAME>" + sender + "</SENDER_NAME>"
				+ "<FILE_FLAG>N</FILE_FLAG><QUESTION>N</QUESTION><PHONE>01012345678</PHONE><IMPORTANT>N</IMPORTANT>"
				+ "<SENDER_ID>" + senderId + "</SENDER_ID><COUNT>0</COUNT></item>";
	}

	/** Types the text in AlrimFrame's search tab and opens the AlrimHistory it starts. */
	private AlrimHistory search(String text) {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		frame.findViewById(R.id.alrim_btn_search).performClick();
		waitFor(() -> page(frame, "search") != null);
		EditText et = (EditText) page(frame, "search").findViewById(R.id.et_talklist_search);
		et.setText(text);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Submitting the search starts AlrimHistory for result with request code 4, passing the
		// term as both the search extra and the title.
		Intent open = startedFor(this, frame, 4);
		assertEquals("search", open.getStringExtra("mbox_type"));
		assertEquals(text, open.getStringExtra("search"));
		AlrimHistory history = start(AlrimHistory.class, open);
		assertEquals(text, ((TextView) history.findViewById(R.id.alrim_tv_title)).getText().toString());
		return history;
	}

	/** AlrimHistory's list once its first rows are shown. */
	static ListView shown(AppTest t, AlrimHistory history) {
		ListView list = (ListView) history.findViewById(R.id.alrim_list);
		// The list exists as soon as the activity is set up, so only the bound rows need waiting
		// for.
		t.waitFor(() -> list.getChildCount() > 0);
		return list;
	}
}
