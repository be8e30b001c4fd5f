// Stand-in for Supersonic's publisher: the offer wall shows nothing, credits nothing and reports itself closed.
package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.Map;

/**
 * The wall reports itself shown and then closed in one post and never credits, unlike
 * Supersonic's, which opens a screen.
 */
public class SSAPublisher {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void showOfferWall(String appKey, String userId, Map<String, String> extraParameters, final OnOfferWallListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onOWShowSuccess();
                listener.onOWAdClosed();
            }
        });
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void release(Activity activity) {
    }
}
