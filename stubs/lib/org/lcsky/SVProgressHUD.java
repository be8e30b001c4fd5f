// Stand-in for the SVProgressHUD library: a plain progress dialog that any thread may show or dismiss.
package org.lcsky;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SVProgressHUD {
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static volatile boolean sEnabled;
    private static ProgressDialog sDialog;

    public static void showInView(final Context context, final String message, final boolean modal) {
        sEnabled = true;
        sMain.post(new Runnable() {
            public void run() {
                if (!sEnabled || (context instanceof Activity && ((Activity) context).isFinishing())) return;
                hide();
                sDialog = ProgressDialog.show(context, null, message, true, !modal);
            }
        });
    }

    public static void dismiss(Context context) {
        sEnabled = false;
        sMain.post(new Runnable() {
            public void run() {
                if (!sEnabled) hide();
            }
        });
    }

    public static boolean getEnabled() {
        return sEnabled;
    }

    private static void hide() {
        if (sDialog != null && sDialog.isShowing()) {
            try {
                sDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
        }
        sDialog = null;
    }
}
