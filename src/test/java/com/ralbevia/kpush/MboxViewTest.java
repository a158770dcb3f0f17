/*
 * Opens notices in MboxView from each list that leads there: the new and important tabs of
 * AlrimFrame, and the history and search modes of AlrimHistory. After each row click, startedFor
 * hands back the intent the list started, and its extras differ by origin. The important notice
 * has an attachment, which is followed through MboxImageView until its image has loaded.
 */
package com.ralbevia.kpush;

import static com.ralbevia.kpush.AlrimFrameTest.row;
import static com.ralbevia.kpush.AlrimFrameTest.shown;
import static com.ralbevia.kpush.AlrimFrameTest.startedFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralbevia.kpush.activity.AlrimFrame;
import com.ralbevia.kpush.activity.AlrimHistory;
import com.ralbevia.kpush.activity.MboxImageView;
import com.ralbevia.kpush.activity.MboxView;

import java.util.List;

import org.junit.Test;

/** Job 7: a notice opens in MboxView from the new, important, history and search lists; its attachment. */
public class MboxViewTest extends AppTest {
	@Test
	public void openNoticesAndTheAttachment() {
		loggedIn("hong");
		AlrimFrame frame = start(AlrimFrame.class);
		row(shown(this, frame, "new"), 0).performClick();
		Intent open = startedFor(this, frame, 1);
		assertEquals(MboxView.class.getName(), open.getComponent().getClassName());
		// From the new tab, mbox_type is "new" and message_id is 25, the newest notice.
		assertEquals("new", open.getStringExtra("mbox_type"));
		assertEquals("25", open.getStringExtra("message_id"));
		MboxView view = start(MboxView.class, open);
		assertTrue(texts(view).containsAll(List.of("박철수", "2025-03-25 09:40:00", "퀴즈 안내", "다음 수업에 퀴즈가 있습니다.")));
		// This notice has no file, so the attachment row stays hidden.
		assertFalse(view.findViewById(R.id.ll_mv_file).isShown());

		frame.findViewById(R.id.alrim_btn_important).performClick();
		ListView stars = shown(this, frame, "important");
		row(stars, 1).performClick();
		open = startedFor(this, frame, 3);
		// From the important tab no mbox_type is set; the important extra "Y" marks the origin
		// instead.
		assertNull(open.getStringExtra("mbox_type"));
		assertEquals("Y", open.getStringExtra("important"));
		view = start(MboxView.class, open);
		assertTrue(texts(view).contains("캠퍼스 지도 안내"));
		view.findViewById(R.id.ll_mv_file).performClick();
		Intent image = nextStarted();
		assertEquals(MboxImageView.class.getName(), image.getComponent().getClassName());
		// The image URL is the server's file path joined with the notice's filename.
		assertEquals("http://127.0.0.1:18586/file/notice_map.jpg", image.getStringExtra("image_url"));
		MboxImageView imageView = start(MboxImageView.class, image);
		// The image loads asynchronously, so the drawable is polled for.
		waitFor(() -> ((ImageView) imageView.findViewById(R.id.iv_miv_image)).getDrawable() != null);

		AlrimHistory history = start(AlrimHistory.class,
				new Intent(app, AlrimHistory.class).putExtra("name", "최지우").putExtra("mbox_type", "history"));
		row(AlrimHistoryTest.shown(this, history), 0).performClick();
		// In history mode the first row opens notice 23.
		assertEquals("23", startedFor(this, history, 2).getStringExtra("message_id"));

		AlrimHistory search = start(AlrimHistory.class,
				new Intent(app, AlrimHistory.class).putExtra("search", "도서관").putExtra("mbox_type", "search"));
		row(AlrimHistoryTest.shown(this, search), 0).performClick();
		open = startedFor(this, search, 4);
		assertEquals("14", open.getStringExtra("message_id"));
		// Search results pass the message text in the intent as well as the id.
		assertEquals("중앙도서관 열람실은 24시간 운영됩니다.", open.getStringExtra("message"));
	}
}
