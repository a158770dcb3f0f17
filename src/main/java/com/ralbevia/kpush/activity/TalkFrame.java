/*
 * Hosts a three-page pager of talk fragments for "addr", "campus" and "talklist" under a left
 * SlidingMenu, and opens on the page named by the "slide_toggle" intent extra. Tab buttons and
 * swipes both end in the page-change listener, which restyles the tab bar and switches the menu's
 * touch mode. On the first page that listener may also replace this activity with a fresh one.
 * Returning from a started activity sets update_flag and notifies the adapter, so ViewPagerAdapter
 * drops its pages and builds new TalkFragments through getItem, which clears the flag. Fragments
 * reach the talk-count, badge and alrim-count views through the TalkInterface getters.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.fragment.SlideMenu;
import com.ralbevia.kpush.fragment.TalkFragment;
import com.ralbevia.kpush.neoInterface.TalkInterface;

import java.util.ArrayList;

/**
 * Talk screen with three pager tabs, "addr", "campus" and "talklist", behind a SlidingMenu. Fragments reach its
 * count and badge views through TalkInterface.
 */
@SuppressLint({"ResourceAsColor","InlinedApi","NewApi"})
public class TalkFrame extends BaseFrame implements TalkInterface {

	private static final String TAG = "TALK_FRAME";
	
	// Holder of checkedMap, which is cleared on entry, on the first tab button and before leaving
	// for the alrim or preference screen.
	Commons cm = new Commons();
	Activity activity = this;
	Context mContext = this;
	
	public ViewPager viewPager;
	
	Button btn_addr, btn_campus, btn_talklist;
	LinearLayout ll_addr, ll_campus, ll_talklist;
	TextView tv_talk_count;

	Commons.TransparentProgressDialog dialog = null;
	
	private SlidingMenu sm;
	// Same value as the support PagerAdapter's POSITION_NONE, so returning it from getItemPosition
	// makes the pager remove that page and ask getItem for a replacement.
	private static final int POSITION_NONE = -2;     // 아이템을 다시 그린다.
	private static final int POSITION_UNCHANGED = 0; // 아이템이 변경되지 않는다.
	
	private ArrayList<SherlockFragment> mFragments;
	private SherlockFragment primaryItem;
	
	private ViewPagerAdapter pagerAdapter;
	private int m_position = 0;
	// Set by onActivityResult and cleared by the adapter's getItem; while it is true,
	// getItemPosition reports every page it checks as gone.
	private Boolean update_flag = false;
	
	private String mbox_type ="addr";
	// Tab this instance was opened for, taken from "slide_toggle"; the listener compares it when
	// page 0 is selected.
	private String mode;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance in the static Commons.actList shared across activities.
		Commons.actList.add(activity);
		
