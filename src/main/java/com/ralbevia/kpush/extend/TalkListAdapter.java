/*
 * Backs the talk screens' lists with AlrimDataModel rows, drawing each row in one of several
 * layouts chosen by the mode string given to the constructor. In the address and campus modes a
 * click on a part row posts to the server through Commons.AsyncPost, and processFinish rebuilds
 * listArray from the XML reply, so the user can browse down through parts. In the talklist mode a
 * click opens a room, and a long press can send a room option whose reply processFinish turns into
 * a notice or an exit. Selection lives in four parallel arrays plus the shared cm.checkedMap. The
 * check-all and confirm listeners read that state to build the recipient list for a new room.
 */
package com.ralbevia.kpush.extend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.Profile;
import com.ralbevia.kpush.activity.TalkFrame;
import com.ralbevia.kpush.activity.TalkRoom;
import com.ralbevia.kpush.activity.TalkUserList;
import com.ralbevia.kpush.fragment.TalkFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TalkListAdapter
 * 톡 리스트 어댑터
 */

@SuppressLint({"NewApi", "InflateParams"})

public class TalkListAdapter extends BaseAdapter implements Commons.AsyncResponse{

	private static final String TAG = "TalkListAdapter";
	// The rows shown, in display order. getView, the click listeners and the check methods all
	// index it by list position, so the check arrays must be at least this long.
	public ArrayList<AlrimDataModel> listArray;
	public ArrayList<AlrimDataModel> listArray2;
	LayoutInflater inflater;

	Activity mActivity;
	View important_view = null;
	// frag_type picks the row layout and click behaviour: talklist, chat_userlist,
	// lpress_userlist, search, addr, addr_search or campus. talk_id names the room an exit reply
	// removes from the local database. option_flag holds the last room option sent, so
	// processFinish knows which reply it is handling.
	String frag_type = "", r_type = "", talk_id = "", option_flag = "";
    // Static, so every adapter instance shares it. Each constructor call replaces it with a fresh
    // array, and getCheckedId hands out this array itself rather than a copy.
    public static String checked_id[] = null;
	// Set when the user opens their own part (PART_MY) in addr mode. The next BEFORE_PART click
	// then posts an empty part code and clears it again.
	public Boolean my_part_flag = false;
    // Local talk room store; processFinish deletes an exited room from it.
    TalkDBHelper db = null;
	// Holds the shared state this adapter reads and writes: checkedMap, isChecked, the TALK_VIEW
	// flags, notiData and actList, plus the image options and the request classes.
	Commons cm = new Commons();
	Commons.AsyncPost asyncPost = null;
	// Progress dialog of the request in flight. onAsyncPost dismisses any earlier one before
	// showing a new one, and processFinish closes it.
	Commons.TransparentProgressDialog dialog = null;
	// Points at this adapter, so each AsyncPost started here delivers its reply to processFinish.
	Commons.AsyncResponse asyncResponse = null;
    Display display;
    private AlertDialog dlg;
    TalkFragment fragment;

    // These three arrays run parallel to checked_id and are indexed by listArray position. They
    // are sized in the constructor and in processFinish, and swapItems resizes them to the new list.
    private Boolean[] checked = null;
    private String[] checked_type = null;
	private Boolean[] check_is_enabled = null;

	DisplayImageOptions options = null;
	ImageLoader imageLoader = null;

	// Scratch fields filled item by item in the processFinish parse loop. getView also reuses name
	// while truncating, and addItems builds its placeholder from whatever values are left here.
	String prev_id = "", name = "", term = "", univ_type = "", code = "", id = "";
	String part_type = "", count = "", lect_class = "";
	// Number of item elements in the last reply. It is counted before rows with an empty ID are
	// dropped, so it can be larger than listArray.size().
	int item_count = 0;
	String comment = "", filename = "", part_name = "", grade = "", install_fg = "";
    // Read from the default shared preferences in the constructor. usr_id goes into every request
    // and marks the user's own entry in replies; login_id keeps the user's own row out of check
    // all.
    String usr_id = "", login_id = "";

	/**
	 * constructor
	 */
	public TalkListAdapter(Activity a, ArrayList<AlrimDataModel> data, String type, Boolean is_refresh) {
        // Resets the shared check-all toggle, so the first checkAllClickListener click selects
        // rather than clears.
        cm.isChecked = false;
        Log.d(TAG, "talk adapter mActivity --- > " + a);

		listArray = data;
		mActivity = a;
		asyncResponse = TalkListAdapter.this;
        // invite_talk_id seeds talk_id, which is the room an exit reply deletes from the local
        // database.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
        usr_id = prefs.getString("usr_id","");
        login_id = prefs.getString("login_id","");
        talk_id = prefs.getString("invite_talk_id", "");

		Log.d(TAG, "Construct TalkListAdapter");

		db = new TalkDBHelper(a);

		imageLoader = ImageLoader.getInstance();
		// AIUConfig supplies the display options passed to every displayImage call in getView.
		options = cm.AIUConfig(a.getApplicationContext());

		// Images remove from cache
		int i = 0;
		// A profile image URL is the profile_url string plus the row's file name; rows with
		// no-image or an empty file name are skipped. When is_refresh is false, both the memory
		// and the disk cache entries are dropped, so the next display fetches the picture again.
		// Any failure here is ignored.
		for (i = 0; i < data.size(); i++) {
			if ((!data.get(i).getFilename().equals("no-image")) && (!data.get(i).getFilename().equals(""))) {
				String image_url = a.getString(R.string.profile_url) + data.get(i).getFilename();
				try {
					if (is_refresh == false) {
						MemoryCacheUtils.removeFromCache(image_url,
								ImageLoader.getInstance().getMemoryCache());

						DiskCacheUtils.removeFromCache(image_url, ImageLoader
								.getInstance().getDiscCache());
					}

				} catch (Exception e) {
				}

			}

		}

			// Checked item

			if (checked == null) {
				// checked is still null on a new instance, so this always runs. Each row index
				// gets a false flag and an empty id and type, the same start state that swapItems
				// and processFinish give new rows.
				checked = new Boolean[data.size()];
				checked_id = new String[data.size()];
				checked_type = new String[data.size()];
				check_is_enabled = new Boolean[data.size()];

				for (i = 0; i < checked.length; i++) {
					check_is_enabled[i] = false;
					checked[i] = false;
					checked_id[i] = "";
					checked_type[i] = "";
				}
			}

			frag_type = type;
			Log.d(TAG, "frag_type -- > " + frag_type);

			// The chat_userlist mode skips the first redraw here; every other mode notifies the
			// list right away.
			if (!frag_type.equals("chat_userlist")) {

				Log.d(TAG, "TalkListAdapter frag_type -- > " + frag_type);

				Log.d(TAG, "checkmap count ----> " + cm.checkedMap.size());
				setDataChanged();
			}

	}

