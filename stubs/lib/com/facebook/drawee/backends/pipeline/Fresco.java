// Stand-in for Fresco: its image pipeline needs Android-only native libraries, so SimpleDraweeView loads by itself.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    public static void initialize(Context context) {
    }
}
