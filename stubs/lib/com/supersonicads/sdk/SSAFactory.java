// Stand-in for Supersonic's factory.
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {
    private static SSAPublisher sPublisher;

    public static SSAPublisher getPublisherInstance(Activity activity) {
        if (sPublisher == null) sPublisher = new SSAPublisher();
        return sPublisher;
    }
}
