/*
 * Runs once per process before any screen. It fills the static USER_AGENT fields from the package
 * and the device, initialises Parse, and takes the Parse installation id as the device token. A
 * static application context serves code that has no Context of its own, such as UTILS. When
 * AbstractAppPauseApplication reports the app coming back to the front, onAppResume opens
 * ActivityPasscode if PASSCODE_USE is true.
 */
package com.dalsabex.hydetext;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.github.curioustechizen.android.apppause.AbstractAppPauseApplication;
import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Fills USER_AGENT, initialises Parse, keeps the screen in front, and shows the passcode lock when
 * the app comes back to the front with the passcode on.
 */
public class Application extends AbstractAppPauseApplication {
    private static final String TAG = "Application";

    /**
     * Static so that static helpers can reach a Context; it is null until onCreate has run.
     */
    private static Context mAppContext;
    private Context mCurrentContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();

        USER_AGENT.bundleName = getPackageName();
        try {
            // If the package cannot be found, bundleVersion stays unset and startup continues.
            USER_AGENT.bundleVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        USER_AGENT.model = Build.MODEL;
        USER_AGENT.osName = "Android";
        USER_AGENT.osVersion = Build.VERSION.RELEASE;

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        // This must follow Parse.initialize, because the installation comes from the initialised
        // library.
        USER_AGENT.deviceToken = ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    @Override
    public void bind() {
        super.bind();
    }

    @Override
    public void unbind() {
        super.unbind();
    }

    public void SetCurrentContext(Context context) {
        mCurrentContext = context;
    }

    public Context GetCurrentContext() {
        return mCurrentContext;
    }

    @Override
    protected void onAppResume() {
        // The preference is read on every resume, so switching the lock off in the settings takes
        // effect on the next return.
        if (getSharedPreferences(PREFERENCE.FILE_NAME, Context.MODE_PRIVATE).getBoolean(PREFERENCE.PASSCODE_USE, false)) {
            Intent intent = new Intent(this, ActivityPasscode.class);
            // NEW_TASK is required because the start comes from the application context, not from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onAppPause() {
        Log.d(TAG, "App paused");
    }
}
