/*
 * Binds a list of AlrimDataModel rows to a ListView in one of several modes, picked by the type
 * string passed to the constructor. The modes are the chat list ("talklist"), member lists
 * ("chat_userlist", "lpress_userlist", "search") and the address and campus trees ("addr",
 * "addr_search", "campus"). In the tree modes, group rows drill down and USER rows can be ticked
 * for an invitation. Tick state lives in four parallel arrays indexed by row position and in
 * cm.checkedMap keyed by user id; the single-row, select-all and clear-all paths update both
 * together. Row clicks, menu choices and the invite button post through onAsyncPost or AsyncPost
 * with this adapter as delegate. processFinish then uses option_flag and frag_type to decide
 * whether the reply is a chat-option result, an invite result or a new XML list that refills
 * listArray in place.
 */
package com.ralbevia.kpush.extend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "NewApi", "InflateParams" })
public class TalkInviteListAdapter extends BaseAdapter implements Commons.AsyncResponse{

	private static final String TAG = "TalkInviteListAdapter";
	Activity mActivity;
    LayoutInflater inflater;
    // The caller's list itself, not a copy: processFinish clears and refills it, so the owner of
    // the ListView sees the new rows too.
    public ArrayList<AlrimDataModel> listArray;
    public ArrayList<AlrimDataModel> listArray2;
    View important_view = null;
    // frag_type picks the layouts and click behaviour for the adapter's whole life. option_flag
    // records which request was sent last ("exit", "alrim_on", "alrim_off", "invite"), so
    // processFinish can interpret the reply.
    String frag_type = "", option_flag = "";
    // Set when a PART_MY row is opened; the next BEFORE_PART click in the address modes then posts
    // an empty part code and clears it.
    public Boolean my_part_flag = false;
    int checked_count = 0, check_count = 0;
    Display display;
    private AlertDialog dlg;
    
    // Local chat store; processFinish deletes a chat from it after the server confirms an exit.
    TalkDBHelper db = null;
    
    Commons cm = new Commons();
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;
	Commons.AsyncResponse asyncResponse = null;
	
	// Static, so one array is seen by every instance and by outside readers; each constructor and
	// each rebuilt list replace it with a new array sized to the current rows.
	public static String[] checked_id = null;
	// Parallel to listArray: entry i is the tick for row i, and the arrays are rebuilt whenever a
	// non-empty "00" reply replaces the rows, so indexes stay in range.
	private Boolean[] checked = null;
	private String[] checked_type = null;
	// Filled in by getView for address-mode USER rows: true when the user has the app installed,
	// false when the checkbox is hidden.
	private Boolean[] check_is_enabled = null;

	DisplayImageOptions options = null;
	ImageLoader imageLoader = null;
	
	// Scratch fields shared by getView and the processFinish parse loop; they hold the last parsed
	// or bound values rather than per-row state.
	String prev_id = "", name = "", term = "", univ_type = "", code = "", id = "", filename = "", part_name = "";
	String part_type = "", count = "", lect_class = "", grade = "", install_fg = "", usr_id = "", talk_id = "";
	String comment = "", login_id = "";
	int item_count = 0;
	
	
    public TalkInviteListAdapter(Activity mActivity, ArrayList<AlrimDataModel> listArray, String type){
    	// The selection map and the check-all toggle are reset first, so a new adapter never
    	// starts with ticks left by an earlier screen.
    	cm.checkedMap.clear();
    	cm.isChecked = false;
    	
    	// preference 부르기
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
    	// usr_id and login_id identify the current user; talk_id starts as the chat being invited
    	// into and is later overwritten by the exit and invite paths.
    	usr_id = prefs.getString("usr_id", "");
    	login_id = prefs.getString("login_id", "");
    	talk_id = prefs.getString("invite_talk_id", "");
    	
        Log.d(TAG, "Construct AlrimListAdapter");
        this.listArray = listArray;
        this.mActivity = mActivity;
        // The adapter is its own AsyncResponse, so every post it makes reports back to
        // processFinish.
        asyncResponse = this;
        db = new TalkDBHelper(mActivity);
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		options = cm.AIUConfig(mActivity.getApplicationContext());
        
		// Drops each row's profile image from the memory and disk caches, so the loader fetches a
		// fresh copy; any cache error is swallowed and the loop goes on.
		for(int i = 0; i<listArray.size(); i++){
			if(!listArray.get(i).getFilename().equals("no-image")){
				String image_url = mActivity.getString(R.string.profile_url) + listArray.get(i).getFilename();
				try{
					MemoryCacheUtils.removeFromCache(image_url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());
			        DiskCacheUtils.removeFromCache(image_url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiscCache());
				} catch(Exception e){
				}
			}
		}
		
		// checked is null on a fresh instance, so all four arrays are created at the list size,
		// with every row unticked, enabled false and id and type "".
		if (checked == null){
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
		}
		
        frag_type = type;
        if(!frag_type.equals("chat_userlist")){
        	Log.d(TAG, "Invite checkmap count ---->" + cm.checkedMap.size());
        }
    }

    
    // Returns the live static array, where unticked rows hold "" rather than being left out.
    public String[] getCheckedId(){
    	return checked_id;
    }
    
    // Same layout as getCheckedId: entry i is the type of row i when ticked, else "".
    public String[] getCheckedType(){
    	return checked_type;
    }
    
