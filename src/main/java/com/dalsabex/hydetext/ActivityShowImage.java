/*
 * Shows the single picture named by the PICTURE_DETAIL intent extra and lets the user save it. The
 * drawee view gets the URI at once while a worker thread downloads the bitmap. On success the
 * drawee is hidden and the bitmap shown in a plain ImageView. The save action downloads the image
 * again on its own thread and stores it under a timestamped name, with the progress HUD showing
 * while the work runs.
 */
package com.dalsabex.hydetext;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.lcsky.SVProgressHUD;

public class ActivityShowImage extends ActionBarActivity {

	private static final String TAG = "ActivityShowImage";
	
	protected Application mApplication;
	
	SimpleDraweeView mImageView;
	ImageView mImageViewLoaded;
	
	Uri	imageUri;
	
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);
		
		mApplication = (Application) getApplicationContext();
		mContext = this;
		
		InitShowImage();
		
		// Uri.parse throws on null, so the extra must be present.
		final String uriString = getIntent().getStringExtra("PICTURE_DETAIL");
		imageUri = Uri.parse(uriString);
		Log.w(TAG, "Image URI : " + imageUri);
		mImageView.setImageURI( imageUri );
		SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_loading), true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				UTILS.GetBitmapFromURLWithCallback(uriString, new UTILS.OnCompleteListener(){
					
					@Override
					public void onComplete(boolean bSuccess, final Object object) {
						// The HUD is dismissed whether or not the download worked; only a Bitmap
						// result swaps the views.
						SVProgressHUD.dismiss(mContext);
						
						if ( bSuccess && object instanceof Bitmap ) {
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									mImageView.setVisibility(View.INVISIBLE);
									mImageViewLoaded.setVisibility(View.VISIBLE);
									mImageViewLoaded.setImageBitmap((Bitmap)object);
									Log.w(TAG, "Image Loaded...");
								}
							});
						}			
					}
				});
			}
		};
		thread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mApplication.bind();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}

	/**
	 * Looks up both image views and installs the toolbar; onCreate needs the views before it sets
	 * the URI.
	 */
	private void InitShowImage()
	{
		
		mImageViewLoaded = (ImageView)findViewById(R.id.iv_show_image_loaded);
		
		mImageView = (SimpleDraweeView) findViewById(R.id.iv_show_image);
		Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_show_image);
		setSupportActionBar(actionBarToolBar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_show_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean bResult = true;
		
		int id = item.getItemId();
		
		if (id == R.id.action_image_save) {
			// Save is ignored while a HUD is showing, so loading or an earlier save blocks a new
			// one.
			if ( !SVProgressHUD.getEnabled() ) {
				SVProgressHUD.showInView(mContext, "Saving..", true);
				Thread thread = new Thread() {
					
					@Override
					public void run() {
						try {
							Bitmap image = UTILS.GetBitmapFromURL(imageUri.toString());
							// The timestamp runs to the second, so saves made in different seconds
							// get different names.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
							String date = sdf.format(new Date());
							
							String filename = "attachment-" + date;
							UTILS.SaveImageUri(mContext, image, filename);
							UTILS.MakeToast(mContext, "Image saved.");
	
							SVProgressHUD.dismiss(mContext);
						} catch (Exception e) {
							e.printStackTrace();
							UTILS.MakeToast(mContext, "Image save failed.");
							SVProgressHUD.dismiss(mContext);
						}
					}
				};
				thread.start();
			}			
		} else if (id == android.R.id.home) {
			finish();
			
			bResult = true;
		} else {
			bResult = super.onOptionsItemSelected(item);
		}

		return bResult;
	}
}
