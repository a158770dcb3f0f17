package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.ralbevia.kpush.activity.AgreeAccount;
import com.ralbevia.kpush.activity.Splash;

import org.junit.Test;

/** Job 5: confirm stays off until the agreement is ticked and a choice made; the choice becomes the member's info flag. */
public class AgreeAccountTest extends AppTest {
	@Test
	public void agreeSetsInfoFlag() {
		agree("park", R.id.rb_open, "Y"); // park was N
		agree("lee", R.id.rb_not_open, "N"); // lee was Y
	}

	private void agree(String id, int choice, String flag) {
		AgreeAccount screen = start(AgreeAccount.class, new Intent(app, AgreeAccount.class).putExtra("usr_id", id)
				.putExtra("usr_name", state.member(id).name).putExtra("auto_login", true));
		Button confirm = (Button) screen.findViewById(R.id.btn_agree_confirm);
		assertFalse(confirm.isEnabled());
		screen.findViewById(R.id.ll_agree_selector).performClick();
		assertFalse(confirm.isEnabled());
		screen.findViewById(choice).performClick();
		assertTrue(confirm.isEnabled());
		confirm.performClick();

		assertEquals(Splash.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(id, prefs.getString("usr_id", ""));
		assertTrue(prefs.getBoolean("auto_login", false));
		synchronized (state) {
			assertEquals(flag, state.member(id).infoFlag);
		}
	}
}
