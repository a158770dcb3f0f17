/*
 * Starts the two member list screens straight from their intents and compares the rows they show,
 * read through TalkFrameTest.rows, with the server's data or with a fixed reply set by replyWith.
 * TalkUserList with frag_type chat_userlist lists a room's members. TalkInviteUserList with a
 * search extra lists the users found, titles itself with the search and narrows its rows as text
 * is typed into its search box. Each test waits for rows to appear before comparing, since the
 * reply comes in asynchronously.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.TalkFrameTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.TalkInviteUserList;
import com.ralbevia.kpush.activity.TalkUserList;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: the member list screens, started by their intents. */
public class UserListTest extends AppTest {
	@Test
	public void roomMembers() {
		loggedIn("hong");
		TalkUserList users = start(TalkUserList.class, new Intent(app, TalkUserList.class)
				.putExtra("talk_id", "1").putExtra("frag_type", "chat_userlist"));
		ListView list = (ListView) users.findViewById(R.id.talk_list);
		waitFor(() -> rows(list).size() > 0);
		// Member rows carry name, part and comment but no user id, unlike the search rows below.
		assertEquals(Arrays.asList("홍길동 학사지원팀 학사지원팀 홍길동입니다", "이영희 컴퓨터공학과"), rows(list));
		assertEquals(app.getString(R.string.talk_receiverlist), ((TextView) users.findViewById(R.id.talk_tv_title)).getText().toString());
		// The bottom menu is hidden on the chat_userlist screen.
		assertEquals(View.GONE, users.findViewById(R.id.ll_talklist_bottom_menu).getVisibility());
	}

	@Test
	public void searchedMembers() {
		loggedIn("hong");
		TalkInviteUserList users = start(TalkInviteUserList.class, new Intent(app, TalkInviteUserList.class)
				.putExtra("search", "공학").putExtra("talk_id", "1"));
		ListView list = (ListView) users.findViewById(R.id.talk_list);
		waitFor(() -> rows(list).size() > 0);
		// All four users found have "공학" within their part name, and each row shows the user id
		// after the name.
		assertEquals(Arrays.asList("이영희 lee 컴퓨터공학과", "박철수 park 컴퓨터공학과 연구실 301호", "정하늘 jung 전자공학과",
				"강민호 kang 전자공학과"), rows(list));
		assertEquals("공학", ((TextView) users.findViewById(R.id.talk_tv_title)).getText().toString());
		((EditText) users.findViewById(R.id.et_talk_search)).setText("박");
		// Checked with no wait: typing narrows the rows at once.
		assertEquals(Arrays.asList("박철수 park 컴퓨터공학과 연구실 301호"), rows(list)); // the screen's own filter
	}

	/** Each row shows its own fields: one without PART_NAME and with an empty COMMENT takes nothing from the next. */
	@Test
	public void rowsWithMissingOrEmptyFields() throws Exception {
		loggedIn("hong");
		// lee's item has no PART_NAME and an empty COMMENT, and park's item follows with both, so
		// a row that took fields from another item would show it.
		replyWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>00</code>"
				+ "<item><ID>lee</ID><TYPE>USER</TYPE><NAME>이영희</NAME><FILENAME>no-image</FILENAME><COMMENT></COMMENT><INSTALL_FG>yes</INSTALL_FG></item>"
				+ "<item><ID>park</ID><TYPE>USER</TYPE><NAME>박철수</NAME><FILENAME>no-image</FILENAME><COMMENT>연구실</COMMENT><INSTALL_FG>yes</INSTALL_FG>"
				+ "<PART_NAME>컴퓨터공학과</PART_NAME></item></neo>");
		TalkInviteUserList searched = start(TalkInviteUserList.class, new Intent(app, TalkInviteUserList.class).putExtra("search", "이").putExtra("talk_id", "1"));
		ListView list = (ListView) searched.findViewById(R.id.talk_list);
		waitFor(() -> rows(list).size() > 0);
		// lee's row ends at the id; park's shows his own part and comment.
		assertEquals(Arrays.asList("이영희 lee", "박철수 park 컴퓨터공학과 연구실"), rows(list));
		TalkUserList members = start(TalkUserList.class, new Intent(app, TalkUserList.class).putExtra("talk_id", "1").putExtra("frag_type", "chat_userlist"));
		ListView list2 = (ListView) members.findViewById(R.id.talk_list);
		waitFor(() -> rows(list2).size() > 0);
		// The member screen shows the same rows without ids.
		assertEquals(Arrays.asList("이영희", "박철수 컴퓨터공학과 연구실"), rows(list2));
	}

	/** An empty reply shows its message, and the spinner of the request goes away. */
	@Test
	public void emptyReplyClosesSpinner() throws Exception {
		loggedIn("hong");
		// An empty reply body, set before either screen starts.
		replyWith("");
		start(TalkInviteUserList.class, new Intent(app, TalkInviteUserList.class).putExtra("search", "이").putExtra("talk_id", "1"));
		start(TalkUserList.class, new Intent(app, TalkUserList.class).putExtra("talk_id", "1").putExtra("frag_type", "chat_userlist"));
		settle();
		assertEquals(app.getString(R.string.empty_output), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No progress dialog of the two requests is left showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof Commons.TransparentProgressDialog && d.isShowing());
	}
}
