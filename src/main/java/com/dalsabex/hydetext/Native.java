/*
 * Passes a string array to CreateTokenFromNative in NativeLib, which is loaded once at class
 * setup, through one shared instance. Each call to instance() also lets the calling thread do
 * anything under StrictMode.
 */
package com.dalsabex.hydetext;

import android.os.StrictMode;

public class Native {

	private static final String TAG = "MainNative";

	
	private static Native fSingleton;

	public static synchronized Native instance() {
		if (fSingleton == null) {
			fSingleton = new Native();
		}
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		return fSingleton;
	}
	
	public String CreateToken(String[] message) {
		return CreateTokenFromNative(message);
	}
	

	static {
		System.loadLibrary("NativeLib");
	}
	
    

 	public native String CreateTokenFromNative(String[] message);
 	
}
