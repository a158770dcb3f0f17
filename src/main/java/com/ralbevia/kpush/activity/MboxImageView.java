/*
 * Shows one image full screen with no title bar. The URL comes from the image_url extra of the
 * launching intent, and Universal Image Loader loads it into the ImageView with options from
 * Commons.AIUConfig. A failed load shows an alert whose button closes this screen. A completed
 * load reads the bitmap size and the screen metrics.
 */
package com.ralbevia.kpush.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralbevia.kpush.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

@SuppressLint("NewApi")
public class MboxImageView extends Activity {
	private ImageView iv_image;
	private String image_url = "";
	Commons cm = new Commons();
    Activity mContext = this;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before setContentView, because the framework rejects window feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.mbox_imageview);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// This is null if the launching intent has no image_url extra.
		image_url = getIntent().getStringExtra("image_url");
		
		iv_image = (ImageView) findViewById(R.id.iv_miv_image);
		ImageLoadingListener imageloadingListener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Sherlock___Theme_Light));
				alt_bld.setMessage(getString(R.string.load_image_failed)).setCancelable(false).setPositiveButton(getString(R.string.confirm), 
						new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	// Closes the viewer, since there is nothing to show when the load fails.
			        	finish();
			            dialog.cancel();
			        }
			    });
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				
				int bitmapWidth = loadedImage.getWidth(); 
			    int bitmapHeight = loadedImage.getHeight();
			    
			    DisplayMetrics displaymetrics = new DisplayMetrics(); 
			    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			    
			    int display_width = displaymetrics.widthPixels;
			    // This is the height that keeps the bitmap's aspect ratio at the full screen
			    // width. An 800x600 bitmap on a 1080-pixel-wide screen gives 600*1080/800 = 810.
			    // Multiplying first keeps the integer division from truncating the ratio to zero.
			    int display_height = bitmapHeight * display_width / bitmapWidth;
			    
			    
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		};
		ImageLoader imageLoader = ImageLoader.getInstance();
         
        DisplayImageOptions options = cm.AIUConfig(this);
         
        ImageAware imageAware = new ImageViewAware(iv_image, false);
        
        // Loading is asynchronous; the listener above reports the result on its own schedule,
        // after onCreate has returned.
        imageLoader.displayImage(image_url, imageAware, options, imageloadingListener);
	}
}