	/**
	 * addItems
	 * 아이템 추가
	 */
	public void addItems() {

		// Appends a placeholder row with id "tmp_talklist". In talklist mode getView removes the
		// entry with that id once it is drawn, and notifies the list of the removal.
		listArray.add(new AlrimDataModel("tmp_talklist", "tmp_talklist", lect_class, frag_type, "1", count, "", install_fg, comment, "123", filename, grade, part_name));

		setDataChanged();

	}

	/**
	 * swapItems
	 * 아이템 swap
	 */
	public void swapItems(ArrayList<AlrimDataModel> data) {

		listArray = data;
		// The check arrays follow the list's size; rows beyond the old size start unchecked.
		int old_size = checked.length;
		// Arrays.copyOf truncates when the list shrinks and pads with null when it grows. Going
		// from 5 to 8 rows, indexes 5 to 7 are reset below. Going from 5 to 3, the last two
		// entries are dropped and the loop does not run.
		checked = Arrays.copyOf(checked, data.size());
		checked_id = Arrays.copyOf(checked_id, data.size());
		checked_type = Arrays.copyOf(checked_type, data.size());
		check_is_enabled = Arrays.copyOf(check_is_enabled, data.size());
		for (int i = old_size; i < data.size(); i++) {
			check_is_enabled[i] = false;
			checked[i] = false;
			checked_id[i] = "";
			checked_type[i] = "";
		}

		setDataChanged();

	}

	/**
	 * getCheckedId
	 * 체크된 아이디 반환
	 */
    public String[] getCheckedId(){
        // Returns the shared static array itself. Unchecked rows hold the empty string, so callers
        // must skip those entries.
        return checked_id;

    }

	/**
	 * getCheckedType
	 * 체크된 타입 반환
	 */
    public String[] getCheckedType(){
        // Laid out like getCheckedId: the row's type for checked rows, the empty string otherwise.
        return checked_type;

    }

	/**
	 * setCheckedAll
	 * 체크 박스 모두 선택
	 */
	public void setCheckedAll(){
		// A row can be checked only if it is a USER row, its install flag is not no-install and
		// its id is not the login id. Each such row is marked in the arrays and added to
		// cm.checkedMap with its id as both key and value; chatClickListener relies on that when
		// it looks each value up again.
		for (int i = 0; i < listArray.size(); i++) {
			if ((!listArray.get(i).getInstallFlag().equals("no-install"))
					&& (listArray.get(i).getType().equals("USER"))
					&& !listArray.get(i).getId().equals(login_id)) {
				checked[i] = true;
				checked_id[i] = listArray.get(i).getId();
				checked_type[i] = listArray.get(i).getType();
				cm.checkedMap.put(listArray.get(i).getId(), listArray.get(i).getId());
			}
		}
		Log.d(TAG, "talkListAdapter checkmap countAll ----> " + cm.checkedMap.size());

		setDataChanged();
	}

	/**
	 * setUnCheckedAll
	 * 체크 박스 모두 해제
	 */
	public void setUnCheckedAll(){

		// Clears only the rows that setCheckedAll can set, using the same test, and removes their
		// ids from cm.checkedMap.
		for (int i = 0; i < listArray.size(); i++) {
			if ((!listArray.get(i).getInstallFlag().equals("no-install"))
					&& (listArray.get(i).getType().equals("USER"))
					&& !listArray.get(i).getId().equals(login_id)) {
				checked[i] = false;
				checked_id[i] = "";
				checked_type[i] = "";
				try {
					cm.checkedMap.remove(listArray.get(i).getId());
				} catch (Exception e) {
				}
			}
		}

		Log.d(TAG, "talkListAdapter checkmap UNcountAll ----> " + cm.checkedMap.size());
		setDataChanged();

	}

	public int getCount() {
		return listArray.size();

	}

	public Object getItem(int i) {
		return listArray.get(i);
	}

