/*
 * Shows a four-page ViewPager of AlrimFragment message boxes ("new", "sender", "important",
 * "search") under a title bar, with a SlidingMenu on the left. Tab buttons, request codes returned
 * to onActivityResult, and the launch intent's "slide_toggle" extra all pick a page through
 * viewPager.setCurrentItem. That change reaches onPageChangeListener, which sets the menu's touch
 * mode, the tab layout params and the tab highlight via TabSetImage. update_flag is shared between
 * onActivityResult and ViewPagerAdapter so that returning from another activity rebuilds the
 * pages. The activity also adds itself to Commons.actList so that a double back press can finish
 * every activity in that list.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.kpush.R;
import com.ralbevia.kpush.fragment.AlrimFragment;
import com.ralbevia.kpush.fragment.SlideMenu;
import com.ralbevia.kpush.neoInterface.AlrimInterface;

import java.util.ArrayList;

@SuppressLint({ "ResourceAsColor", "InlinedApi", "NewApi" })
public class AlrimFrame extends BaseFrame implements AlrimInterface{
	private SlidingMenu sm;
	private ViewPager viewPager;
	TextView tv_alrim_count;
	Activity activity = this;
	Context mContext = this;
	private static final String TAG = "ALRIM_FRAME";
	private static final int POSITION_UNCHANGED = 0;
	// Holds -2, the same value as the framework's PagerAdapter.POSITION_NONE. Returning it from
	// getItemPosition tells the ViewPager the page is gone and must be recreated.
	private static final int POSITION_NONE = -2;
	private String mbox_type = "new"; //보여주고자 하는 메시지함이 요기에 입력됨.
	// Written by onPageSelected with the last selected page index (0-3).
	private int m_position = 0;
	Button btn_new,btn_hist,btn_important,btn_search,btn_alrim;
	LinearLayout ll_new,ll_hist,ll_important,ll_search;
	private SherlockFragment primaryItem;
	private ArrayList<SherlockFragment> mFragments;
	private ViewPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here is what lets onBackPressed finish this activity together with the
		// others in the shared list.
		Commons.actList.add(activity);
		SharedPreferences sp_setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String notice_flag = sp_setting.getString("notice_flag", "N");  
		String usr_id = sp_setting.getString("usr_id", "N");
		String phone = sp_setting.getString("phone","N");
		Boolean slide_flag = sp_setting.getBoolean("slidemenu_show",false);

		tv_actionBar_alrim_count.setVisibility(View.GONE);
		btn_alrim = (Button) super.findViewById(R.id.btn_title_alrim);
		btn_alrim.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_alrim2_o));
		
		btn_alrim.setVisibility(View.GONE);;

		TextView tv_frametitle = (TextView)super.findViewById(R.id.tv_title_name);
		tv_frametitle.setText(getString(R.string.alrim_msg));

		Button btn_pref = (Button)super.findViewById(R.id.btn_title_pref);
		btn_pref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Preference.class);
				// Request code 0 matches no case in onActivityResult, so returning from Preference
				// only triggers the page refresh.
				startActivityForResult(i, 0);
			}
		});

		// set the Behind View
		setBehindContentView(R.layout.slide_menu);
		// Installs a SlideMenu fragment in the behind view. The opened listener below replaces it
		// with a fresh instance every time the menu opens, so the menu content is rebuilt on each
		// opening.
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SlideMenu())
		.commit();

		// set the Content View
		setContentView(R.layout.content_frame);

		// customize the SlidingMenu
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Full-screen touch applies on the first page only; onPageSelected switches the other
		// pages to margin mode.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, new SlideMenu())
				.commit();
			}
		});

		// The adapter keeps this list, but its getItem builds new AlrimFragment instances per
		// position in the same box order. Position 0 is "new", 1 is "sender", 2 is "important", 3
		// is "search".
		mFragments = new ArrayList<SherlockFragment>();
		mFragments.add(new AlrimFragment().newInstance("new"));
		mFragments.add(new AlrimFragment().newInstance("sender"));
		mFragments.add(new AlrimFragment().newInstance("important"));
		mFragments.add(new AlrimFragment().newInstance("search"));

		viewPager = (ViewPager)findViewById(R.id.pager);     
		viewPager.setOnPageChangeListener(onPageChangeListener);

		btn_new = (Button) findViewById(R.id.alrim_btn_new);
		btn_hist = (Button) findViewById(R.id.alrim_btn_hist);
		btn_search = (Button) findViewById(R.id.alrim_btn_search);
		btn_important = (Button) findViewById(R.id.alrim_btn_important);

		ll_new = (LinearLayout) findViewById(R.id.alrim_line_new);
		ll_hist = (LinearLayout) findViewById(R.id.alrim_line_hist);
		ll_important = (LinearLayout) findViewById(R.id.alrim_line_important);
		ll_search = (LinearLayout) findViewById(R.id.alrim_line_search);
		tv_alrim_count = (TextView) findViewById(R.id.tv_alrim_count);

		//////////////// CLICK EVENT FOR PAGER ////////////////////////
		btn_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 	
				// Button indices follow the adapter positions. The keyboard is hidden because
				// switching tabs leaves any open input behind.
				viewPager.setCurrentItem(0); 
				InputMethodManager imm =(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		});
		btn_hist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
				InputMethodManager imm =(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		btn_important.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {    				    				
				viewPager.setCurrentItem(2);
				InputMethodManager imm =(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {    				    				
				// Unlike the other three tab buttons, the search button leaves the soft keyboard
				// as it is.
				viewPager.setCurrentItem(3); 
			}
		});

		//////////////// CLICK EVENT FOR PAGER ////////////////////////

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragments);
		// The adapter must be set before the setCurrentItem calls below, or they would have no
		// pages to select.
		viewPager.setAdapter(pagerAdapter);

		////Get Intent
		String slide_toggle = getIntent().getStringExtra("slide_toggle");
		// A missing extra falls back to the first page. Note that "history" selects page 1, whose
		// fragment uses box type "sender". Any unrecognised value also lands on page 0.
		if(slide_toggle == null){
			slide_toggle = "new";
		}
		Log.d(TAG,"slide toggle : "+ slide_toggle);
		if(slide_toggle.equals("history")){
			viewPager.setCurrentItem(1);
		}else if(slide_toggle.equals("important")){
			viewPager.setCurrentItem(2);
		}else if(slide_toggle.equals("search")){
			viewPager.setCurrentItem(3); 
		}else{
			viewPager.setCurrentItem(0);
		}
	} //End OnCreate

	// Highlights the chosen tab with a light icon, white text and the tab_bottom_line colour, and
	// resets the other three to dark icons, tab_icon_color text and tab_bg. A string matching none
	// of the four branches changes nothing, and a null tab throws NullPointerException at the
	// first equals.
	public void TabSetImage(String tab) { 			
		
		if (tab.equals("new")) //NEW TAB 일때
		{
			btn_new.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_new2, 0, 0);
			btn_hist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_history2_dark, 0, 0);
			btn_important.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_star2_dark, 0, 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_search2_dark, 0, 0);
			btn_new.setTextColor(getResources().getColor(R.color.white));
			btn_hist
					.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_important
					.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_search
					.setTextColor(getResources().getColor(R.color.tab_icon_color)); 

			ll_new.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			ll_hist.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_important.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_search.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
		}
		else if (tab.equals("history")) // HISTORY TAB 일때
		{
			btn_new.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_new2_dark, 0, 0);
			btn_hist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_history2, 0, 0);
			btn_important.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_star2_dark, 0, 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_search2_dark, 0, 0);
			btn_new.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_hist
					.setTextColor(getResources().getColor(R.color.white));
			btn_important
					.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_search
					.setTextColor(getResources().getColor(R.color.tab_icon_color));

			ll_new.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			ll_hist.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line)); 
			ll_important.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_search.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
		}
		else if (tab.equals("search")) // 검색 TAB 일때
		{
			btn_new.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_new2_dark, 0, 0);
			btn_hist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_history2_dark, 0, 0);
			btn_important.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_star2_dark, 0, 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_search2, 0, 0);
			btn_new.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_hist.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_search.setTextColor(getResources().getColor(R.color.white));
			btn_important.setTextColor(getResources().getColor(R.color.tab_icon_color));

			ll_new.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			ll_hist.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_search.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line)); 
			ll_important.setBackgroundColor(getResources().getColor(R.color.tab_bg));
		}
		else if (tab.equals("important")) // 즐겨찾기 TAB 일때
		{
			btn_new.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_new2_dark, 0, 0);
			btn_hist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_history2_dark, 0, 0);
			btn_important.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_star2, 0, 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_search2_dark, 0, 0);
			btn_new.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_hist.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_search.setTextColor(getResources().getColor(R.color.tab_icon_color));
			btn_important.setTextColor(getResources().getColor(R.color.white));

			ll_new.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			ll_hist.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_search.setBackgroundColor(getResources().getColor(R.color.tab_bg)); 
			ll_important.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
		}

	}

	// Runs on every page change, whether from a swipe, a tab button, onCreate or onActivityResult.
	// It keeps the menu touch mode and the tab highlight in step with the visible page.
	private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			m_position = position;
			// On page 0 a swipe anywhere can open the sliding menu. On pages 1-3 only a swipe from
			// the margin does, so horizontal swipes elsewhere go to the pager instead.
			switch (position) {
			case 0:{
				sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

				TabPager(btn_new,btn_hist,btn_important, btn_search); 
				TabSetImage("new");
			}
			break;
			case 1:{ 				
				sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				TabPager(btn_hist,btn_new,btn_important, btn_search); 
				TabSetImage("history");
			}
			break;
			case 2:{
				sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				TabPager(btn_important,btn_new,btn_hist, btn_search); 
				TabSetImage("important");
			}
			break;
			case 3:{
				sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				TabPager(btn_search,btn_new,btn_hist, btn_important); 
				TabSetImage("search");
			}
			break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
			// Once scrolling settles on page 0, 1 or 2 the keyboard is hidden. Page 3 keeps it,
			// matching the search button, which also does not hide it.
			if(arg0 == ViewPager.SCROLL_STATE_IDLE){
				if(viewPager.getCurrentItem() == 0)
				{
					InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				}
				if(viewPager.getCurrentItem() == 1)
				{
					InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				}
				if(viewPager.getCurrentItem() == 2)
				{ 
					InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				}

			} 
		}// end pager state changed 
	};

	protected Activity getActivity() {
		return null;
	}

	// Gives all four buttons identical TableLayout params with weight 1.0, so the order of the
	// arguments makes no difference to the result.
	public void TabPager(Button tab1,Button tab2,Button tab3,Button tab4)
	{
		tab1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT , TableLayout.LayoutParams.FILL_PARENT, 1.0f)); 
		tab2.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT , TableLayout.LayoutParams.FILL_PARENT, 1.0f)); 
		tab3.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT , TableLayout.LayoutParams.FILL_PARENT, 1.0f));
		tab4.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT , TableLayout.LayoutParams.FILL_PARENT, 1.0f));
	}

	// Set by onActivityResult and cleared by getItem. While true, getItemPosition reports every
	// page as removed.
	private Boolean update_flag = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data){ 
		super.onActivityResult(requestCode, resultCode, Data); 
		// The flag must be true before notifyDataSetChanged, because that call queries
		// getItemPosition for each live page. This forces the pages to be rebuilt with fresh
		// fragments.
		update_flag = true;
		    pagerAdapter.notifyDataSetChanged();
		Log.d(TAG,"start Activity result request code : " + requestCode);
		Log.d(TAG,"start Activity result result code : " + resultCode);
		// Codes 1, 2 and 3 select pages 0, 1 and 2. Code 4 only logs, and any other code, such as
		// 0 from the preference button, leaves the current page as it is.
		switch (requestCode) { 
		case 1:{ 
			viewPager.setCurrentItem(0); 
			break;
		} 
		case 2:{ 
			viewPager.setCurrentItem(1); 
			break;
		} 
		case 3:{ 
			viewPager.setCurrentItem(2);
			break;
		} 
		case 4:{ 
			Log.d(TAG,"for result search");
			break;
		} 
		} 
	}

	@Override
	public TextView getAlrimTextView() { 
		return tv_alrim_count;
	}

	@Override
	public ImageView getNewBadge() { 
		return iv_new_badge;
	}

	@Override
	public TextView getTalkCount() {  
		return tv_actionBar_talk_count;
	}   

	// FragmentStatePagerAdapter creates page fragments on demand through getItem and can discard
	// them, so a page's fragment may be a new instance at any time.
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<SherlockFragment> fragments;
		private int PAGES = 4;

		public ViewPagerAdapter(FragmentManager fm, ArrayList<SherlockFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getItemPosition(Object object) {
			Log.d(TAG,"update flag ------ >" +String.valueOf(update_flag)); 
			// Example: after onActivityResult sets the flag, each existing page gets -2 and is
			// recreated. Without the flag, the superclass result is returned and the pages are
			// kept.
			return update_flag ? POSITION_NONE : super.getItemPosition(object);
		}

		@Override
		public SherlockFragment getItem(int position) {  
			// Clearing here means that once a page is rebuilt, later position queries fall back to
			// the default, so pages are not recreated endlessly.
			update_flag = false;
			SherlockFragment fragment = null;
			// Positions outside 0-3 would return null. getCount returning 4 keeps the pager inside
			// that range.
			switch (position) {
			case 0:
				fragment = new AlrimFragment().newInstance("new");
				break;
			case 1:
				fragment = new AlrimFragment().newInstance("sender");
				break;
			case 2:
				fragment = new AlrimFragment().newInstance("important");
				break;
			case 3:
				fragment = new AlrimFragment().newInstance("search");
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return PAGES;
		} 
	}

	// Becomes true on the first back press and is reset by a delayed task 2500 ms later, giving
	// the window in which a second press counts.
	Boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {

		// A second press inside the window finishes every activity in Commons.actList, including
		// this one. It does not call super.onBackPressed.
		if (doubleBackToExitPressedOnce) {

			for(int i = 0; i < Commons.actList.size(); i++){

				Commons.actList.get(i).finish();
			}

		}else{

			doubleBackToExitPressedOnce = true;
			Toast.makeText(mContext, this.getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();


			// The Handler is created on the UI thread, so the reset runs there too and touches the
			// flag on the same thread as onBackPressed.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;

				}
			}, 2500);
		} 
	} 
}