    // Ticks only installed USER rows other than the logged-in user. For rows [PART, USER a, USER
    // self, USER b no-install], only a is ticked and the map size is 1.
    public void setCheckedAll(){
    	for(int i=0; i<listArray.size(); i++){
			if(!listArray.get(i).getInstallFlag().equals("no-install")){
		    	if(listArray.get(i).getType().equals("USER") && !listArray.get(i).getId().equals(login_id)){
		    		checked[i] = true;
					checked_id[i] = listArray.get(i).getId();
					checked_type[i] = listArray.get(i).getType();
					// Key and value are both the user id, so a repeated tick of the same user
					// leaves one entry.
					cm.checkedMap.put(listArray.get(i).getId(), listArray.get(i).getId());
		    	}
			}
    	}
    	Log.d(TAG, "talkInviteListAdapter checkmap countAll ---->" + cm.checkedMap.size());
    	setDataChanged();
    }
    
    // Uses the same filter as setCheckedAll, so rows it never ticks are left as they are.
    public void setUnCheckedAll(){
    	for(int i=0; i<listArray.size(); i++){
			if(!listArray.get(i).getInstallFlag().equals("no-install")){
		    	if(listArray.get(i).getType().equals("USER") && !listArray.get(i).getId().equals(login_id)){
					checked[i] = false;
					checked_id[i] = "";
					checked_type[i] = "";
					try{
						// Removing an absent key is harmless; the catch only guards the call.
						cm.checkedMap.remove(listArray.get(i).getId());
					} catch(Exception e){
					}
		    	}
			}
    	}
    	Log.d(TAG, "talkInviteListAdapter checkmap UNcountAll ---->" + cm.checkedMap.size());
    	setDataChanged();
    }
    
    
    // One row ticked or unticked, kept the way setCheckedAll and setUnCheckedAll keep all rows.
    public View.OnClickListener checkClickListener = new View.OnClickListener(){
    	public void onClick(View v){
    		// The position comes from the holder tagged on the checkbox in getView, because a
    		// recycled row view may now show a different index.
    		int i = ((ViewHolder) v.getTag()).position;
    		checked[i] = ((CheckBox) v).isChecked();
    		checked_id[i] = checked[i] ? listArray.get(i).getId() : "";
    		checked_type[i] = checked[i] ? listArray.get(i).getType() : "";
    		if(checked[i]) cm.checkedMap.put(checked_id[i], checked_id[i]);
    		else cm.checkedMap.remove(listArray.get(i).getId());
    		// The "(n)" label of the page holding this list, written as select-all writes it.
    		View page = v;
    		while(page.getParent() instanceof View && page.findViewById(R.id.talklist_chat_count) == null) page = (View) page.getParent();
    		TextView count = (TextView) page.findViewById(R.id.talklist_chat_count);
    		if(count != null) count.setText("("+cm.checkedMap.size()+")");
    	}
    };

    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public Object getItem(int i) {
        return listArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids are not stable when the list is refilled.
        return i;
    }

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		
		ViewHolder holder = null;
		
