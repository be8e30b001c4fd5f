package com.github.curioustechizen.android.apppause;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

/**
 * An abstract {@link Application} class that callbacks for pause and resume when the app goes to the background (or comes to the foreground, for that matter). 
 * Clients should extend this class and implement the {@link #onAppPause()} and {@link #onAppResume()} listeners.
 */
public abstract class AbstractAppPauseApplication extends MultiDexApplication {
	
	@Override
	protected void attachBaseContext(Context context) {
		// MultiDex.install needs the base context, so it must follow this call.
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	
	/**
	 * Number of outstanding bind calls; every bind must be paired with exactly one unbind.
	 */
	private int mBoundCount =0;

	protected void bind() {
		
		// Resume fires only on the move from zero to one.
		if(mBoundCount == 0) {
			onAppResume();
		} 		
		mBoundCount++;
	}

	protected void unbind() {
		
		mBoundCount--;
		
		// Pause fires only when the count drops back to zero.
		if(mBoundCount == 0) {
			onAppPause();
		}

	}
	protected abstract void onAppPause();
	
	protected abstract void onAppResume();
}
