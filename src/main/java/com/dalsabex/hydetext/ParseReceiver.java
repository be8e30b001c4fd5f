/*
 * Turns incoming Parse pushes into either an in-app refresh or the base receiver's default
 * handling. onPushReceive first builds a short "sender, message" text with SetAlertMessage. It
 * then checks whether this app's package is in the foreground. If it is, and the screen held by
 * Application is the room list or a chat room, SetMessagesForeground fetches new messages on a
 * worker thread, toasts the text and refreshes that screen. Otherwise the push goes to
 * super.onPushReceive. mContext and mActivityManager are set at the start of each push, and the
 * helper methods read them afterwards.
 */
package com.dalsabex.hydetext;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	private static final String TAG = "ParseReceiver";
	private String messageWithNumber;
	ActivityManager mActivityManager;
	Context mContext;
	@Override
	protected void onPushReceive(Context context, Intent intent ) {
		// Must be assigned before SetAlertMessage, which reads string resources through mContext.
		mContext = context;
		Log.d(TAG, "Recieve Push : " + context.getPackageName() + ", " + intent);
		// The push's JSON payload is a string under the Parse data key; SetAlertMessage handles it
		// being null.
		String extra = intent.getExtras().getString("com.parse.Data");	    
	    SetAlertMessage(extra);
	    
	    // Must be set before either package helper runs, since both query it.
	    mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    String[] activePackages;
	    // Above SDK 20, foreground processes are read by importance; older versions read the
	    // package of the top running task instead.
	    if (Build.VERSION.SDK_INT > 20) {
	        activePackages = getActivePackages();
	    } else {
	        activePackages = getActivePackagesCompat();
	    }
	    boolean bRefreshMessages = false;
	    if (activePackages != null) {
			final int length = activePackages.length;
			for (int i = 0; i < length; i++) {
				// Compares against this app's own package name written as a literal.
				if (activePackages[i].equals("com.dalsabex.hydetext")) {
					bRefreshMessages = true;
					break;
				}
			}
		}
	    if(bRefreshMessages)
	    {
	    	Application application = (Application)mContext.getApplicationContext();
	    	// Only these two screens have a refresh method to call, so any other foreground screen
	    	// gets the default push handling.
	    	if(application.GetCurrentContext() instanceof ActivityRoomList || application.GetCurrentContext() instanceof ChatRoom)
	    	{
	    		// The fetch runs off the broadcast thread, and onPushReceive returns without
	    		// waiting for it.
	    		Thread thread = new Thread()
	    		{
	    			@Override
	    			public void run()
	    			{	    		
	    				SetMessagesForeground();
	    			}
	    		};
	    		thread.start();    		    	        
	        }
	    	else
	    	{
	    		super.onPushReceive( context, intent );
	    	}
	    }
	    else
	    {
	    	super.onPushReceive( context, intent );
	    }
	}
	
	/**
	 * The title is the saved room title if it is non-empty, else the contact name, else the
	 * formatted number. An alert over 20 characters keeps its first 17 plus "...", so "Hello
	 * there, how are you" becomes "Hello there, how ...".
	 */
	private void SetAlertMessage(String extra)
	{
		Log.d(TAG, "Extra : " + extra);
		if(extra == null)
		{
			messageWithNumber = mContext.getResources().getString(R.string.alert_new_message);
		}
		else
		{	
			try {
				JSONObject message = new JSONObject(extra);
				String alertMessage = message.getString("alert");
				String senderNumber = message.getJSONObject("payload").getString("from_number");
				String myNumber = message.getJSONObject("payload").getString("to_number");
				// The key joins sender and recipient numbers with a colon, in that order.
				String roomKey = senderNumber + ":" + myNumber;
				String userName = UTILS.GetContactName(mContext, senderNumber);
				if(!UTILS.GetRoomTitle(mContext, roomKey).equals(""))
				{
					userName = UTILS.GetRoomTitle(mContext, roomKey);
				}
				else if(userName == null)
				{
		    		userName = UTILS.PhoneNumberFormat(senderNumber);
		    	}
				if(alertMessage != null && alertMessage.length()>20)
					alertMessage = alertMessage.substring(0, 17) + "...";
				messageWithNumber = userName + "\n\t" + alertMessage;
			} catch (JSONException e) {
				e.printStackTrace();
				// A payload without its fields gets the generic text too.
				messageWithNumber = mContext.getResources().getString(R.string.alert_new_message);
			}
	    }
	}
	
	private void OpenAlertOnBackground(Context context, Intent intent)
	{
	}
	
	private void SetMessagesForeground()
	{
		// Requests "all" messages from USER_INFO.lastMessageId onward. The callback reads
		// messageWithNumber, which was set earlier in the same push.
		HerokuManager.instance().FetchUserdata("all", USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {
		
			@Override
			public void onComplete(boolean bSuccess, JSONObject obj) {
				if(!bSuccess)
				{
					Log.d(TAG, "Application is background : ");					
				}
				else
				{
					// The data is stored before the toast and the refresh, so the refreshed screen
					// shows it.
					ActivityRoomList.SetMessages(obj.optJSONObject("data"));
					Application application = (Application) mContext.getApplicationContext();
					UTILS.MakeToast(application.GetCurrentContext(), messageWithNumber);
					if (application.GetCurrentContext() instanceof ActivityRoomList) {
						Log.d(TAG, "Application is foreground : RoomList");						
						((ActivityRoomList) application.GetCurrentContext()).RefreshRoomList();
					} else if (application.GetCurrentContext() instanceof ChatRoom) {
						Log.d(TAG, "Application is foreground : ChatRoom");						
						((ChatRoom) application.GetCurrentContext()).RefreshMessages();
					}					
				}				
			}
		});
 	}
	/**
	 * Asks for only one task, so the result is a single-element array holding the top activity's
	 * package.
	 */
	String[] getActivePackagesCompat() {
	    final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
	    final ComponentName componentName = taskInfo.get(0).topActivity;
	    final String[] activePackages = new String[1];
	    activePackages[0] = componentName.getPackageName();
	    return activePackages;
	}

	/**
	 * Collects packages from every foreground-importance process. The set drops packages listed by
	 * more than one process.
	 */
	String[] getActivePackages() {
	    final Set<String> activePackages = new HashSet<String>();
	    final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
	    for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
	        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            activePackages.addAll(Arrays.asList(processInfo.pkgList));
	        }
	    }
	    return activePackages.toArray(new String[activePackages.size()]);
	}
}