    	if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
    		
    	}
    	
		AlrimDataModel dataModel = listArray.get(position);
		
		// Chat list rows reuse the convertView and its holder, because every row in this mode uses
		// the same layout.
		if (frag_type.equals("talklist")){
			if(view == null){
				inflater = LayoutInflater.from(parent.getContext());
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.talklist_item, parent, false);

				holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
				holder.tv_name = (TextView) view.findViewById(R.id.tv_talklist_name);
				holder.tv_date = (TextView) view.findViewById(R.id.tv_talklist_date);
				holder.tv_message = (TextView) view.findViewById(R.id.tv_talklist_msg);
				holder.tv_count = (TextView) view.findViewById(R.id.tv_talklist_count);
				holder.tv_rcp_count = (TextView) view.findViewById(R.id.tv_talklist_rcp_count);
				
				// The holder is also tagged on the image view; the talklist path itself sets no
				// click listener on it.
				holder.iv_image.setTag(holder);
				view.setTag(holder);
			} else{
				holder = (ViewHolder) view.getTag();
			}
			
			name = dataModel.getName();
			
			if(name.equals("no-name")){
				name = mActivity.getString(R.string.empty_chat_name);
			}

			int name_length = 0;
			try{
				// Inside this branch the limit is always 12. A 20-character name becomes 16
				// characters plus "..". A name of 13 to 16 characters makes substring throw, and
				// the catch logs it and keeps the name whole.
				if(frag_type.equals("talklist")) name_length = 12;
				else name_length = 18;
				if(name.length() > name_length){
					name = name.substring(0, 16) + "..";
				}
			}catch(Exception e){
				Log.e("TAG", "Exc : "+e);
			}
			
			holder.tv_name.setText(name);
			holder.position = position;

			String message = dataModel.getMessage();
			String date = dataModel.getDate();
			String count = dataModel.getCount();
			String rcp_count = dataModel.getRcpCount();
			
			String file_url = "";
			
			if(message.equals("no-message"))
				message = "";
			if(date.equals("no-date"))
				date = "";
			
			// A second cut to 10 characters plus "..". An 18-character result from above therefore
			// ends up as 12 characters on screen.
			if(name.length() > 10){
				name = name.substring(0,10) + "..";
			}
			
			if(message.length() > 20){
				message = message.substring(0, 20) + "..";
			}

			holder.tv_message.setText(message);
			holder.tv_date.setText(date);
			holder.tv_name.setText(name);
			
			// A count of "0" hides the unread badge; any other text is shown as is.
			if(count.equals("0")){
				holder.tv_count.setVisibility(View.GONE);
			}
			else{
				holder.tv_count.setVisibility(View.VISIBLE);
				holder.tv_count.setText(count);
			}
			
			Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getName());
			Log.d(TAG, "fileUrl ---------------------------------------------------------->" + dataModel.getFilename());
			
			// rcp_count must be numeric or parseInt throws. Below 2, the row shows the single
			// partner's photo, or person_icon for "no-image". At 2 or more, it shows people_icon
			// and the count.
			if(Integer.parseInt(rcp_count) < 2){
				holder.tv_rcp_count.setVisibility(View.GONE);
				// IMAGE
				if(!dataModel.getFilename().equals("no-image")){
					file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
					// With false, the loader does not measure the view's actual size when choosing
					// a decode size; imageLoadingListener receives the result.
					ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
					imageLoader.displayImage(file_url, imageAware, options, imageLoadingListener);
				} else{
					holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
				}
			} else{
				holder.tv_rcp_count.setText(rcp_count);
				holder.tv_rcp_count.setVisibility(View.VISIBLE);
				holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.people_icon));
			}
		} else{
			// Member lists reuse views. The two modes differ only in the row layout, and the
			// shared USER binding below fills the other fields.
			if(frag_type.equals("chat_userlist") || frag_type.equals("lpress_userlist")){
				if(view == null){
					inflater = LayoutInflater.from(parent.getContext());
					holder = new ViewHolder();
					
					if(frag_type.equals("chat_userlist")) view = inflater.inflate(R.layout.talk_item_userlist, parent, false); 
					else view = inflater.inflate(R.layout.talk_item_userlist2, parent, false); 
					
					holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);
					
					holder.iv_image.setTag(holder);
					view.setTag(holder);
				} else{
					holder = (ViewHolder) view.getTag();
				}
				
				name = dataModel.getName();
				
				int name_length = 0;
				if(frag_type.equals("talklist")) name_length = 12;
				else name_length = 18;
				// Here the limit is 18, so a 25-character name becomes its first 16 characters
				// plus "..", 18 in all.
				if(name.length() > name_length){
					name = name.substring(0, 16) + "..";
				}
				
				holder.tv_name.setText(name);
				holder.position = position;
			}else if(frag_type.equals("search")){
				// Search rows use the same layout as address USER rows, but no checkbox listener
				// is attached.
				if(view == null){
					inflater = LayoutInflater.from(parent.getContext());
					holder = new ViewHolder();
					view = inflater.inflate(R.layout.talk_item, parent, false);
					
					holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);
					
					holder.iv_image.setTag(holder);
					view.setTag(holder);
				} else{
					holder = (ViewHolder) view.getTag();
				}
				
				name = dataModel.getName();
				
				int name_length = 0;
				if(frag_type.equals("talklist")) name_length = 12;
				else name_length = 18;
				if(name.length() > name_length){
					name = name.substring(0, 16) + "..";
				}
				
				holder.tv_name.setText(name);
				holder.position = position;
			} else if(frag_type.equals("addr") || frag_type.equals("addr_search") || frag_type.equals("campus")){
				
				// A new view is inflated on every call, with convertView ignored, because USER
				// rows and group rows use different layouts and a recycled view could have the
				// other one.
				inflater = LayoutInflater.from(parent.getContext());
				holder = new ViewHolder();
				part_type = dataModel.getType();
				if(part_type.equals("USER")){
					view = inflater.inflate(R.layout.talk_item, parent, false);
					holder.iv_image = (ImageView) view.findViewById(R.id.iv_talk_image);
					holder.tv_id = (TextView) view.findViewById(R.id.tv_useritem_usr_id);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_useritem_name);
					holder.tv_part_name = (TextView) view.findViewById(R.id.tv_useritem_part_name);
					holder.tv_grade = (TextView) view.findViewById(R.id.tv_useritem_grade);
					holder.tv_comment = (TextView) view.findViewById(R.id.tv_useritem_comment);
					// Only address and campus USER rows have a checkbox; its holder tag carries
					// the position that checkClickListener reads.
					holder.cb_selector = (CheckBox) view.findViewById(R.id.cb_selector);
					holder.position = position;
					
					name = dataModel.getName();
					
					int name_length = 0;
					if(frag_type.equals("talklist")) name_length = 12;
					else name_length = 18;
					if(name.length() > name_length){
						name = name.substring(0, 16) + "..";
					}
					
					holder.tv_name.setText(name);
					holder.cb_selector.setTag(holder);
					holder.cb_selector.setOnClickListener(checkClickListener);
					holder.iv_image.setTag(holder);
					
					// Users without the app are greyed, their checkbox is hidden and the row is
					// marked not enabled.
					if(dataModel.getInstallFlag().equals("no-install")){
						holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
						holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
						
						if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
							holder.cb_selector.setVisibility(View.GONE);
							check_is_enabled[position] = false;
						}
					} else{
						check_is_enabled[position] = true;
						if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
							holder.cb_selector.setVisibility(View.VISIBLE);
							// The view is newly inflated, so its checkbox state must be restored
							// from checked[position] each time.
							holder.cb_selector.setChecked(checked[position]);
						}
					}
				}else {
					// Group rows, meaning every type other than USER, use the folder-style layout.
					view = inflater.inflate(R.layout.talk_pre_item, parent, false);
					
					holder.ll_campus = (LinearLayout) view.findViewById(R.id.ll_campus);
					holder.tv_univ = (TextView) view.findViewById(R.id.tv_pre_univ);
					holder.tv_term = (TextView) view.findViewById(R.id.tv_pre_term);
					holder.ll_name = (LinearLayout) view.findViewById(R.id.ll_item_name);
					holder.tv_name = (TextView) view.findViewById(R.id.tv_pre_name);
					holder.tv_class = (TextView) view.findViewById(R.id.tv_pre_class);
					holder.tv_count = (TextView) view.findViewById(R.id.tv_pre_count);
					holder.iv_image = (ImageView) view.findViewById(R.id.iv_pre_image);

					holder.position = position;
					
					name = dataModel.getName();

					int name_length = 0;
					if(frag_type.equals("talklist")) name_length = 12;
					else name_length = 18;
					if(name.length() > name_length){
						name = name.substring(0, 16) + "..";
					}
					
					holder.tv_name.setText(name);
					// The class is shown in parentheses unless it is "", "-" or "G".
					if(!dataModel.getLectClass().equals("") && !dataModel.getLectClass().equals("-") &&!dataModel.getLectClass().equals("G"))
						holder.tv_class.setText("(" + dataModel.getLectClass() + ")");
					
					// The address modes hide the campus header. Campus mode shows university and
					// term only when both the message and date fields are non-empty and not "-".
					if(frag_type.equals("addr") || frag_type.equals("addr_search")){
						holder.ll_campus.setVisibility(View.GONE);
						holder.tv_univ.setVisibility(View.GONE);
						holder.tv_term.setVisibility(View.GONE);
					} else{
						if(!dataModel.getMessage().equals("-") && !dataModel.getDate().equals("-")){
							if(!dataModel.getMessage().equals("") && !dataModel.getDate().equals("")){
								if(dataModel.getMessage().equals("S")) holder.tv_univ.setText(mActivity.getString(R.string.university));
								else if(dataModel.getMessage().equals("G")) holder.tv_univ.setText(mActivity.getString(R.string.university));
								
								holder.tv_term.setText(dataModel.getDate()+mActivity.getString(R.string.campus_term));
							} else{
								holder.ll_campus.setVisibility(View.GONE);
								holder.tv_univ.setVisibility(View.GONE);
								holder.tv_term.setVisibility(View.GONE);
							}
						} else{
							holder.ll_campus.setVisibility(View.GONE);
							holder.tv_univ.setVisibility(View.GONE);
							holder.tv_term.setVisibility(View.GONE);
						}
					}
				}
			}
			
			// Shared binding for USER rows in every mode except talklist. It fills id, grade,
			// part, comment and photo on top of the name set above.
			if(dataModel.getType().equals("USER")){
				holder.id = dataModel.getId();
				holder.type = dataModel.getType();
				if(dataModel.getInstallFlag().equals("no-install")){
					holder.tv_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
					holder.tv_part_name.setTextColor(mActivity.getResources().getColor(R.color.LightGray));
					
					if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
					}
				} else if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
				}

				// With TALK_VIEW_USR_ID set, the id shows in every mode unless it is "-".
				// Otherwise the address modes hide it and the other modes follow the same "-"
				// rule.
				if(cm.TALK_VIEW_USR_ID){
					if(!dataModel.getId().equals("-")){
						holder.tv_id.setText(dataModel.getId());
					} else{
						holder.tv_id.setVisibility(View.GONE);
					}
				} else{
					if(frag_type.equals("addr") || frag_type.equals("addr_search")){
						holder.tv_id.setVisibility(View.GONE);
					} else{
						if(!dataModel.getId().equals("-")){
							holder.tv_id.setText(dataModel.getId());
						} else{
							holder.tv_id.setVisibility(View.GONE);
						}
					}
				}
			
				if(!dataModel.getGrade().equals("-")){
					holder.tv_grade.setText(dataModel.getGrade());
				}else{
					holder.tv_grade.setText("");
				}
				
				String part_name = dataModel.getPartName();
				// Part names over 16 characters are cut to 16 plus "..": a 20-character part name
				// shows 18 characters.
				if(part_name.length() > 16){
					part_name = part_name.substring(0, 16) + "..";
				}
					
				holder.tv_part_name.setText(part_name);
				String comment = dataModel.getComment();
				
				// "no-comment" is the placeholder for no comment; it is shown as empty text before
				// the 16-character cut.
				if(dataModel.getComment().equals("no-comment")){
					comment = "";
				}

				if(comment.length() > 16){
					comment = comment.substring(0, 16) + "..";
				}
				
				holder.tv_comment.setText(comment);
				
				// "no-image" gets the default person icon; "-" skips image loading and leaves the
				// ImageView as it was.
				if(dataModel.getFilename().equals("no-image")){
					holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
				} else if(!dataModel.getFilename().equals("-")){
					String file_url = mActivity.getString(R.string.profile_url) + dataModel.getFilename();
					ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
					imageLoader.displayImage(file_url, imageAware, options, imageLoadingListener);
				}
				
				// Tapping the photo opens the user's Profile; the position is read from the
				// image's holder tag, for the same recycling reason as the checkbox.
				holder.iv_image.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						int position = holder.position;
						AlrimDataModel model = listArray.get(position);
						
		        	    Intent intent = new Intent(mActivity, Profile.class);
		        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		        	               | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	    intent.putExtra("usr_id", model.getId());
		        	    intent.putExtra("name", model.getName());
		        	    mActivity.startActivity(intent);
		        	    mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
					}});
				
				if(!frag_type.equals("chat_userlist") && !frag_type.equals("lpress_userlist")){
				}
					
			} else{
				// A BEFORE_PART row acts as a header: the campus block and count are hidden and
				// the name is enlarged and set to bottom gravity.
				if(dataModel.getType().equals("BEFORE_PART")){
					holder.ll_campus.setVisibility(View.GONE);
					holder.tv_univ.setVisibility(View.GONE);
					holder.tv_term.setVisibility(View.GONE);
					holder.tv_count.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.BOTTOM;
					holder.tv_name.setLayoutParams(params);
					holder.tv_name.setTextSize(20);
				}
				if(dataModel.getType().equals("PART_MY"))	holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.folder_green_icon));
				
				// With TALK_VIEW_PART_COUNT set, counts other than "no" and "0" are shown.
				// Otherwise the count is hidden and the name block gets a 5-pixel top margin.
				if(cm.TALK_VIEW_PART_COUNT){
					if(!dataModel.getCount().equals("no") && !dataModel.getCount().equals("0")){
						holder.tv_count.setText(dataModel.getCount());
					}else{
						holder.tv_count.setVisibility(View.GONE);
					}
				}else {
					holder.tv_count.setVisibility(View.GONE);
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparams.setMargins(0, 5, 0, 0);
					holder.ll_name.setLayoutParams(lparams);
				}
			}
			// Retagged here because the address branch creates a fresh holder for each inflated
			// view.
			view.setTag(holder);
		}
		// Every row gets both listeners; each listener checks frag_type itself and does nothing in
		// modes it does not handle.
		view.setOnClickListener(viewClickListener);
		view.setOnLongClickListener(viewLongClickListener);
		return view;
	}
	
    // 뷰 클릭시
    public View.OnClickListener viewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	ViewHolder holder = (ViewHolder) v.getTag();
        	int position = holder.position;
        	AlrimDataModel model = listArray.get(position);
        	
        	// In the address modes, a group row fetches its children from talk_part_list/addr,
        	// while a USER row opens that user's Profile.
        	if(frag_type.equals("addr") || frag_type.equals("addr_search")){
            	if(!model.getType().equals("USER")){
    				String part_code = model.getId();
    				String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/addr";
    				
					// Returning from the user's own part: BEFORE_PART sends an empty part code,
					// which requests the top level, and the flag is cleared.
					if(model.getType().equals("BEFORE_PART") && my_part_flag){
						part_code = "";
						my_part_flag = false;
					}
					// Opening PART_MY clears the search box and sets my_part_flag, so the next
					// BEFORE_PART click goes back to the top.
					if(model.getType().equals("PART_MY")){
						((EditText)mActivity.findViewById(R.id.et_talklist_search)).setText("");
						my_part_flag = true;
					}
					
					// The row's que value is passed as lect_class, so it decides whether
					// onAsyncPost sends part_code or lect_id and lect_class.
					onAsyncPost(mUrl, part_code, model.getQue());
        		} else{
        	        Intent intent = new Intent(mActivity, Profile.class);
        	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        	                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	        intent.putExtra("usr_id", model.getId());
        	        intent.putExtra("name", model.getName());
        	        mActivity.startActivity(intent);
        	        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
        		}
        	} else if(frag_type.equals("campus")){
            	if(!model.getType().equals("USER")){
    				String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/campus";
            		onAsyncPost(mUrl, model.getId(), model.getQue());
        		} else{
        	        Intent intent = new Intent(mActivity, Profile.class);
        	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        	                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	        intent.putExtra("usr_id", model.getId());
        	        intent.putExtra("name", model.getName());
        	        mActivity.startActivity(intent);
        	        mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
        		}
    		}
        	else if(frag_type.equals("talklist")){
        		Intent intent = null;
        		intent = new Intent(mActivity, TalkRoom.class);
				Log.d(TAG, "model.getId() ----------------------------->" + model.getId());
                intent.putExtra("talk_id", model.getId());
                if(Integer.parseInt(model.getRcpCount()) < 2)
                	intent.putExtra("name", model.getName());
                else
                	intent.putExtra("name", mActivity.getString(R.string.group_chat));
                mActivity.startActivity(intent);
                mActivity.finish();
                
                // Devices before Jelly Bean get the system fade; later ones get the app's panel
                // animation.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                	mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
                else
                	mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
        	}
        }
    };
    
    // Any open progress dialog is dismissed before a new one is shown, so at most one spinner
    // belongs to this adapter. The reply arrives in processFinish through the delegate.
    public void onAsyncPost(String mUrl, String part_code, String lect_class){
		if(dialog != null){
			if(dialog.isShowing()) dialog.dismiss();
		}
		
		dialog = cm.new TransparentProgressDialog(mActivity, R.drawable.progress);
		dialog.show();
		
		HashMap<String, String> mData = new HashMap<String, String>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
		// usr_id is read again from preferences rather than from the field.
		String usr_id = prefs.getString("usr_id", "");
    	mData.put("usr_id", usr_id);
    	// Example: lect_class "" gives part_code=X; lect_class "0" with part_code "-" gives
    	// lect_id "" and lect_class "0". In talklist mode the code is sent as talk_id.
    	if(frag_type.equals("talklist")) mData.put("talk_id", part_code);
    	else {
    		if(lect_class.equals("")) mData.put("part_code", part_code);
    		else {
    			mData.put("lect_id", part_code.equals("-") ? "" : part_code);
    			mData.put("lect_class", lect_class);
    		}
    	}
		asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
		asyncPost.delegate = asyncResponse;
		asyncPost.execute(mUrl);
    }
    
    // long 클릭 이벤트
    public View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
        	// Only the talk list has a long-press menu, and only there is the press consumed, so
        	// releasing it does not also click the row.
        	if(frag_type.equals("talklist")){
        		ViewHolder holder = (ViewHolder) v.getTag();
	        	int position = holder.position;
	        	final AlrimDataModel model = listArray.get(position);
		        
	    		// The menu offers open, member list, notification toggle and exit, in that order;
	    		// item indexes 0 to 3 in the switch follow this array.
	    		final AlertDialog.Builder menuAleart = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
	    		final String menuList[] = { mActivity.getString(R.string.opt_open), mActivity.getString(R.string.talk_receiverlist),
	    				mActivity.getString(R.string.talk_alrim_flag), mActivity.getString(R.string.talk_exit) };
	    		final String alrimList[] = { mActivity.getString(R.string.talk_alrim_on), mActivity.getString(R.string.talk_alrim_off)};
	    		
	    		menuAleart.setTitle(model.getName());
	    		menuAleart.setItems(menuList, new DialogInterface.OnClickListener() {
	      		  @Override
	      		  public void onClick(DialogInterface dialog, int item) {
	      			  switch(item){
	      			  	case 0:{
	      			  		Intent intent = null;
	      			  		intent = new Intent(mActivity, TalkRoom.class);
	      			  		Log.d(TAG, "model.getId() ----------------------------->" + model.getId());
	      			  		intent.putExtra("talk_id", model.getId());
	      			  		if(Integer.parseInt(model.getRcpCount()) < 2)
	                        	intent.putExtra("name", model.getName());
	                        else
	                        	intent.putExtra("name", mActivity.getString(R.string.group_chat));
	      			  		mActivity.startActivity(intent);
	      			  		mActivity.finish();
	      			  		
	      			  		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	      			  			mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
	      			  		else
	      			  			mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
	      			  		break;
	      			  		}
	      			  	// The member list opens for a result in chat_userlist mode for this chat.
	      			  	case 1:{
	      			  		Intent intent = new Intent(mActivity, TalkUserList.class);
	      			  		intent.putExtra("talk_id", model.getId());
	        				intent.putExtra("frag_type", "chat_userlist");
	        				mActivity.startActivityForResult(intent, 0);
	        				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	      			  			mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
	      			  		else
	      			  			mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
	      			  		break;
	      			  		}
	      			  	case 2:{
	      			  		// The same builder is reused: its items are replaced with the on/off
	      			  		// choices and a second dialog is shown on top.
	      			  		menuAleart.setTitle(model.getName());
	    		    		menuAleart.setItems(alrimList, new DialogInterface.OnClickListener() {
	    		      		  @Override
	    		      		  public void onClick(DialogInterface dialog, int item) {
	    		      			  String url = "";
	    		      			  switch(item){
	    			      			  	case 0:{
	    			      			  		// option_flag is set before posting so that
	    			      			  		// processFinish shows the matching notification alert.
	    			      			  		option_flag = "alrim_on";
	    			      			  		url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_on";
	    			      			  		onAsyncPost(url, model.getId(), "");
	    			      			  		break;
	    		    					}
	    			      			  	case 1:{
	    			      			  		option_flag = "alrim_off";
	    			      			  		url = mActivity.getString(R.string.base_url) + "talk_chat_options/alrim_off";
	    			      			  		onAsyncPost(url, model.getId(), "");
	    			      			  		break;
	    		    					}
	    		      			  }
	    		    		  	  }
	    		    		  	});
	    		    		
	    		    			AlertDialog menuDrop = menuAleart.create();
	    		    			menuDrop.show();
	      			  		break;
	      			  		}
	      			  	case 3:{	// talk_chat_options/exit
	      			  		// Exit records the chat id in talk_id; processFinish uses it to delete
	      			  		// the local chat once the server replies.
	      			  		option_flag = "exit";
	      			  		String url = mActivity.getString(R.string.base_url) + "talk_chat_options/exit";
	      			  		onAsyncPost(url, model.getId(), "");
	      			  		talk_id = model.getId();
	      			  		break;
	    					}
	      			  }
	    		  	  }
	    		  	});
	    		
	    			AlertDialog menuDrop = menuAleart.create();
	    			menuDrop.show();
        		}
        	return frag_type.equals("talklist");
		}
    };
    
    @SuppressWarnings("deprecation")
	@Override
	public void processFinish(String output) {
    	
		// Any reply, empty or not, first dismisses the progress dialog from onAsyncPost.
		if(dialog != null){
			if(dialog.isShowing()) dialog.dismiss();
		}
		
		Log.e(TAG, "Talklist Adapter --- output -------------------------------------------------->" + output);
		
		if(!output.equals("")){
			Commons parser = new Commons();
			
			// In talklist mode, the reply body is not parsed: the outcome is chosen by option_flag
			// alone.
			if(frag_type.equals("talklist")){
				if(dialog.isShowing()) dialog.dismiss();
				if(option_flag.equals("exit")){
					// After exit, the chat is removed locally, talk_id is cleared and TalkFrame is
					// restarted on its talklist page.
					db.delete(talk_id);
					talk_id = "";
					Intent intent = new Intent(mActivity.getApplicationContext(), TalkFrame.class);
					intent.putExtra("slide_toggle", "talklist");
	        		mActivity.startActivity(intent);
	        		mActivity.overridePendingTransition(0, 0);
	    			mActivity.finish();
				}
				else if(option_flag.equals("alrim_on")){
		    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
		    		alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_on_alert)).setCancelable(
		    				false).setPositiveButton(mActivity.getString(R.string.confirm),
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int id) {
		    						dialog.cancel();
		    					}
		    				});
		    			AlertDialog alert = alt_bld.create();
		    			alert.show();
				}
				else{
		    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
		    		alt_bld.setMessage(mActivity.getString(R.string.talk_alrim_off_alert)).setCancelable(
		    				false).setPositiveButton(mActivity.getString(R.string.confirm),
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int id) {
		    						dialog.cancel();
		    					}
		    				});
		    			AlertDialog alert = alt_bld.create();
		    			alert.show();
				}
			}	
			else{
				try {
					// The reply is read as UTF-8 XML. An encoding or parser IOException jumps to
					// the error alert below, after the list has already been cleared.
					InputStream stream = new ByteArrayInputStream(output.getBytes("utf-8"));
					Document doc = parser.getDocument(stream);
					
					// Rows are cleared before parsing, so the list is replaced, not appended to.
					listArray.clear();
					if(listArray == null){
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
					
					item_count = node_item.getLength();

					// The result code is the "code" value under the first "neo" element; "00" is
					// the value checked further down.
					Element e = (Element) node.item(0);
					code = parser.getValue(e, "code");
					
					// For an invite reply, the new chat id is taken from TALK_ID when present,
					// TalkRoom is opened and every activity in actList is finished.
					if(option_flag.equals("invite")){
						NodeList node_talk_id = doc.getElementsByTagName("TALK_ID");
						try{
							talk_id = node_talk_id.item(0).getFirstChild().getNodeValue();
						} catch (Exception ex){}
						Intent intent = new Intent(mActivity.getApplicationContext(), TalkRoom.class);
						intent.putExtra("talk_id", talk_id);
						intent.putExtra("receive_ids", "");
						mActivity.startActivity(intent);
						
						for(int i=0; i<cm.actList.size(); i++){
							cm.actList.get(i).finish();
						}
						
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		      			  	mActivity.overridePendingTransition(android.R.anim.fade_in, 0);
		      			else
		      			  	mActivity.overridePendingTransition(R.anim.mini_apps_edit_panel_show_anim, 0);
					}
					else{
						// Items are matched by index across the tag lists, so the i-th ID, COUNT,
						// TYPE and INSTALL_FG belong to the same row.
						for(int i = 0; i<item_count; i++){
							
							id = node_id.item(i).getFirstChild().getNodeValue();
							count = node_count.item(i).getFirstChild().getNodeValue();
							part_type = node_type.item(i).getFirstChild().getNodeValue();
							install_fg = node_install.item(i).getFirstChild().getNodeValue();
							
							// The user's own row is marked "no-install", so it gets no checkbox
							// and select-all skips it.
							if(id.equals(usr_id)) install_fg = "no-install";
							
							// Missing or empty university, term and class values default to "".
							try{ univ_type = node_univ.item(i).getFirstChild().getNodeValue(); }
							catch(Exception ex){ univ_type = ""; }
							try{ term = node_term.item(i).getFirstChild().getNodeValue(); }
							catch(Exception ex){ term = ""; }
							try{ lect_class = node_lect_class.item(i).getFirstChild().getNodeValue(); }
							catch(Exception ex){ lect_class = "";}
							
							try{
								// When a list has no element at i, the field keeps the previous
								// row's value; an element present but empty falls into the catch
								// and gets the default.
								if(node_name.item(i) != null){
									name = node_name.item(i).getFirstChild().getNodeValue();
								}
							} catch(Exception ex){ name = "ERROR"; }
							
							try{
								if(node_filename.item(i) != null){
									filename = node_filename.item(i).getFirstChild().getNodeValue();
								}
							} catch(Exception ex){ filename = "no-image"; }
							
							try{
								if(node_comment.item(i) != null){
									comment = node_comment.item(i).getFirstChild().getNodeValue();
								}
							} catch(Exception ex){ comment = ""; }
							
							try{
								if(node_partname.item(i) != null){
									part_name = node_partname.item(i).getFirstChild().getNodeValue();
								}
							} catch(Exception ex){ part_name = ""; }
							
							try{
								if(node_grade.item(i) != null){
									grade = node_grade.item(i).getFirstChild().getNodeValue();
								}
							} catch(Exception ex){ grade = ""; }
							
							listArray.add(new AlrimDataModel(id, part_type, lect_class, name, "", count, term, install_fg, comment, univ_type, filename, grade, part_name));
						}
					}
				} catch (IOException ex) {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
		    		alt_bld.setMessage(mActivity.getString(R.string.get_data_error)).setCancelable(
		    				false).setPositiveButton(mActivity.getString(R.string.confirm),
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int id) {
		    						dialog.cancel();
		    					}
		    				});
		    			AlertDialog alert = alt_bld.create();
		    			alert.show();
				}
				
				// Only a reply with code "00" and a non-zero item count rebuilds the selection
				// arrays to the new list size and clears the check-all toggle. The list is redrawn
				// after any reply, since listArray was cleared and refilled.
				if(code.equals("00")){
					// A "00" reply with 0 items skips the rebuild, so the old arrays stay while
					// the list is now empty.
					if(item_count != 0){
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
						
						// cm.isChecked is cleared so the next check-all click ticks rather than
						// clears.
						cm.isChecked = false;
						setDataChanged();
					}
				}
				setDataChanged();
			}
		} else {
			// An empty reply offers End, which finishes every activity in actList, or Retry.
			if(dialog != null && dialog.isShowing()) dialog.dismiss();
			
    			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
        		alt_bld.setMessage(mActivity.getString(R.string.empty_output)).setCancelable(
        				false).setPositiveButton(mActivity.getString(R.string.end),
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {

        						for(int i=0; i<cm.actList.size(); i++){
        							cm.actList.get(i).finish();
        						}
        						dialog.cancel();
        					}
        				}).setNegativeButton(mActivity.getString(R.string.retry),
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						// Retry re-posts to the address list with part_type and lect_class
        						// "0". This sends lect_id=part_type (or "" for "-") and lect_class
        						// "0".
        						String mUrl = mActivity.getString(R.string.base_url) + "talk_part_list/addr";
        						onAsyncPost(mUrl, part_type, "0");
        						dialog.cancel();
        					}
        				});
        			AlertDialog alert = alt_bld.create();
        			alert.show();
		}
	}
	
	// Toggles on cm.isChecked: the first click ticks all eligible rows, the next clears them.
	public View.OnClickListener checkAllClickListener = new View.OnClickListener(){
		
		public void onClick(View v) {
			if(cm.isChecked){
				setUnCheckedAll();
				cm.isChecked = false;
			} else {
				setCheckedAll();
				cm.isChecked = true;
			}
		}
	};
	
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        public void onLoadingStarted(String imageUri, View view) {
        }
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }
        // The loaded bitmap is rounded with radius 100 by cm.setRoundCorner before it is shown.
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			int bitmap_width = loadedImage.getWidth();
			int bitmap_height = loadedImage.getHeight();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int display_width = displaymetrics.widthPixels;

			int input_height = (display_width * bitmap_height) / bitmap_width;
			ImageView imageView = (ImageView) view;
			loadedImage = cm.setRoundCorner(loadedImage, 100);
			imageView.setImageBitmap(loadedImage);

			// Redraws the list after each completed image load.
			notifyDataSetChanged();
        }
        public void onLoadingCancelled(String imageUri, View view) {
        }
	};
	
	public View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String receive_id = "", checked_id = "";
        	
        	// Keys and values in checkedMap are both the user id, so get(id) finds the same id.
        	// For ticks a and b the result is "a,b," with a trailing comma, in map iteration
        	// order.
        	for (String id : cm.checkedMap.values()) {
        		checked_id = "";
        		try{
        			checked_id = cm.checkedMap.get(id);
        		} catch(Exception ex){
        		}
        		if(!checked_id.equals("")){
        			receive_id += (checked_id + ",");
        		}
        	}
        	
        	Log.d(TAG, "invite receive_id ------------------------------->" + receive_id);
        	
    		// With nothing ticked, only an alert is shown and nothing is posted.
    		if(receive_id.equals("")){
    			AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.Sherlock___Theme_Light));
    			alt_bld.setMessage(mActivity.getString(R.string.talk_receive_unchecked)).setCancelable(
    					false).setPositiveButton(mActivity.getString(R.string.confirm),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    							dialog.cancel();
    						}
    					});
    				AlertDialog alert = alt_bld.create();
    				alert.show();
    		}
    		else{
    			Log.d(TAG, "talk_id --------------- invite ------------->" + talk_id);
	    		// option_flag "invite", set when the post is sent, makes processFinish take the
	    		// invite branch for its reply. That branch opens TalkRoom and finishes every
	    		// activity in actList. frag_type keeps the list's mode, so its rows still bind.
				HashMap<String, String> mData = new HashMap<String, String>();
				// The invite carries the current user, the chat from talk_id and the comma list of
				// invitees.
				mData.put("usr_id", usr_id);
				mData.put("talk_id", talk_id);
				mData.put("receive_ids", receive_id);
				
				// When GetConnectStatus reports no connection, nothing is posted and no message is
				// shown.
				if (cm.GetConnectStatus(mActivity.getApplicationContext())) {
					option_flag = "invite";
					asyncPost = cm.new AsyncPost(mData, mActivity.getApplicationContext());
					asyncPost.delegate = asyncResponse;
		
					// execute the task
					asyncPost.execute(mActivity.getString(R.string.base_url) + "talk_invite");
				}
    		}
		}
	};
	
	// Public wrapper so callers can refresh the list after changing rows or ticks.
	public void setDataChanged(){
		this.notifyDataSetChanged();
	}

    // One holder type for every layout: only the views found in the inflated layout are set, and
    // the rest stay null.
    private class ViewHolder {
    	/**
    	 * The adapter index the view was last bound to; every click listener reads it to find the
    	 * row.
    	 */
    	int position;
    	/**
    	 * id and type are set only for USER rows, in the shared USER binding.
    	 */
    	String id;
    	String type;
    	
    	ImageView iv_image;
    	TextView tv_id;
        TextView tv_name;
        TextView tv_comment;
        TextView tv_date;
        TextView tv_message;
        TextView tv_count;
        TextView tv_rcp_count;
        TextView tv_grade;
		TextView tv_part_name;
		CheckBox cb_selector;
		
		LinearLayout ll_campus;	
		LinearLayout ll_name;
		TextView tv_univ;
		TextView tv_term;
		TextView tv_class;
    }
}
