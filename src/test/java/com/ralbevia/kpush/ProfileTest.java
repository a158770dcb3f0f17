/*
 * Exercises the Profile screen for another member and for oneself, with native graphics so bitmaps
 * really encode and decode. Another member's profile offers call, SMS, mail, save-contact and chat
 * actions built from the server's data. One's own profile edits the comment and disclosure flag,
 * which are saved when the screen is closed, and changes the photo through a dialog offering
 * camera, album and delete. Camera and album results are fed back with receiveResult, and the
 * server's member record and photo directory are checked under the state lock.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevia.kpush.activity.MboxImageView;
import com.ralbevia.kpush.activity.Profile;
import com.ralbevia.kpush.activity.TalkRoom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: profiles, another member's and one's own (comment, disclosure flag, photo). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
	@Test
	public void anotherMembersProfile() {
		loggedIn("hong");
		// Profile data arrives asynchronously, so the name is awaited before any other view is
		// checked.
		Profile p = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", "lee"));
		waitFor(() -> text(p, R.id.tv_prof_name).equals("이영희"));
		assertEquals("컴퓨터공학과", text(p, R.id.tv_prof_partname));
		// The comment editor appears only on one's own profile.
		assertFalse(p.findViewById(R.id.et_prof_comment).isShown());
		assertFalse(p.findViewById(R.id.ll_prof_call).isShown()); // no office phone (TEL -)

		p.findViewById(R.id.ll_prof_phone).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call and SMS intents use lee's mobile number from the server data.
		assertEquals("tel:01033334444", call.getDataString());
		p.findViewById(R.id.ll_prof_sms).performClick();
		assertEquals("smsto:01033334444", nextStarted().getDataString());
		p.findViewById(R.id.ll_prof_mail).performClick();
		assertEquals("mailto:lee@campus.example", nextStarted().getDataString());
		p.findViewById(R.id.ll_prof_save).performClick();
		Intent save = nextStarted();
		// Saving a contact fills the name and phone extras of the insert intent.
		assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
		assertEquals("이영희", save.getStringExtra("name"));
		assertEquals("01033334444", save.getStringExtra("phone"));
		p.findViewById(R.id.ll_prof_chat).performClick();
		Intent room = nextStarted();
		assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
		// An empty talk_id opens TalkRoom without an existing room, with lee as the receiver.
		assertEquals("", room.getStringExtra("talk_id"));
		assertEquals("lee", room.getStringExtra("receive_ids"));
	}

	@Test
	public void ownCommentAndFlagSavedOnClose() {
		loggedIn("hong");
		Profile p = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", "hong"));
		EditText comment = (EditText) p.findViewById(R.id.et_prof_comment);
		waitFor(() -> comment.getText().toString().equals("학사지원팀 홍길동입니다"));
		CheckBox flag = (CheckBox) p.findViewById(R.id.cb_prof_selector);
		// hong's disclosure flag starts checked; one click turns it to "N" on the server.
		assertTrue(flag.isChecked());

		comment.setText("3월 휴가 중");
		flag.performClick();
		// Closing the screen saves both values, and the server is checked only once the screen has
		// finished.
		p.findViewById(R.id.iv_prof_close).performClick();
		waitFor(p::isFinishing);
		synchronized (state) {
			assertEquals("3월 휴가 중", state.member("hong").comment);
			assertEquals("N", state.member("hong").infoFlag);
		}
	}

	@Test
	public void ownPhotoUploadViewDelete() throws Exception {
		loggedIn("hong");
		Profile p = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", "hong"));
		ImageView photo = (ImageView) p.findViewById(R.id.iv_prof_image);
		waitFor(() -> text(p, R.id.tv_prof_name).equals("홍길동"));
		// The photo view gets a click listener only when the member has a photo.
		assertFalse(photo.hasOnClickListeners()); // no photo yet

		// camera -> the taken picture is uploaded
		p.findViewById(R.id.rl_prof_image_modify).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_prof_camera).performClick();
		Intent camera = nextStarted();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera result carries a 400 by 300 bitmap in its data extra; the server stores it as
		// hong.jpg.
		Bitmap taken = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.BLUE);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		synchronized (state) {
			assertTrue(state.member("hong").photo);
			assertTrue(Files.size(state.photoDir.resolve("hong.jpg")) > 0);
		}

		// the profile reloads with the photo; tapping it shows it full size
		waitFor(photo::hasOnClickListeners);
		photo.performClick();
		Intent full = nextStarted();
		assertEquals(MboxImageView.class.getName(), full.getComponent().getClassName());
		// The full-size URL joins the profile_url string with the member id and ".jpg".
		assertEquals(app.getString(R.string.profile_url) + "hong.jpg", full.getStringExtra("image_url"));
		MboxImageView viewer = start(MboxImageView.class, full);
		ImageView big = (ImageView) viewer.findViewById(R.id.iv_miv_image);
		waitFor(() -> big.getDrawable() != null);
		// The taken bitmap was 400 px wide, so a width of 200 shows the viewer displays the
		// server's copy, not the bitmap handed to the screen.
		assertEquals(200, big.getDrawable().getIntrinsicWidth()); // the uploaded picture, 200 px wide

		// delete -> the server drops the photo and the profile starts again
		p.findViewById(R.id.rl_prof_image_modify).performClick();
		// Deleting removes the flag and the file on the server and restarts Profile for the same
		// usr_id.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_prof_delete).performClick();
		Intent again = nextStarted();
		assertEquals(Profile.class.getName(), again.getComponent().getClassName());
		assertEquals("hong", again.getStringExtra("usr_id"));
		synchronized (state) {
			assertFalse(state.member("hong").photo);
			assertFalse(Files.exists(state.photoDir.resolve("hong.jpg")));
		}
	}

	/** A student-only member gets no call button, also on a profile that shows the office phone (flag N). */
	@Test
	public void studentOnlyHasNoCallButton() {
		loggedIn("lee");
		// is_only_student is set directly, so the call-button rule is tested without a student
		// login.
		prefs.edit().putBoolean("is_only_student", true).commit();
		Profile p = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", "park"));
		waitFor(() -> text(p, R.id.tv_prof_name).equals("박철수"));
		assertTrue(p.findViewById(R.id.ll_prof_mail).isShown());
		// park's profile shows the office phone, yet the call button stays hidden for a viewer who
		// is only a student.
		assertFalse(p.findViewById(R.id.ll_prof_call).isShown());
	}

	/** A camera result without its picture says so; a gallery item with no local file is read through its URI. */
	@Test
	public void photoWithoutBitmapOrFilePath() throws Exception {
		loggedIn("hong");
		Profile p = start(Profile.class, new Intent(app, Profile.class).putExtra("usr_id", "hong"));
		waitFor(() -> text(p, R.id.tv_prof_name).equals("홍길동"));
		p.findViewById(R.id.rl_prof_image_modify).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_prof_camera).performClick();
		// A camera result with no data extra shows the load_image_failed alert and uploads
		// nothing.
		shadowOf(p).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
		assertEquals(app.getString(R.string.load_image_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		p.findViewById(R.id.rl_prof_image_modify).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_prof_album).performClick();
		Uri cloud = Uri.parse("content://com.example.cloudphotos/picture/7");
		// The cursor gives column index 0 and a null string for every column, so the file path
		// lookup finds nothing and the picture has to be read from the URI's stream.
		shadowOf(p.getContentResolver()).setCursor(cloud, new BaseCursor() { // a row whose DATA is null
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return null; }
			public void close() {}
		});
		Bitmap picked = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The picture is registered as PNG bytes under the URI, and those bytes are what the
		// stream read returns.
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(p.getContentResolver()).registerInputStream(cloud, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(p).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(cloud));
		synchronized (state) {
			assertTrue(state.member("hong").photo);
		}
	}

	/**
	 * Reads the current text of the TextView with the given id as a String.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
