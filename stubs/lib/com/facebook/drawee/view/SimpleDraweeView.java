// Stand-in for Fresco's SimpleDraweeView: an ImageView that loads a file or http URI off the UI thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Each call decodes a file path or a java.net.URL on a new thread, with no cache; content URIs,
 * which Fresco loads, fail and show nothing.
 */
public class SimpleDraweeView extends ImageView {
    private Uri mUri;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(final Uri uri) {
        mUri = uri;
        new Thread() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                        bitmap = BitmapFactory.decodeFile(uri.getPath());
                    } else {
                        InputStream in = new URL(uri.toString()).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap loaded = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (loaded != null && uri.equals(mUri)) setImageBitmap(loaded);
                    }
                });
            }
        }.start();
    }
}
