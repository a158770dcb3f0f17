/*
 * Binds a list of AlrimDataModel rows to chat-room list items, inflating either a divider layout
 * or a message bubble for each row in getView and filling it from the model. Section 0 rows are
 * messages: a left-aligned bubble with name and profile picture when the sender differs from the
 * login id read in the constructor, a right-aligned bubble without them otherwise, and a divider
 * with an invite image when the sender id is "****". Section 1 rows show the model's date in the
 * divider layout. Profile pictures load asynchronously through the shared ImageLoader, and tapping
 * one opens the Profile activity for that sender; swapItems replaces the backing list and
 * refreshes the list.
 */
package com.ralbevia.kpush.extend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.kpush.R;
import com.ralbevia.kpush.activity.Commons;
import com.ralbevia.kpush.activity.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

// adapter class
@SuppressLint("SimpleDateFormat")
public class TalkRoomAdapter extends BaseAdapter {

	Commons cm = new Commons();
	Activity mActivity;
    /**
     * Backing rows; getCount, getItem, getView and the picture click handler all index straight
     * into this list, and swapItems replaces the whole reference.
     */
    public ArrayList<AlrimDataModel> listArray;
    Commons.AsyncPost asyncPost = null;
    Commons.TransparentProgressDialog dialog = null;
    DisplayImageOptions options = null;
	ImageLoader imageLoader = null;
	Display display;
	private static final String TAG = "TalkRoomAdapter";
	Commons.AsyncResponse asyncResponse = null;
	/**
	 * Sender id of the current user, compared with each message's sender id to choose incoming or
	 * outgoing styling; stays "" when the preference was never stored.
	 */
	String login_id = "";
	
	// URL pattern used to linkify message text
	Pattern urlPattern = Pattern.compile(
			"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public TalkRoomAdapter(Activity mActivity, ArrayList<AlrimDataModel> listArray) {
    	Log.d(TAG, "Construct AlrimListAdapter");
    	this.listArray = listArray;
    	this.mActivity = mActivity;
    	imageLoader = ImageLoader.getInstance();

		// Display options from Commons, reused for every profile picture request made in getView.
		options = cm.AIUConfig(mActivity.getApplicationContext());
		
		// 프리퍼런스
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
		// Missing key yields "", so every message with a non-empty sender id is then drawn as
		// incoming.
		login_id = pref.getString("login_id","");
    }

	// 한 화면에 나타낼 listview의 수
    @Override
    public int getCount() {
        return listArray.size();
    }
 
    // position 위치, ex : 3위치에 있는 텍스트가 어떤 텍스트인지 판단
    @Override
    public Object getItem(int position) {
    	return listArray.get(position);
    }
 
