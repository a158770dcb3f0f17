package com.ralbevia.kpush;

import static com.ralbevia.kpush.TalkFrameTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.TalkInviteUserList;
import com.ralbevia.kpush.activity.TalkUserList;

import java.util.Arrays;

import org.junit.Test;

/** Job 23: the member list screens, started by their intents. */
public class UserListTest extends AppTest {
	@Test
	public void roomMembers() {
		loggedIn("hong");
		TalkUserList users = start(TalkUserList.class, new Intent(app, TalkUserList.class)
				.putExtra("talk_id", "1").putExtra("frag_type", "chat_userlist"));
		ListView list = (ListView) users.findViewById(R.id.talk_list);
		waitFor(() -> rows(list).size() > 0);
		assertEquals(Arrays.asList("홍길동 학사지원팀 학사지원팀 홍길동입니다", "이영희 컴퓨터공학과"), rows(list));
		assertEquals(app.getString(R.string.talk_receiverlist), ((TextView) users.findViewById(R.id.talk_tv_title)).getText().toString());
		assertEquals(View.GONE, users.findViewById(R.id.ll_talklist_bottom_menu).getVisibility());
	}

	@Test
	public void searchedMembers() {
		loggedIn("hong");
		TalkInviteUserList users = start(TalkInviteUserList.class, new Intent(app, TalkInviteUserList.class)
				.putExtra("search", "공학").putExtra("talk_id", "1"));
		ListView list = (ListView) users.findViewById(R.id.talk_list);
		waitFor(() -> rows(list).size() > 0);
		assertEquals(Arrays.asList("이영희 lee 컴퓨터공학과", "박철수 park 컴퓨터공학과 연구실 301호", "정하늘 jung 전자공학과",
				"강민호 kang 전자공학과"), rows(list));
		assertEquals("공학", ((TextView) users.findViewById(R.id.talk_tv_title)).getText().toString());
		((EditText) users.findViewById(R.id.et_talk_search)).setText("박");
		assertEquals(Arrays.asList("박철수 park 컴퓨터공학과 연구실 301호"), rows(list)); // the screen's own filter
	}
}
