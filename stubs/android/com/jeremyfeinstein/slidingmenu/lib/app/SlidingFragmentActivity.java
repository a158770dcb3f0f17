/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app), which
 * cannot be had: written from this app's calls (BaseFrame, AlrimFrame, TalkFrame, TalkRoom), not from
 * the library's source.
 *
 * The activity's content view is a SlidingMenu that holds the view given to setContentView (above)
 * and the one given to setBehindContentView (the menu). The SlidingMenu goes into the window through
 * ABS's own setContentView as soon as either is set, so R.id.menu_frame is found by findViewById and
 * by fragment transactions, and ABS's action bar (getSupportActionBar) stays above it, untouched.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View v) {
		getSlidingMenu().setMenu(v);
		attach();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(v, params);
		attach();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/**
	 * Nothing checks that both views were set; the library throws IllegalStateException after
	 * onCreate when setBehindContentView was not called there along with setContentView.
	 */
	private void attach() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
