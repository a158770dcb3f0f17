/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which cannot be had:
 * written from this app's calls (AlrimFrame, TalkFrame, TalkRoom), not from the library's source.
 *
 * A FrameLayout holding two children: the behind view (the menu) and, above it, the content view.
 * The behind view fills the layout except a strip of behindOffset on the side away from the mode
 * (LEFT: menu at the left, strip at the right; RIGHT: the other way round) and stays invisible
 * while closed. Open, the content is moved aside so that only that strip of it stays visible; the
 * shadow drawable is drawn shadowWidth wide along the content's inner edge and the behind view is
 * dimmed by fadeDegree * (1 - open fraction) while a finger drags the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private static final String TAG = "SlidingMenu";

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	private View mBehind;
	private View mContent;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private float mOpen; // 0 = closed, 1 = open
	private OnOpenedListener mOpenedListener;
	private final Paint mFadePaint = new Paint();

	// drag state
	private final int mTouchSlop;
	private final int mMargin; // edge width that starts a drag in TOUCHMODE_MARGIN
	private boolean mTracking;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mDownOpen;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/** Puts the behind (menu) view under the content. */
	public void setMenu(View v) {
		if (mBehind != null) {
			removeView(mBehind);
		}
		mBehind = v;
		addView(v, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyBehindLayout();
		applyOpen();
	}

	/** Puts the content (above) view on top of the menu. */
	public void setContent(View v, ViewGroup.LayoutParams params) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = v;
		addView(v, params);
		applyOpen();
	}

	public void setMode(int mode) {
		// Any value other than LEFT acts as RIGHT here, while the library throws
		// IllegalStateException for a mode other than LEFT, RIGHT or LEFT_RIGHT.
		mMode = mode;
		applyBehindLayout();
		applyOpen();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		applyBehindLayout();
		applyOpen();
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return mOpen == 1f;
	}

	/**
	 * Switches at once, with no animation, while the library's toggle slides the menu open or
	 * shut.
	 */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		boolean wasOpen = isMenuShowing();
		mOpen = 1f;
		applyOpen();
		Log.d(TAG, "menu opened");
		if (!wasOpen && mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	private void showContent() {
		mOpen = 0f;
		applyOpen();
	}

	private void applyBehindLayout() {
		if (mBehind == null) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBehind.getLayoutParams();
		lp.leftMargin = mMode == LEFT ? 0 : mBehindOffset;
		lp.rightMargin = mMode == LEFT ? mBehindOffset : 0;
		mBehind.setLayoutParams(lp);
	}

	/** Width the content moves when fully open. */
	private int range() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void applyOpen() {
		if (mContent != null) {
			mContent.setTranslationX((mMode == LEFT ? 1 : -1) * mOpen * range());
		}
		if (mBehind != null) {
			mBehind.setVisibility(mOpen > 0f ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyOpen();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mOpen > 0f && mOpen < 1f && mFadeDegree > 0f) {
			mFadePaint.setColor(Color.argb((int) (mFadeDegree * 255 * (1f - mOpen)), 0, 0, 0));
			canvas.drawRect(mBehind.getLeft(), 0, mBehind.getRight(), getHeight(), mFadePaint);
		}
		if (child == mContent && mOpen > 0f && mShadow != null && mShadowWidth > 0) {
			int edge = mMode == LEFT ? (int) (mContent.getLeft() + mContent.getTranslationX())
					: (int) (mContent.getRight() + mContent.getTranslationX());
			if (mMode == LEFT) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadow.draw(canvas);
		}
		return more;
	}

	/** True when x lies on the visible part of the content. */
	private boolean onContent(float x) {
		if (mMode == LEFT) {
			return x >= mOpen * range();
		}
		return x <= getWidth() - mOpen * range();
	}

	/** Whether a touch going down at x may start a drag. */
	private boolean mayDrag(float x) {
		if (mContent == null || mBehind == null) {
			return false;
		}
		if (isMenuShowing()) {
			return onContent(x);
		}
		if (mTouchMode == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		return mMode == LEFT ? x <= mMargin : x >= getWidth() - mMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOpen = mOpen;
			mDragging = false;
			mTracking = mayDrag(mDownX);
			// While open, a touch on the content's strip belongs to the menu (it closes it).
			return mTracking && isMenuShowing();
		case MotionEvent.ACTION_MOVE:
			return mTracking && startDrag(ev);
		default:
			return false;
		}
	}

	/** Starts a drag on a horizontal move past the slop that opens a closed or closes an open menu. */
	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		float toward = (mMode == LEFT ? dx : -dx) * (mDownOpen > 0f ? -1 : 1);
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && toward > 0) {
			mDragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				float dx = ev.getX() - mDownX;
				float f = mDownOpen + (mMode == LEFT ? dx : -dx) / Math.max(1, range());
				mOpen = Math.max(0f, Math.min(1f, f));
				applyOpen();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag settles to the nearer side; a tap on the content's strip closes the menu.
			boolean open = mDragging && mOpen > 0.5f;
			mOpen = mDownOpen; // so that showMenu tells an opening from a menu that was already open
			if (open) {
				showMenu();
			} else {
				showContent();
			}
			mTracking = false;
			mDragging = false;
			break;
		}
		return true;
	}
}