	// The row id is just its position, so ids shift when rows are inserted or removed.
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getView
	 * 톡 리스트 뷰 반환
	 */
	public View getView(final int position, View newView, final ViewGroup parent) {

		View view = newView;
		String date = "";
		ViewHolder viewholder = null;

		// Every branch below binds this model. The click listeners later read the position stored
		// in the holder, not this argument.
		final AlrimDataModel md = listArray.get(position);

		// Talklist rows reuse their view: a new one is inflated only when the list passes none.
		// The holder becomes the tag of both the row and its image.
		if (frag_type.equals("talklist")) {
			if (view == null) {
				inflater = LayoutInflater.from(parent.getContext());
				viewholder = new ViewHolder();

				view = inflater.inflate(R.layout.talklist_item, parent, false);

				viewholder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
				viewholder.tv_name = (TextView) view.findViewById(R.id.tv_talklist_name);
				viewholder.tv_date = (TextView) view.findViewById((R.id.tv_talklist_date));
				viewholder.tv_message = (TextView) view.findViewById(R.id.tv_talklist_msg);
				viewholder.tv_count = (TextView) view.findViewById(R.id.tv_talklist_count);
                viewholder.tv_rcp_count = (TextView) view.findViewById(R.id.tv_talklist_rcp_count);

				viewholder.iv_image.setTag(viewholder);
				view.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) view.getTag();
			}

			name = md.getName();
			if (name.equals("no-name")) {
				name = mActivity.getString(R.string.empty_chat_name);
			}

			// The limit is 12 in this branch, but the cut takes 16 characters. A 13-character name
			// therefore throws in substring, the catch logs it, and the name stays whole. A
			// 20-character name becomes its first 16 characters plus '..'.
			try {
                int str_count = 18;

			if (frag_type.equals("talklist")) {
                str_count = 12;
			} else
                str_count = 18;

			if (name.length() > str_count) {
				name = name.substring(0, 16) + "..";
			}

			} catch (Exception e) {
				Log.e("TAG", "" + "Exc : " + e);
			}
            viewholder.tv_name.setText(name);
            viewholder.position = position;

            // The row is still bound with the placeholder's values on this pass. Removing it
            // shifts every later position down by one before the redraw.
            if (md.getId().equals("tmp_talklist")) {
                listArray.remove(position);
                setDataChanged();
            }

			String message = md.getMessage();
            date = md.getDate();
			String count = md.getCount();
			String rcp_count = md.getRcpCount();

			// The sentinel values no-message and no-date are shown as empty text.
			if (message.equals("no-message"))
				message = "";

			if (date.equals("no-date"))
				date = "";

			// Whatever the first cut left, the name is cut again to 10 characters plus '..', and
			// the message to 20 plus '..'. A 25-character name therefore always ends up as its
			// first 10 characters followed by '..'.
			if (name.length() > 10) {
				name = name.substring(0, 10) + "..";
			}

			if (message.length() > 20) {
				message = message.substring(0, 20) + "..";
			}

			viewholder.tv_message.setText(message);
			viewholder.tv_date.setText(date);
			viewholder.tv_name.setText(name);

			// An unread count of "0" hides the badge.
			if (count.equals("0"))
				viewholder.tv_count.setVisibility(View.GONE);
			else {
				viewholder.tv_count.setVisibility(View.VISIBLE);
				viewholder.tv_count.setText(count);
			}

			// display profile image
			if (Integer.parseInt(rcp_count) < 2) {
                viewholder.tv_rcp_count.setVisibility(View.GONE);

				if (!md.getFilename().equals("no-image")) {

					if (!md.getFilename().equals("")) {
						final String file_url = mActivity.getString(R.string.profile_url)
								+ md.getFilename();

						// The loader draws into this wrapper, and imageLoadingListener rounds the
						// picture's corners once it arrives.
						ImageAware aware = new ImageViewAware(viewholder.iv_image, false);

						imageLoader.displayImage(file_url, aware, options, imageLoadingListener);
					} else {
						viewholder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
					}
				} else {
					viewholder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
				}

			} else {
                viewholder.tv_rcp_count.setText(rcp_count);
                viewholder.tv_rcp_count.setVisibility(View.VISIBLE);

                viewholder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.people_icon));
			}

		} else {

			// The two user list modes share one holder setup and differ only in the layout file;
			// like talklist, they reuse views.
			if (frag_type.equals("chat_userlist") || frag_type.equals("lpress_userlist")) {

				if (view == null) {
					inflater = LayoutInflater.from(parent.getContext());

					viewholder = new ViewHolder();
					if (frag_type.equals("chat_userlist")) {
						view = inflater.inflate(R.layout.talk_item_userlist, parent, false);
					} else {
						view = inflater.inflate(R.layout.talk_item_userlist2, parent, false);
					}

					viewholder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					viewholder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					viewholder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					viewholder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					viewholder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					viewholder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);

					viewholder.iv_image.setTag(viewholder);
					view.setTag(viewholder);

					// The id text starts hidden in these two modes. The USER block further down
					// may set text on it, but never makes it visible again.
					viewholder.tv_id.setVisibility(View.GONE);
				} else {
					viewholder = (ViewHolder) view.getTag();
				}

				name = md.getName();

				int str_count = 18;

				if (frag_type.equals("talklist")) {
                    str_count = 12;
				} else
                    str_count = 18;

				// Outside talklist the limit is always 18, so a 19-character name becomes its
				// first 16 characters plus '..'.
				if (name.length() > str_count) {
					name = name.substring(0, 16) + "..";
				}

				viewholder.tv_name.setText(name);
				viewholder.position = position;

			} else if (frag_type.equals("search")) {

				// Search rows use talk_item, the same layout the addr modes use for USER rows, and
				// they reuse views.
				if (view == null) {
					inflater = LayoutInflater.from(parent.getContext());

					viewholder = new ViewHolder();

					view = inflater.inflate(R.layout.talk_item, parent, false);

					viewholder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					viewholder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					viewholder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					viewholder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					viewholder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					viewholder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);

					viewholder.iv_image.setTag(viewholder);
					view.setTag(viewholder);
				} else {
					viewholder = (ViewHolder) view.getTag();
				}

				name = md.getName();

				int str_count = 18;

				if (frag_type.equals("talklist")) {
	                str_count = 12;
				} else
	                str_count = 18;

				if (name.length() > str_count) {
					name = name.substring(0, 16) + "..";
				}

				viewholder.tv_name.setText(name);
				viewholder.position = position;

			} else if (frag_type.equals("addr") || frag_type.equals("addr_search") || frag_type.equals("campus")) {
				// These modes ignore the recycled view and inflate a new one on every call,
				// because the layout depends on the row's type: talk_item for USER rows,
				// talk_pre_item for everything else.
				inflater = LayoutInflater.from(parent.getContext());

                viewholder = new ViewHolder();

				part_type = md.getType();

				if (part_type.equals("USER")) {
					view = inflater.inflate(R.layout.talk_item, parent, false);

					viewholder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					viewholder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					viewholder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					viewholder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					viewholder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					viewholder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);

					viewholder.position = position;

					name = md.getName();

					int str_count = 18;

					if (frag_type.equals("talklist")) {
                        str_count = 12;
					} else
                        str_count = 18;

					if (name.length() > str_count) {
						name = name.substring(0, 16) + "..";
					}

					viewholder.tv_name.setText(name);

					viewholder.iv_image.setTag(viewholder);

					// Users with the no-install flag are drawn in light gray. processFinish also
					// gives that flag to the signed-in user's own entry.
					if (md.getInstallFlag().equals("no-install")) {
						viewholder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
						viewholder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
					}
				} else {
					view = inflater.inflate(R.layout.talk_pre_item, parent, false);

					viewholder.ll_campus = (LinearLayout) view.findViewById(R.id.ll_campus);
					viewholder.tv_univ = (TextView) view.findViewById(R.id.tv_pre_univ);
					viewholder.tv_term = (TextView) view.findViewById(R.id.tv_pre_term);
					viewholder.ll_name = (LinearLayout) view.findViewById(R.id.ll_item_name);
					viewholder.tv_name = (TextView) view.findViewById(R.id.tv_pre_name);
					viewholder.tv_class = (TextView) view.findViewById(R.id.tv_pre_class);
					viewholder.tv_count = (TextView) view.findViewById(R.id.tv_pre_count);
					viewholder.iv_image = (ImageView) view.findViewById(R.id.iv_pre_image);

					viewholder.position = position;

					name = md.getName();

					int str_count = 18;

					if (frag_type.equals("talklist")) {
                        str_count = 12;
					} else
                        str_count = 18;

					if (name.length() > str_count) {
						name = name.substring(0, 16) + "..";
					}

					viewholder.tv_name.setText(name);

					// The class is shown in parentheses unless it is empty, '-' or G.
					if ((!md.getLectClass().equals("")) && (!md.getLectClass().equals("-"))&& (!md.getLectClass().equals("G"))) {
						viewholder.tv_class.setText("(" + md.getLectClass() + ")");
					}

					// Campus details appear only in campus mode, and only when both the message
					// and date fields are set and neither is '-'. A message of S or G picks the
					// university or graduate school label, and the date is shown followed by the
					// campus_term string.
					if (frag_type.equals("addr") || frag_type.equals("addr_search")) {
						viewholder.ll_campus.setVisibility(View.GONE);
						viewholder.tv_univ.setVisibility(View.GONE);
						viewholder.tv_term.setVisibility(View.GONE);
					} else {
						if (md.getMessage().equals("-") || md.getDate().equals("-")) {
							viewholder.ll_campus.setVisibility(View.GONE);
							viewholder.tv_term.setVisibility(View.GONE);
							viewholder.tv_univ.setVisibility(View.GONE);
						} else if (md.getMessage().equals("")|| md.getDate().equals("")) {
							viewholder.ll_campus.setVisibility(View.GONE);
							viewholder.tv_univ.setVisibility(View.GONE);
							viewholder.tv_term.setVisibility(View.GONE);
						} else {
							if (md.getMessage().equals("S")) {
								viewholder.tv_univ.setText(mActivity.getString(R.string.university));
							} else if (md.getMessage().equals("G")) {
								viewholder.tv_univ.setText(mActivity.getString(R.string.graduate_school));
							}
							viewholder.tv_term.setText(md.getDate() + mActivity.getString(R.string.campus_term));
						}
					}
				}

			}

            // From here on, all non-talklist modes share the code. The USER block uses tv_id,
            // tv_part_name, tv_grade and tv_comment, which the userlist, search and USER talk_item
            // paths look up.
            if (md.getType().equals("USER") == true) {
                viewholder.id = md.getId();
                viewholder.type = md.getType();

                if (md.getInstallFlag().equals("no-install")) {
                    viewholder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                    viewholder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
                }

                // With cm.TALK_VIEW_USR_ID on, the id is shown in every mode; with it off, the
                // addr modes always hide it. In both cases an id of '-' hides the field.
                if (cm.TALK_VIEW_USR_ID) {
                    if (!md.getId().equals("-")) {
                        viewholder.tv_id.setText(md.getId());
                    } else {
                        viewholder.tv_id.setVisibility(View.GONE);
                    }
                } else {
                    if (frag_type.equals("addr") || frag_type.equals("addr_search")) {
                        viewholder.tv_id.setVisibility(View.GONE);
                    } else {
                        if (!md.getId().equals("-")) {

                            viewholder.tv_id.setText(md.getId());
                        } else {
                            viewholder.tv_id.setVisibility(View.GONE);
                        }
                    }
                }

                // A grade of '-' is shown as blank.
                if (!md.getGrade().equals("-")) {
                    viewholder.tv_grade.setText(md.getGrade());
                } else {
                    viewholder.tv_grade.setText("");
                }

                // The part name and the comment are each cut to 16 characters plus '..' when
                // longer than 16; the no-comment value shows as empty.
                String part_name = md.getPartName();
                if (part_name.length() > 16) {
                    part_name = part_name.substring(0, 16) + "..";
                }

                viewholder.tv_part_name.setText(part_name);

                String comment = md.getComment();

                if (md.getComment().equals("no-comment"))
                    comment = "";

                if (comment.length() > 16) {
                    comment = comment.substring(0, 16) + "..";
                }

                viewholder.tv_comment.setText(comment);

                // no-image shows the person icon. '-' leaves whatever the image view already
                // holds. Any other value is loaded from the profile URL.
                if(md.getFilename().equals("no-image")){
                    viewholder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
                } else if(!md.getFilename().equals("-")){
                    final String file_url = mActivity.getString(R.string.profile_url)
                            + md.getFilename();

                    ImageAware aware = new ImageViewAware(viewholder.iv_image, false);
                    imageLoader.displayImage(file_url, aware, options, imageLoadingListener);
                }

                // The image has its own click target, which opens this user's profile. It finds
                // the row through the holder set as the image's tag, so it follows the holder's
                // current position.
                viewholder.iv_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        int position = holder.position;
                        final AlrimDataModel md = listArray.get(position);

                        Intent intent = new Intent(mActivity, Profile.class);
                        // SINGLE_TOP with CLEAR_TOP brings an existing Profile screen on the back
                        // stack forward instead of stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("usr_id", md.getId());
                        intent.putExtra("name", md.getName());
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                    }
                });
            } else {
				// BEFORE_PART rows hide the campus, term and count views and show the name larger,
				// at the bottom of its line. These views come from talk_pre_item.
				if (md.getType().equals("BEFORE_PART")) {
                    viewholder.ll_campus.setVisibility(View.GONE);
                    viewholder.tv_univ.setVisibility(View.GONE);
                    viewholder.tv_term.setVisibility(View.GONE);
                    viewholder.tv_count.setVisibility(View.GONE);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					params.gravity = Gravity.BOTTOM;

                    viewholder.tv_name.setLayoutParams(params);
                    viewholder.tv_name.setTextSize(20);
				}

				if (md.getType().equals("PART_MY")) {
                    viewholder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.folder_green_icon));
				}

				// With TALK_VIEW_PART_COUNT on, a count of no or 0 hides the badge; any other
				// count is written into it.
				if (cm.TALK_VIEW_PART_COUNT) {
                    if (md.getCount().equals("no") || md.getCount().equals("0")) {
                        viewholder.tv_count.setVisibility(View.GONE);
                    } else {
                        viewholder.tv_count.setText(md.getCount());
                    }
                } else {
                    // The userlist and search layouts never look up tv_count. When this runs for a
                    // non-USER row in those layouts, hiding it throws, and the catch shows the
                    // delete_user string in bold in the part name field instead.
                    try {
                        viewholder.tv_count.setVisibility(View.GONE);
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        lparams.setMargins(0, 5, 0, 0);
                        viewholder.ll_name.setLayoutParams(lparams);
                    } catch (Exception e) {
                        if (viewholder.tv_count == null) {
                            viewholder.tv_part_name.setTextSize(18);
                            viewholder.tv_part_name.setTypeface(null, Typeface.BOLD);
                            viewholder.tv_part_name.setText(R.string.delete_user);
                        }
                    }
                }
			}

            // The addr and campus paths never set the row's tag. This line is what lets
            // viewClickListener and viewLongClickListener find the holder for those rows.
            view.setTag(viewholder);
		}

		// 클릭 이벤트
		view.setOnClickListener(viewClickListener);
        // 롱 클릭 이벤트
        view.setOnLongClickListener(viewLongClickListener);

        return view;
    }

    // 이미지 로딩 완료 시 둥근 모서리 이미지로 표시
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            int bitmap_width = loadedImage.getWidth();
            int bitmap_height = loadedImage.getHeight();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int display_width = displaymetrics.widthPixels;
            int image_height = display_width * bitmap_height / bitmap_width;

            ImageView image_view = (ImageView) view;
            // Replaces the picture the loader set with a copy rounded by Commons.setRoundCorner at
            // radius 100, then asks the list to redraw.
            image_view.setImageBitmap(Commons.setRoundCorner(loadedImage, 100));
            notifyDataSetChanged();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    // 클릭 이벤트
	public View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
            // Reads the row from the holder stored as the view's tag, so every row path must have
            // set that tag.
            ViewHolder viewholder = (ViewHolder) view.getTag();
			int position = viewholder.position;

			final AlrimDataModel md = listArray.get(position);

			// In the addr modes, a part row drills down: it posts its id as the part code and its
			// getQue value as the lecture class to talk_part_list/addr, and processFinish refills
			// the list with that part's contents. A USER row opens its profile.
			if (frag_type.equals("addr") || frag_type.equals("addr_search")) {

				if (!md.getType().equals("USER")) {
					String part_code = md.getId();
					String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list" + "/" + "addr";

					// Leaving the user's own part: with my_part_flag set, a BEFORE_PART click
					// sends an empty part code and clears the flag.
					if (md.getType().equals("BEFORE_PART") && my_part_flag == true) {
						part_code = "";
						my_part_flag = false;
					}

					// Entering the user's own part clears the search box and sets my_part_flag for
					// the way back.
					if (md.getType().equals("PART_MY")) {
						EditText et_search = (EditText) mActivity.findViewById(R.id.et_talklist_search);
						et_search.setText("");
						my_part_flag = true;
					}

					// 해당 part list 출력
					Log.d(TAG, "model.getQ === > " + md.getQue() );
					onAsyncPost(mUrl, part_code, md.getQue());

                } else {
                    Intent intent = new Intent(mActivity, Profile.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("usr_id", md.getId());
                    intent.putExtra("name", md.getName());
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }

			} else if (frag_type.equals("campus")) {
                // Campus mode works like the addr modes, but posts to talk_part_list/campus and
                // keeps no my_part_flag.
                if (!md.getType().equals("USER")) {
                    String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list" + "/" + "campus";

                    // 해당 part list 출력
                    onAsyncPost(mUrl, md.getId(), md.getQue());

                } else {
                    Intent intent = new Intent(mActivity, Profile.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("usr_id", md.getId());
                    intent.putExtra("name", md.getName());
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                }

            } else if (frag_type.equals("talklist")) {
                // 톡톡방 이동

				if (viewholder.position == position) {
					Log.d(TAG, "notification last_notification_type -- > "
							+ cm.notiData.get("last_notification_type"));
					Log.d(TAG, "notification talk_id -- > "
							+ cm.notiData.get("talk_id"));
				}

				// Opens the room for this talk id. A room with fewer than 2 recipients is titled
				// with the model's name, a larger one with the group_chat string. This screen then
				// finishes, and the enter animation depends on whether the API level is below
				// Jelly Bean.
				final Intent in = new Intent(mActivity, TalkRoom.class);
                Log.d(TAG, "model.getId() ----------------------------->" + md.getId());
				in.putExtra("talk_id", md.getId());
				if (Integer.parseInt(md.getRcpCount()) < 2) {
					in.putExtra("name", md.getName());

				} else {
					in.putExtra("name", mActivity.getString(R.string.group_chat));
				}

				mActivity.startActivity(in);
				mActivity.finish();

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
					mActivity.overridePendingTransition(android.R.anim.fade_in,0);
				else
					mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
			}
		}
	};

    // 롱 클릭 이벤트
    public View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View p1) {
            // Only talklist rows have a long-press menu. The press is consumed there, so releasing
            // it does not also click the row.
            if (frag_type.equals("talklist")) {
                ViewHolder viewholder = (ViewHolder) p1.getTag();
                int position = viewholder.position;
                final AlrimDataModel md = listArray.get(position);
                // The menu entries map by index to the switch below: open, recipient list,
                // notification setting and exit.
                final CharSequence[] items = {
                        mActivity.getString(R.string.opt_open),
                        mActivity.getString(R.string.talk_receiverlist),
                        mActivity.getString(R.string.talk_alrim_flag),
                        mActivity.getString(R.string.talk_exit)
                };
                final CharSequence[] alrim_items = {
                        mActivity.getString(R.string.talk_alrim_on),
                        mActivity.getString(R.string.talk_alrim_off)
                };
                final AlertDialog.Builder menuAleart = new AlertDialog.Builder(
                        new ContextThemeWrapper(mActivity,
                                R.style.Sherlock___Theme_Light));
                menuAleart.setTitle(md.getName());
                menuAleart.setItems(items,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                String mUrl;

                                switch (item) {
                                    case 0:
                                        // 톡톡 열기
                                        final Intent in = new Intent(mActivity, TalkRoom.class);
                                        Log.d(TAG, "model.getId() ----------------------------->" + md.getId());
                                        // Same as a plain row click: open the room with the same
                                        // title rule and finish this screen.
                                        in.putExtra("talk_id", md.getId());
                                        if (Integer.parseInt(md.getRcpCount()) < 2) {
                                            in.putExtra("name", md.getName());

                                        } else {
                                            in.putExtra("name", mActivity.getString(R.string.group_chat));
                                        }

                                        mActivity.startActivity(in);
                                        mActivity.finish();

                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            mActivity.overridePendingTransition(
                                                    android.R.anim.fade_in, 0);
                                        } else {
                                            mActivity.overridePendingTransition(
                                                    R.anim.mini_apps_edit_panel_show_anim, 0);
                                        }
                                        break;
                                    case 1:
                                        Intent intent = new Intent(mActivity,
                                                TalkUserList.class);
                                        // Shows this room's members in chat_userlist mode. The
                                        // result goes back to the hosting activity, not to this
                                        // adapter.
                                        intent.putExtra("talk_id", md.getId());
                                        intent.putExtra("frag_type", "chat_userlist");
                                        mActivity.startActivityForResult(intent, 0);

                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            mActivity.overridePendingTransition(
                                                    android.R.anim.fade_in, 0);
                                        } else {
                                            mActivity.overridePendingTransition(
                                                    R.anim.mini_apps_edit_panel_show_anim, 0);
                                        }
                                        break;
                                    case 2:
                                        // 알림 설정
                                        menuAleart
                                                .setTitle(md.getName());
                                        // Reuses the builder that made the first menu, swaps its
                                        // items for the on/off pair and shows it as a second
                                        // dialog. The choice is stored in option_flag before
                                        // posting to talk_chat_options, so processFinish can show
                                        // the matching notice.
                                        menuAleart
                                                .setItems(alrim_items,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int item) {
                                                                String mUrl;

                                                                switch (item) {
                                                                    case 0:
                                                                        option_flag = "alrim_on";
                                                                        mUrl = mActivity.getString(R.string.base_url) + "talk_chat_options/" + "alrim_on";
                                                                        onAsyncPost(mUrl, md.getId(), "");
                                                                        break;
                                                                    case 1:
                                                                        option_flag = "alrim_off";
                                                                        mUrl = mActivity.getString(R.string.base_url) + "talk_chat_options/" + "alrim_off";
                                                                        onAsyncPost(mUrl, md.getId(), "");
                                                                        break;
                                                                }
                                                            }

                                                        });

                                        AlertDialog menuDrop = menuAleart
                                                .create();
                                        menuDrop.show();

                                        break;
                                    case 3:
                                        // 톡톡 나가기

                                        option_flag = "exit";

                                        Log.d(TAG, "option_flag4444 --- > " + option_flag);

                                        mUrl = mActivity.getString(R.string.base_url) + "talk_chat_options/" + option_flag;
                                        onAsyncPost(mUrl, md.getId(), "");

                                        // Kept so that processFinish, on the exit reply, deletes
                                        // this room from the local database and then clears the
                                        // field.
                                        talk_id = md.getId();
                                        break;
                                }
                            }

                        });

                AlertDialog menuDrop = menuAleart.create();
                menuDrop.show();

            }
            return frag_type.equals("talklist");
        }
    };

    // Check All List View
    public View.OnClickListener checkAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // cm.isChecked records whether the last click selected all rows. The constructor and a
            // processFinish that resizes the arrays reset it, so after such a change the next
            // click selects again.
            if (!cm.isChecked) {
                setCheckedAll();
                cm.isChecked = true;
            } else {
                setUnCheckedAll();
                cm.isChecked = false;
            }
        }
    };

    // 확인 버튼 클릭시
    public View.OnClickListener chatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String receive_ids = "";

            // Walks the map's values and looks each one up as a key; this finds the id because
            // setCheckedAll stores each id under itself. Ids are joined with a trailing comma, so
            // two ids a and b give "a,b,".
            for (String key : cm.checkedMap.values()) {
                String key_id = "";
                try {
                    key_id = cm.checkedMap.get(key);
                } catch (Exception e) {
                }

                if (!key_id.equals("")) {
                    receive_ids += key_id + ",";
                }
            }

            // With nothing checked, only a notice is shown. Otherwise a new room opens with an
            // empty talk id and the collected receive_ids, and this screen finishes.
            if (receive_ids.equals("")) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                        new ContextThemeWrapper(mActivity,
                                R.style.Sherlock___Theme_Light));
                alt_bld.setMessage(
                        mActivity.getString(R.string.talk_receive_unchecked))
                        .setCancelable(false)
                        .setPositiveButton(mActivity.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = alt_bld.create();
                alert.show();
            } else {

                Intent in = new Intent(
                        mActivity.getApplicationContext(),
                        TalkRoom.class);
                in.putExtra("talk_id", "");
                in.putExtra("receive_ids", receive_ids);
                mActivity.startActivity(in);
                mActivity.finish();

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mActivity.overridePendingTransition(
                            android.R.anim.fade_in, 0);
                } else {
                    mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim,0);
                }

            }

        }

    };

	// Per-row view cache. Which fields are filled depends on the layout path that made the holder;
	// the rest stay null. position is rewritten on each bind, and every click listener uses it to
	// find the model.
	private class ViewHolder {
		ImageView iv_image;
		TextView tv_id, tv_name, tv_part_name, tv_univ, tv_grade, tv_comment, tv_term;
		String id, type;
        LinearLayout ll_campus, ll_name;
        TextView tv_class, tv_count;
        TextView tv_date, tv_message, tv_rcp_count, tv_talk_count;
        int position;

		CheckBox cb_selector;
	}

    /**
     * onAsyncPost
     * 비동기 통신
     */
    public void onAsyncPost(String mUrl, String part_code, String lect_class) {
        // Only one progress dialog is tracked: an earlier one still showing is dismissed before
        // the new one replaces the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
        dialog.show();

        HashMap<String, String> mData = new HashMap<String, String>();
        // usr_id is always sent. Talklist posts carry the room id as talk_id. Other modes send
        // part_code when lect_class is empty; otherwise they send it as lect_id, with '-' turned
        // into empty text, together with lect_class.
        mData.put("usr_id", usr_id);
        if (frag_type.equals("talklist")) {
            mData.put("talk_id", part_code);
        } else {
            if (lect_class.equals("")) {
                mData.put("part_code", part_code);
            } else {
                part_code = (part_code.equals("-")) ? "" : part_code;

                mData.put("lect_id", part_code);
                mData.put("lect_class", lect_class);
            }
        }
        asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
        // Sending the reply to asyncResponse, which is this adapter, is what makes processFinish
        // run for this request.
        asyncPost.delegate = asyncResponse;
        asyncPost.execute(mUrl);
    }

    /**
     * setDataChanged
     * 어댑터 데이터 수정 -> 뷰 수정
     */
    public void setDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * processFinish
     *
     * AsyncPost 후 결과 처리
     */
    @Override
    public void processFinish(String output) {

        Log.e(TAG, "Talklist Adapter --- output -------------------------------------------------->" + output);

        // An empty reply skips all parsing and goes to the end-or-retry dialog in the last branch.
        if (!output.equals("")) {
            Commons parser = new Commons();

            // Talklist replies answer room options. Their body is not read; only option_flag
            // decides the outcome.
            if (frag_type.equals("talklist")) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // option 설정 결과 (톡톡 나가기 or 알림 설정)
                if (option_flag.equals("exit")) {
                    // Exit: the room is deleted locally, talk_id is cleared, and the talk frame
                    // restarts on its talklist page before this screen finishes.
                    db.delete(talk_id);
                    talk_id = "";

                    Intent intent = new Intent(mActivity
                            .getApplicationContext(), TalkFrame.class);
                    intent.putExtra("slide_toggle", "talklist");
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(0, 0);
                    mActivity.finish();

                    Log.d(TAG, "option_flag33333 --- > " + option_flag);
                } else if (option_flag.equals("alrim_on")) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
                            R.style.Sherlock___Theme_Light));

                    alt_bld.setMessage(
                            mActivity.getString(R.string.talk_alrim_on_alert))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = alt_bld.create();
                    alert.show();
                } else {
                    // Any option_flag other than exit and alrim_on, including alrim_off, shows the
                    // off notice.
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
                            R.style.Sherlock___Theme_Light));

                    alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_off_alert))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }
            } else {
                try {
                    // The reply is XML: one neo element whose code child gives the status, and
                    // repeated item elements. Each field's tag list is read at the same index i,
                    // so the n-th ID, NAME and so on are taken to belong to the n-th item.
                    InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));

                    Document doc = parser.getDocument(stream);
                    // The old rows are dropped here, before any item is read.
                    listArray.clear();

                    if (listArray == null) {
                        listArray2 = new ArrayList<AlrimDataModel>();
                    }

                    NodeList node = doc.getElementsByTagName("neo");
                    NodeList node_item = doc.getElementsByTagName("item");
                    NodeList node_id = doc.getElementsByTagName("ID");
                    NodeList node_type = doc.getElementsByTagName("TYPE");
                    NodeList node_count = doc.getElementsByTagName("COUNT");
                    NodeList node_name = doc.getElementsByTagName("NAME");
                    NodeList node_filename = doc.getElementsByTagName("FILENAME");
                    NodeList node_comment = doc.getElementsByTagName("COMMENT");
                    NodeList node_lect_class = doc.getElementsByTagName("CLASS");
                    NodeList node_install = doc.getElementsByTagName("INSTALL_FG");

                    NodeList node_partname = doc.getElementsByTagName("PART_NAME");
                    NodeList node_grade = doc.getElementsByTagName("GRADE");

                    NodeList node_term = doc.getElementsByTagName("TERM");
                    NodeList node_univ = doc.getElementsByTagName("UNIV_TYPE");

                    NodeList node_alrim_count = doc.getElementsByTagName("ALRIM_COUNT");
                    NodeList node_count_all = doc.getElementsByTagName("TALK_COUNT");

                    item_count = node_item.getLength();

                    Element element = (Element) node.item(0);

                    code = parser.getValue(element, "code");

                    // A missing or empty tag falls back to a default for its field: empty text for
                    // most fields, ERROR for the name and no-image for the file name.
                    for (int i = 0; i < item_count; i++) {
                        try {
                            id = node_id.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            id = "";
                        }

                        try {
                            count = node_count.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            count = "";
                        }

                        try {
                            part_type = node_type.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            part_type = "";
                        }

                        try {
                            lect_class = node_lect_class.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            lect_class = "";
                        }

                        install_fg = node_install.item(i).getFirstChild().getNodeValue();
                        // The signed-in user's own entry is marked no-install. getView then greys
                        // it out, and setCheckedAll leaves it unchecked.
                        if (id.equals(usr_id)) {
                            install_fg = "no-install";
                        }

                        try {
                            univ_type = node_univ.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            univ_type = "";
                        }

                        try {
                            term = node_term.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            term = "";
                        }

                        try {
                            name = node_name.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            name = "ERROR";
                        }

                        try {
                            filename = node_filename.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            filename = "no-image";
                        }

                        try {
                            comment = node_comment.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            comment = "";
                        }

                        try {
                            part_name = node_partname.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            part_name = "";
                        }

                        try {
                            grade = node_grade.item(i).getFirstChild().getNodeValue();
                        } catch (Exception e) {
                            grade = "";
                        }

                        Log.d("test1", "id ====== : " + id);
                        Log.d("test1", "count ====== : " + count);

                        // Items without an ID are skipped, so the new list can be shorter than
                        // item_count.
                        if (!id.equals("")) {
                            listArray.add(new AlrimDataModel(id, part_type,
                                    lect_class, name, "",
                                    count, term, install_fg, comment, univ_type, filename, grade, part_name));
                        }

                    }
                } catch (IOException e) {
                    // An IOException shows the data error notice, and the list is still redrawn
                    // below.
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                            new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));

                    alt_bld.setMessage(mActivity.getString(R.string.get_data_error))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = alt_bld.create();
                    alert.show();
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Only a reply with code "00" and at least one item resizes the check arrays to
                // the new list. The list is redrawn in any case, since listArray was refilled.
                if (code.equals("00") && item_count != 0) {
                    checked = new Boolean[listArray.size()];
                    checked_id = new String[listArray.size()];
                    checked_type = new String[listArray.size()];
                    check_is_enabled = new Boolean[listArray.size()];
                    for (int i = 0; i < checked.length; i++) {
                        check_is_enabled[i] = false;
                        checked[i] = false;
                        checked_id[i] = "";
                        checked_type[i] = "";
                    }
                    // Selection resets together with the arrays, so cm.isChecked goes back to
                    // false; cm.checkedMap is not touched here.
                    cm.isChecked = false;
                    setDataChanged();
                } else {
                    setDataChanged();
                }
            }
        } else {
            // An empty reply, in any mode, offers two choices: end, which finishes every activity
            // in cm.actList, or retry.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
                    R.style.Sherlock___Theme_Light));

            alt_bld.setMessage(
                    mActivity.getString(R.string.empty_output))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.end),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    int i = 0;
                                    for (i = 0; i < cm.actList.size(); i++) {
                                        cm.actList.get(i).finish();
                                    }

                                    dialog.cancel();
                                }
                            }).setNegativeButton(mActivity.getString(R.string.retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry posts to talk_part_list/addr with the current
                                    // part_type field as the part code and "0" as the lecture
                                    // class. Outside talklist mode, onAsyncPost therefore sends
                                    // them as lect_id and lect_class.
                                    String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list" + "/" + "addr";
                                    onAsyncPost(mUrl, part_type, "0");

                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = alt_bld.create();
            alert.show();
        }

    }

}