		/** preference 초기화 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings.getString("notice_flag", "N");
		settings.getString("usr_id", "N");
		settings.getString("phone", "N");
		
		mode = "addr";
		cm.checkedMap.clear();
		
		tv_actionBar_talk_count.setVisibility(View.GONE);
		
		// 액션바 셋팅 시작 
		((Button)super.findViewById(R.id.btn_title_alrim)).setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_alrim2));
		
		((TextView)super.findViewById(R.id.tv_title_name)).setText(getString(R.string.talk));
		
		/** 액션버튼 알림 버튼 이벤트*/
		((Button)super.findViewById(R.id.btn_title_alrim)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				Intent intent = new Intent(getApplicationContext(), AlrimFrame.class);
				cm.checkedMap.clear();
				startActivityForResult(intent, 0);
				// Finishing here leaves the alrim screen in place of this one. The preference
				// button below keeps this activity on the stack, so onActivityResult runs when
				// that screen returns.
				finish();		     
			}
		});	
		
		/** 액션버튼 환경설정 버튼 이벤트*/
		((Button)super.findViewById(R.id.btn_title_pref)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				Intent intent = new Intent(getApplicationContext(), Preference.class);
				cm.checkedMap.clear();
				startActivityForResult(intent, 0);
			}
		});	
		
		setBehindContentView(R.layout.slide_menu);

		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();

		setContentView(R.layout.talk_frame);

		// initialize and set up SlidingMenu
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				// Each opening swaps in a new SlideMenu, so the menu is rebuilt every time it is
				// shown rather than keeping the one from onCreate.
				getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();
			}
		});

		
		mFragments = new ArrayList<SherlockFragment>();
		mFragments.add(new TalkFragment().newInstance("addr"));
		mFragments.add(new TalkFragment().newInstance("campus"));
		mFragments.add(new TalkFragment().newInstance("talklist"));
		
		// view pager layout 불러오기
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		//View pager 페이지 변경 이벤트
		viewPager.setOnPageChangeListener(onPageChangeListener);
		
		// tab button 초기화
		btn_addr = (Button)findViewById(R.id.talk_btn_addr);
		btn_campus = (Button)findViewById(R.id.talk_btn_campus);
		btn_talklist = (Button)findViewById(R.id.talk_btn_talklist);
	
		ll_addr = (LinearLayout)findViewById(R.id.talk_line_addr);
		ll_campus = (LinearLayout)findViewById(R.id.talk_line_campus);
		
		tv_talk_count = (TextView)findViewById(R.id.tv_talk_count);
		
		
		// tab event 생성
		btn_addr.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
				// Only the first tab clears checkedMap; switching to campus or talklist keeps the
				// current selection.
				cm.checkedMap.clear();
			}
		});
		btn_campus.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		btn_talklist.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
			}
		});
		
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),mFragments);
		viewPager.setAdapter(pagerAdapter);
		
		// A missing extra falls back to "addr", and any value other than "campus" or "talklist"
		// opens the first page.
		String slide_toggle = getIntent().getStringExtra("slide_toggle");
		if(slide_toggle == null) 
			slide_toggle = "addr";
		
		// Worked case: opened with "campus", the first return to page 0 only sets mode to "addr",
		// and every later return restarts the activity.
		mode = slide_toggle;
		Log.d(TAG, "slide toggle : " + slide_toggle);
		
		if (slide_toggle.equals("campus")) {
			viewPager.setCurrentItem(1);
		}
		else if (slide_toggle.equals("talklist")) {
			viewPager.setCurrentItem(2);
		}
		else 
		{
			viewPager.setCurrentItem(0);
		}		
	}	
		
	//-------- 주소록 버튼 
	public void TabSetImage(String tab) 
	{
		// Restyles only the addr and campus buttons. The chosen one gets the light icon, white
		// text and the bottom-line colour, and the other gets the dark icon and tab_icon_color.
		// "talklist" darkens both, any other string changes nothing, and btn_talklist is never
		// restyled.
		if(tab.equals("addr")) {
			btn_addr.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_add_group2, 0, 0);
			btn_campus.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_address2_dark, 0, 0);
			
			btn_addr.setTextColor(getResources().getColor(R.color.white));
			btn_campus.setTextColor(getResources().getColor(R.color.tab_icon_color));
			
			ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			
		} else if (tab.equals("campus")) {
			btn_addr.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_add_group2_dark, 0, 0);
			btn_campus.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_address2, 0, 0);
			
			btn_addr.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_campus.setTextColor(getResources().getColor(R.color.white));

			ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			
			 
		} else if (tab.equals("talklist")) {
			btn_addr.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_add_group2_dark, 0, 0);
			btn_campus.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_address2_dark, 0, 0);
			
			btn_addr.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_campus.setTextColor(getResources().getColor(R.color.tab_icon_color));
			
			ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			
		}
	}
	//-------- Talk list 페이저 버튼
	public void TabPager(Button btn1, Button btn2) 
	{
		// Both buttons get identical full-size params with weight 1.0, so the argument order does
		// not change the result.
		btn1.setLayoutParams(new TableLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		btn2.setLayoutParams(new TableLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}
	
	// OnActivityResult로 부터 값 얻어오기

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String tab_result="";
		
		// Setting the flag before notifyDataSetChanged makes getItemPosition answer POSITION_NONE
		// for the current pages. The pager then throws them away and rebuilds them through
		// getItem.
		update_flag = true;
		pagerAdapter.notifyDataSetChanged();
		
		Log.d(TAG, "start Activity result request code : " + requestCode);
		Log.d(TAG, "start Activity result result code : " + resultCode);

			// Rebuilds the menu fragment on every return, as the opened listener does.
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();

			// Request code 1 selects page 0 and 2 selects page 1. Every startActivityForResult in
			// this class uses 0, so those returns leave the page where it was.
			switch (requestCode) {
			case 1:
				tab_result = "addr";

		break;
			case 2:
				tab_result = "campus";
		break;
			default:
				break;
			}
	
			if (tab_result.equals("addr")) {
				viewPager.setCurrentItem(0);
			} else if (tab_result.equals("campus")) {
				viewPager.setCurrentItem(1);
			}
		  }

	private ViewPager.SimpleOnPageChangeListener onPageChangeListener  = new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			m_position = position;
			
			switch(position){
				case 0: // 주소
					// Full-screen touch lets a swipe anywhere on the first page open the menu. The
					// other pages use margin touch so that swipes reach the pager.
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					TabPager(btn_addr, btn_campus);
					TabSetImage("addr");
					
					// mode changes only here, never in case 1. While it is "addr", every return to
					// the first page starts a new TalkFrame on that tab with no animation, and this
					// instance finishes, so the new one takes its place.
					if (mode.equals("addr")) {
						Intent i_refresh = new Intent(mContext, TalkFrame.class);
						i_refresh.putExtra("slide_toggle", "addr");
						startActivityForResult(i_refresh, 0);
						finish();
						overridePendingTransition(0,0);
					}
					mode = "addr";
					break;
				case 1: // 학내
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					TabPager(btn_campus, btn_addr);
					TabSetImage("campus");
					break;
				case 2: // 톡 목록
					// The talklist page neither calls TabPager nor changes mode, so a later return
					// to page 0 follows whatever mode was last set.
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					TabSetImage("talklist");
					break;
		
			}
		}
	};
	
	//Fragment getItemPosition 추가
	public class ViewPagerAdapter extends FragmentStatePagerAdapter{
		/**
		 * Must match the cases in getItem: a larger value would make getItem return null for the
		 * extra positions.
		 */
		private int PAGES = 3;
		private ArrayList<SherlockFragment> fragments;
		
		public ViewPagerAdapter(FragmentManager fm ,ArrayList<SherlockFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public int getItemPosition(Object object) { 
			
			Log.d(TAG, "update flag ------ >" + String.valueOf(update_flag));
			
			// The flag stays true until getItem next runs, so each page checked before a rebuild
			// is dropped. With the flag false, the superclass answer keeps existing pages in
			// place.
			if(update_flag){ 
				return POSITION_NONE; 
			} 
			     return super.getItemPosition(object); 
		} 
		/**
		 * Always builds a new fragment, so pages keep no state across rebuilds. A position outside
		 * 0..2 returns null.
		 */
		@Override
		public SherlockFragment getItem(int position) {
			TalkFragment fragment = null;
			// Clearing the flag here ends the rebuild: once a replacement page is made, later
			// getItemPosition calls keep pages again.
			update_flag = false;
			
			switch(position){
				case 0:
					fragment  = new TalkFragment().newInstance("addr");
					break;
				case 1:
					fragment  = new TalkFragment().newInstance("campus");
					break;
				case 2:
					fragment  = new TalkFragment().newInstance("talklist");
					break;
			}	
			return fragment;
		}
		@Override
		public int getCount() {
			return PAGES;
		}
	}
	// Empty override: the back key is consumed and this activity stays open.
	@Override
	public void onBackPressed() {
	
	}
	
	@Override
	public TextView getTalkTextView() {
		// Fragments use these getters to update views owned by this activity. tv_talk_count is
		// null until onCreate has looked it up.
		return tv_talk_count;
	}
	
	@Override
	public ImageView getNewBadge() {
		return iv_new_badge;
	}
	
	@Override
	public TextView getAlrimCount()
	{
		return tv_actionBar_alrim_count;
	}
}
