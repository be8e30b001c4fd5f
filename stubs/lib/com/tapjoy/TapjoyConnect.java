// Stand-in for Tapjoy: the connect succeeds, and the offer wall shows nothing, credits nothing and reports itself closed.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Connect always succeeds, and showOffers fires all four view callbacks in one post with no wall
 * shown, where Tapjoy opens its offer wall screen.
 */
public class TapjoyConnect {
    private static final int OFFER_WALL = 1;
    private static TapjoyConnect sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TapjoyViewNotifier mViewNotifier;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags,
                                            final TapjoyConnectNotifier notifier) {
        sInstance = new TapjoyConnect();
        sInstance.mHandler.post(new Runnable() {
            public void run() {
                notifier.connectSuccess();
            }
        });
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        mViewNotifier = notifier;
    }

    public void showOffers() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewNotifier == null) return;
                mViewNotifier.viewWillOpen(OFFER_WALL);
                mViewNotifier.viewDidOpen(OFFER_WALL);
                mViewNotifier.viewWillClose(OFFER_WALL);
                mViewNotifier.viewDidClose(OFFER_WALL);
            }
        });
    }
}