    // position 위치에 있는 아이템 id 가져옴
    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids are not stable across swapItems.
        return position;
    }
    
    // listadapter arraylist swap method
    public void swapItems(ArrayList<AlrimDataModel> listArray) {
    	// Swaps the reference rather than copying, then notifies the list so it asks for counts
    	// and views again from the new list.
    	this.listArray = listArray;
    	notifyDataSetChanged();
    }

	// ListView 를 길게 설정해주면 갯수를 내마음대로 설정해줄 수 있는데 그걸 조작해주는 것
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
    	final AlrimDataModel dataModel = listArray.get(position);
        View view = convertView;
    	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A fresh holder and a freshly inflated layout are made on every call; convertView is only
        // returned unchanged when the section is neither 0 nor 1.
        ViewHolder holder = new ViewHolder();
    	
        // 화면
        // 섹션
        if (dataModel.getSection() == 0) {

        	// 연락처 입력 메시지
        	if (dataModel.getSenderId().equals("****")) {
        		view = inflater.inflate(R.layout.talk_section, parent, false);
                holder.tv_section = (TextView) view.findViewById(R.id.talkroom_tv_section);
                
                holder.iv_invite = (ImageView) view.findViewById(R.id.invite_image);
                // Only the "****" message rows make the invite image visible; section 1 rows leave
                // it as the layout defines.
                holder.iv_invite.setVisibility(View.VISIBLE);
        	} else {
	        	// 메시지
	            view = inflater.inflate(R.layout.talk_bubble, parent, false);	
	            holder.ll_bubble = (LinearLayout) view.findViewById(R.id.talkroom_ll_bubble);	            
	            holder.ll_sub_message = (RelativeLayout) view.findViewById(R.id.talkroom_ll_sub_message);
	            holder.tv_name = (TextView) view.findViewById(R.id.talkroom_tv_name);
	            holder.tv_message = (TextView) view.findViewById(R.id.talkroom_tv_message);
	            holder.tv_date = (TextView) view.findViewById(R.id.talkroom_tv_date);
	            holder.tv_count = (TextView) view.findViewById(R.id.talkroom_tv_count);
                holder.iv_image = (ImageView) view.findViewById(R.id.talkroom_iv_image);
                // The holder is stored on the picture so the click listener can recover this row's
                // position from the clicked view.
                holder.iv_image.setTag(holder);
        	}
        } 
        // 입장, 날짜 구분선
        else if (dataModel.getSection() == 1) {
        	view = inflater.inflate(R.layout.talk_section, parent, false);
            holder.tv_section = (TextView) view.findViewById(R.id.talkroom_tv_section);
        }
        
        // Kept for the click handler, which looks up the model by this index at click time.
        holder.position = position;
        
        // 값
        // 섹션
        if (dataModel.getSection() == 0) {
        	
        	// 다른 사람이 보낸 메시지일 경우
            if (!dataModel.getSenderId().equals(login_id)) {
            	// 연락처 입력 메시지
            	if (dataModel.getSenderId().equals("****")) {
            		// "****" rows reuse the divider layout, so only tv_section exists here and the
            		// message text goes there.
            		holder.tv_section.setText(dataModel.getMessage());
            	} else {
                
                	// 메시지 내용
                    holder.tv_message.setText(dataModel.getMessage());
                    holder.tv_name.setText(dataModel.getName());
                    holder.tv_count.setText(dataModel.getCount());
                    
                    // 링크
                    String url = "http://";
                    Linkify.addLinks(holder.tv_message, urlPattern, url);
                    
                    // 시간 
                    String datetime = "";
            		try {
						// Parses the stored date-time string; if parsing throws, datetime stays ""
						// and the time label is blank.
						SimpleDateFormat date_format = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
						Date dt_date = date_format.parse(dataModel.getDatetime());
						SimpleDateFormat date_format2 = new SimpleDateFormat("a hh:mm");
						// Keeps only the locale's AM/PM marker and 12-hour time, e.g. 14:05
						// becomes the PM marker followed by 02:05.
						datetime = date_format2.format(dt_date);
					} catch (ParseException | java.text.ParseException e) {
					}
            		holder.tv_date.setText(datetime);
                    
            		// 정렬
      	            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      	            // Incoming bubbles hug the left side with a 20px gap on the right.
      	            ll_params.gravity = Gravity.LEFT;
      	            ll_params.setMargins(0, 0, 20, 0);
      	            holder.ll_bubble.setLayoutParams(ll_params);
      	            
      	            // 배경 이미지
	            	holder.ll_bubble.setBackgroundResource(R.drawable.msg_bubble_in_01);
      	            
      	           // 정렬
      	            ll_params.setMargins(20, 0, 0, 0);
      	            holder.ll_sub_message.setLayoutParams(ll_params);
      	            
      	            // 이름 보이기
      	            holder.tv_name.setVisibility(View.VISIBLE);
      	            holder.iv_image.setVisibility(View.VISIBLE);
      	            
      	            // 시간 위치 조정
      	            RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) holder.tv_date.getLayoutParams();
      	            // Incoming rows read name, time, count from left to right; since the layout is
      	            // newly inflated, these rules never stack on rules from an earlier row.
      	            rl_params.setMargins(5, 0, 0, 0);
      	            rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
      	            rl_params.addRule(RelativeLayout.RIGHT_OF, R.id.talkroom_tv_name);
      	            holder.tv_date.setLayoutParams(rl_params);
      	            
      	            // 숫자 위치 조정
      	            rl_params = (RelativeLayout.LayoutParams) holder.tv_count.getLayoutParams();
      	            rl_params.setMargins(10, 0, 0, 0);
      	            // Places the count just right of the time label.
      	            rl_params.addRule(RelativeLayout.RIGHT_OF, R.id.talkroom_tv_date);            
      	            rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
      	            holder.tv_count.setLayoutParams(rl_params);
                    
      	            // 이미지 리스너
      	            ImageLoadingListener imageloadingListener = new ImageLoadingListener() {
      	        	@Override
      	        	public void onLoadingStarted(String imageUri, View view) {        		
      	        	}
      	            @Override
      	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
      	            	// On any load failure the generic person icon is shown instead.
      	            	holder.iv_image.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.person_icon));
      	            }
      	            // Passes the loaded bitmap and 100 to cm.setRoundCorner and shows the returned
      	            // bitmap in the picture view.
      	            @Override
      	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      	        		
      	        		// 안드로이드 디스플레이 X, Y 구하기
      	        		int bitmapWidth = loadedImage.getWidth();
      	        		int bitmapHeight = loadedImage.getHeight();

      	        		DisplayMetrics displaymetrics = new DisplayMetrics();
      	        		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      	        		int display_width = displaymetrics.widthPixels;
      	        		int display_height = (display_width * bitmapHeight) / bitmapWidth;
      	        		
      	        		// setup the new rounded bitmap
      	        		Bitmap b = cm.setRoundCorner(loadedImage, 100);
      	        		// apply it to the view
      	        		holder.iv_image.setImageBitmap(b);
      	            }
      	            @Override
      	            public void onLoadingCancelled(String imageUri, View view) {
      	            }	          
      	            };
      	            
      	          // Picture address is the profile_url string resource followed by the sender id
      	          // and ".jpg".
      	          String image_url =  mActivity.getString(R.string.profile_url) + dataModel.getSenderId() + ".jpg";
      	          // The false flag tells the loader not to use the view's actual laid-out size
      	          // when sizing the image.
      	          ImageAware imageAware = new ImageViewAware(holder.iv_image, false);
      	          imageLoader.displayImage(image_url, imageAware, options, imageloadingListener);
                    
      	          holder.iv_image.setOnClickListener(new View.OnClickListener(){
      				
      				@Override
      				public void onClick(View v) {
      					// 클릭한 이미지
      					ViewHolder holder = (ViewHolder) v.getTag();
      					// The tag set when the bubble was inflated leads back to the row position,
      					// so the click resolves the model from the current list.
      					int position = holder.position;
      					AlrimDataModel model = listArray.get(position);

                        Intent intent = new Intent(mActivity , Profile.class);
                        intent.putExtra("usr_id" , model.getSenderId());
                        // Opens the sender's profile with request code 1 and a fade-in transition,
                        // passing the sender id under "usr_id".
                        mActivity.startActivityForResult(intent , 1);
                        mActivity.overridePendingTransition(android.R.anim.fade_in , 0);
      				}
      				
      			});              
            	}
            } else {
            	// 메시지 내용
                holder.tv_message.setText(dataModel.getMessage());
                holder.tv_name.setText(dataModel.getName());
                holder.tv_count.setText(dataModel.getCount());
                
                // 링크
                String url = "http://";
                Linkify.addLinks(holder.tv_message, urlPattern, url);
                
                // 시간 
                String datetime = "";
        		try {
					SimpleDateFormat date_format = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
					Date dt_date = date_format.parse(dataModel.getDatetime());
					SimpleDateFormat date_format2 = new SimpleDateFormat("a hh:mm");
					datetime = date_format2.format(dt_date);
				} catch (ParseException | java.text.ParseException e) {
				}
        		holder.tv_date.setText(datetime);
                
        		// 정렬
  	            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  	            // Outgoing bubbles hug the right side with a 20px gap on the left and use the
  	            // outgoing background.
  	            ll_params.gravity = Gravity.RIGHT;
  	            ll_params.setMargins(20, 0, 0, 0);
  	            holder.ll_bubble.setLayoutParams(ll_params);
  	            
  	            // 배경 이미지
  	            holder.ll_bubble.setBackgroundResource(R.drawable.msg_bubble_out_01);
  	            
  	           // 정렬
  	            ll_params.setMargins(0, 0, 20, 0);
  	            holder.ll_sub_message.setLayoutParams(ll_params);
  	            
  	            // 이름 숨기기
  	            holder.tv_name.setVisibility(View.GONE);
  	            // Own messages hide the name and picture, so no image is requested and no click
  	            // listener is set.
  	            holder.iv_image.setVisibility(View.GONE);
  	            
  	            // 시간 위치 조정
  	            RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) holder.tv_date.getLayoutParams();
  	            rl_params.setMargins(0, 0, 0, 3);
  	            // Time sits at the parent's right edge and the count directly to its left,
  	            // mirroring the incoming order.
  	            rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  	            rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
  	            holder.tv_date.setLayoutParams(rl_params);
  	            
  	            // 숫자 위치 조정
  	            rl_params = (RelativeLayout.LayoutParams) holder.tv_count.getLayoutParams();
  	            rl_params.setMargins(0, 0, 10, 0);
  	            rl_params.addRule(RelativeLayout.LEFT_OF, R.id.talkroom_tv_date);            
  	            rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
  	            holder.tv_count.setLayoutParams(rl_params);
            }
        } 
        // 날짜, 입장, 퇴장
        else if (dataModel.getSection() == 1) {
        	// Divider rows show the model's date text and ignore message, name and sender.
        	holder.tv_section.setText(dataModel.getDate());
        }
        
        // For a section value other than 0 or 1 nothing is inflated, so convertView is returned as
        // passed.
        return view;
    }

	/**
	 * Holds the views of one inflated row plus its position; it is stored only on the picture
	 * view, where the click listener reads it back.
	 */
	private class ViewHolder {
		TextView tv_date, tv_message, tv_count, tv_section, tv_name;
		ImageView iv_image, iv_invite;
		LinearLayout ll_bubble;
		RelativeLayout ll_sub_message;
		int position;
	}
}
