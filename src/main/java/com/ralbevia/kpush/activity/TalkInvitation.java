/*
 * Shows an invitation picker as a two-page pager of TalkInviteFragments for "addr" and "campus",
 * opened on the page named by the "slide_toggle" extra. Changing tab, by button or by swipe, does
 * not just move the pager: it finishes this activity, clears cm.checkedMap and starts a fresh
 * TalkInvitation for the chosen tab with no transition. The mode field records the tab this
 * instance was opened for, and the page-change listener restarts only when the selected page
 * differs from it. The back key is ignored, and the close icon finishes the activity.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.fragment.TalkInviteFragment;

import java.util.ArrayList;

@SuppressLint({"ResourceAsColor","InlinedApi","NewApi"})
public class TalkInvitation  extends SherlockFragmentActivity {

	private static final String TAG = "TalkInvitation";
	
	Commons cm = new Commons();
	Activity activity = this;
	Context mContext = this;
	
	private ViewPager viewPager;
	
	Button btn_addr, btn_campus;
	LinearLayout ll_addr, ll_campus;
	
	private SherlockFragment primaryItem;
	
	private static final int POSITION_NONE = -2;     // 아이템을 다시 그린다.
	private static final int POSITION_UNCHANGED = 0; // 아이템이 변경되지 않는다.
	
	private ArrayList<SherlockFragment> mFragments;
	private ViewPagerAdapter pagerAdapter;
	private int m_position = 0;
	private Boolean update_flag = false;
	
	
	private String mbox_type ="addr";
	// Starts as "addr" but is overwritten from the extra before the first setCurrentItem; the
	// listener compares each selected page against it.
	private String mode = "addr";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance in the static Commons.actList shared across activities.
		Commons.actList.add(activity);
		
		// Theme and the no-title feature are set before setContentView, which requestWindowFeature
		// requires.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar		
		
		/** preference 초기화 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings.getString("notice_flag", "N");
		settings.getString("usr_id", "N");
		settings.getString("phone", "N");
		
		// 레이아웃 보여주기
		setContentView(R.layout.talk_invite);
		
		ImageView iv_close = (ImageView) findViewById(R.id.talk_invite_iv_close);
		iv_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cm.checkedMap.clear();
				finish();
				
				// The sliding-away exit animation is applied only on API 16 and above; older
				// versions keep the default transition.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					overridePendingTransition(0, R.anim.mini_apps_edit_panel_hide_anim);
					
				}
				
			}
		});
		
		mFragments = new ArrayList<SherlockFragment>();
		mFragments.add(new TalkInviteFragment().newInstance("addr"));
		mFragments.add(new TalkInviteFragment().newInstance("campus"));
		
		// view pager layout 불러오기
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		//View pager 페이지 변경 이벤트
		viewPager.setOnPageChangeListener(onPageChangeListener);
		
		// tab button 초기화
		btn_addr = (Button)findViewById(R.id.talk_btn_addr);
		btn_campus = (Button)findViewById(R.id.talk_btn_campus);
	
		ll_addr = (LinearLayout)findViewById(R.id.talk_line_addr);
		ll_campus = (LinearLayout)findViewById(R.id.talk_line_campus);

		// tab event 생성
		btn_addr.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The button restarts the screen even when the addr page is already shown. This
				// instance finishes, the selection map is cleared, and a new TalkInvitation opens
				// on addr without animation.
				Intent i_refresh = new Intent(mContext, TalkInvitation.class);
				i_refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i_refresh.putExtra("slide_toggle", "addr");
				finish();
				cm.checkedMap.clear();
				startActivityForResult(i_refresh, 0);
				overridePendingTransition(0,0);
				
			}
		});
		btn_campus.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same restart as the addr button, with the "campus" extra and request code 1.
				Intent i_refresh = new Intent(mContext, TalkInvitation.class);
				i_refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i_refresh.putExtra("slide_toggle", "campus");
				finish();
				cm.checkedMap.clear();
				startActivityForResult(i_refresh, 1);
				overridePendingTransition(0,0);
			}
		});
		
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),mFragments);
		viewPager.setAdapter(pagerAdapter);
		
		String slide_toggle = getIntent().getStringExtra("slide_toggle");
		if(slide_toggle == null) 
			slide_toggle = "addr";
		
		// mode is set before setCurrentItem so the listener sees the selected page as the current
		// mode. For example, opened with "campus", setCurrentItem(1) reaches case 1 with mode
		// already "campus" and does not restart. Had mode stayed "addr", each new instance would
		// restart itself again.
		mode = slide_toggle;
		Log.d(TAG, "slide toggle : " + slide_toggle);
		
		// Any value other than "campus", including the default "addr", opens page 0.
		if (slide_toggle.equals("campus")) {
			viewPager.setCurrentItem(1);
		}
		else 
		{
			viewPager.setCurrentItem(0);
		}
		
	}
		
	//-------- 주소록 버튼 
	public void TabSetImage(String tab) 
	{
		// Gives the chosen button the light icon, white text and the bottom-line colour, and the
		// other the dark icon and tab_icon_color. Any other tab string leaves both buttons
		// unchanged.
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
		
		// Setting the flag before notifyDataSetChanged makes getItemPosition report the current
		// pages as gone, so the pager rebuilds them through getItem.
		update_flag = true;
		pagerAdapter.notifyDataSetChanged();
		
		Log.d(TAG, "start Activity result request code : " + requestCode);
		Log.d(TAG, "start Activity result result code : " + resultCode);

			// Only codes 2 and 3 move the pager. The restarts in this class use 0 and 1, which
			// fall to default.
			switch (requestCode) {
			case 2:
				viewPager.setCurrentItem(1);
		        break;

			case 3:
				viewPager.setCurrentItem(2);
				break;

			default:
				break;
			}
		  }

	private ViewPager.SimpleOnPageChangeListener onPageChangeListener  = new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			m_position = position;
			
			switch(position){
				case 0: // 주소
					
					TabPager(btn_addr, btn_campus);
					TabSetImage("addr");
					
					// Example: an instance opened on "campus" that is swiped to page 0 restarts on
					// addr. In an instance opened on addr, selecting page 0 only restyles the
					// tabs.
					if (!mode.equals("addr")) {
						Intent i_refresh = new Intent(mContext, TalkInvitation.class);
						i_refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i_refresh.putExtra("slide_toggle", "addr");
						finish();
						cm.checkedMap.clear();
						startActivityForResult(i_refresh, 0);
						overridePendingTransition(0,0);
						
					}
					mode = "addr";
					break;
				case 1: // 학내
				
					TabPager(btn_campus, btn_addr);
					TabSetImage("campus");
					
					// Mirror of case 0: opened with no extra, mode is "addr", so swiping to page 1
					// finishes this instance and opens a new one with "campus".
					if (!mode.equals("campus")) {
						Intent i_refresh = new Intent(mContext, TalkInvitation.class);
						i_refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i_refresh.putExtra("slide_toggle", "campus");
						finish();
						cm.checkedMap.clear();
						startActivityForResult(i_refresh, 1);
						overridePendingTransition(0,0);
					}
					mode = "campus";
					
					break;
				}
		}
	};
	
	//Fragment getItemPosition 추가
	public class ViewPagerAdapter extends FragmentStatePagerAdapter{
		/**
		 * Must match the cases in getItem, which builds pages only for positions 0 and 1.
		 */
		private int PAGES = 2;
		private ArrayList<SherlockFragment> fragments;
		
		public ViewPagerAdapter(FragmentManager fm ,ArrayList<SherlockFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public int getItemPosition(Object object) { 
			
			Log.d(TAG, "update flag ------ >" + String.valueOf(update_flag));
			
			// The flag stays true until getItem next runs, so every page checked before a rebuild
			// is dropped; otherwise the superclass keeps existing pages.
			if(update_flag){ 
				return POSITION_NONE; 
			} 
			     return super.getItemPosition(object); 
		} 
		@Override
		public SherlockFragment getItem(int position) {
			TalkInviteFragment fragment = null;
			// Clearing the flag once a replacement page is built stops later getItemPosition calls
			// from dropping pages.
			update_flag = false;
			
			switch(position){
				case 0:
					fragment  = new TalkInviteFragment().newInstance("addr");
					break;
				case 1:
					fragment  = new TalkInviteFragment().newInstance("campus");
					break;
			}	
			return fragment;
		}
		@Override
		public int getCount() {
			return PAGES;
		}
	}
	// Empty override: the back key is consumed, so the close icon's handler is where this screen
	// finishes.
	@Override
	public void onBackPressed() {
	
	}
}
