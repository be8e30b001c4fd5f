/*
 * Launches the app from whatever activity the manifest marks as launcher and follows each activity
 * started in turn to the one left in front. main() runs this single test through JUnit so it can
 * be started outside a test runner; it prints each failure's trace and exits with 0 only on
 * success.
 */
package com.dalsabex.hydetext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.lcsky.SVProgressHUD;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.ContactsProvider;

/**
 * The start (README): the server and contacts stand-ins, then the launcher activity of the manifest
 * under Robolectric; prints the screen in front and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.start(); // also registers the contacts and media stand-ins
        ContactsProvider.add("Alice Doe", "+1 212-555-0101");
        ContactsProvider.add("Bob Roe", "+1 415-555-0102", "+1 617-555-0103");

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity front = Robolectric.buildActivity(type, launcher).setup().get();
        // Host.next gives the activity the current front started, or null, so the loop ends on the
        // last activity in the chain.
        for (Activity next = Host.next(front); next != null; next = Host.next(front)) front = next;
        final long until = System.currentTimeMillis() + 5000;
        // The deadline ends the wait after 5 seconds even if the progress overlay stays on, so a
        // screen is captured either way.
        Host.waitFor(() -> !SVProgressHUD.getEnabled() || System.currentTimeMillis() > until);

        View screen = front.getWindow().getDecorView();
        System.out.println("In front: " + front.getClass().getSimpleName());
        for (String text : Host.texts(screen)) System.out.println("  " + text);

        // The bitmap takes the decor view's laid-out size; quality 100 has no effect for PNG,
        // which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The buildDir system property, when set, replaces target as the output folder.
        File png = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
