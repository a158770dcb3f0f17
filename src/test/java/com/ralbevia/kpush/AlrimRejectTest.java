/*
 * Checks AlrimReject's list of blocked senders and its unblock button against the backend's reject
 * records. blocked logs in, opens the screen and waits for exactly the expected number of bound
 * rows; the tests then tap a row's clear button and compare the list with the backend state.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.AlrimFrameTest.model;
import static com.ralbevia.kpush.AlrimFrameTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralbevia.kpush.activity.AlrimReject;

import java.util.List;

import kpush.server.State;

import org.junit.Test;

/** Job 12: hong's blocked senders, and unblocking one. */
public class AlrimRejectTest extends AppTest {
	@Test
	public void listAndUnblock() {
		synchronized (state) {
			// A second block is added for the same member, so the screen shows two rows, each with
			// the sender's name and the date it was blocked.
			state.rejects.add(new State.Reject("hong", "kang", "2025-03-12"));
		}
		ListView list = blocked(2);
		assertTrue(texts((AlrimReject) list.getContext()).containsAll(List.of("정하늘", "2025-03-10", "강민호", "2025-03-12")));
		row(list, 0).findViewById(R.id.btn_rej_clear).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Unblocking row 0 leaves only kang's row, both in the list and among this member's
		// records on the backend.
		assertEquals("kang", model(list, 0).getId());
		synchronized (state) {
			assertEquals(List.of("kang"), state.rejects.stream().filter(r -> r.member().equals("hong")).map(State.Reject::sender).toList());
		}
	}

	/** reject_clear answered 01 (already unblocked elsewhere): the row stays. */
	@Test
	public void unblockRefusedKeepsTheRow() {
		ListView list = blocked(1);
		synchronized (state) {
			// Clearing every record on the backend after the list loads makes the clear request
			// fail, and the row must stay in the list.
			state.rejects.clear();
		}
		row(list, 0).findViewById(R.id.btn_rej_clear).performClick();
		settle();
		assertEquals(1, list.getAdapter().getCount());
	}

	private ListView blocked(int rows) {
		loggedIn("hong");
		AlrimReject reject = start(AlrimReject.class);
		ListView list = (ListView) reject.findViewById(R.id.alrim_list);
		// The test waits for an exact child count, so a list that binds more rows than expected
		// keeps waiting until the 15-second timeout.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}
}
