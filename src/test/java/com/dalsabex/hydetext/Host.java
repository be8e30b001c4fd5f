package com.dalsabex.hydetext;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.lcsky.SVProgressHUD;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ContactsProvider;
import standin.Server;

/**
 * What the app runs on here: the server stand-in (started once), the contacts stand-in, the main
 * looper, and the activities that the app starts.
 */
final class Host {
    static Server server;

    /** Starts the server once, points the app at it, registers the contacts and forgets the app's static state. */
    static void start() throws IOException {
        if (server == null) {
            server = Server.start(0);
            System.setProperty("hydetext.baseurl", "http://127.0.0.1:" + server.port() + "/1");
            System.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + server.port());
        }
        ContactsProvider.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        for (Class<?> holder : new Class<?>[]{USER_INFO.class, COUNTRY_INFO.class}) {
            for (Field field : holder.getDeclaredFields()) clear(field);
        }
        clear(field(DatabaseManager.class, "fSingleton"));
        clear(field(HerokuManager.class, "fSingleton"));
        SVProgressHUD.dismiss(null);
    }

    private static Field field(Class<?> owner, String name) {
        try {
            return owner.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Field field) {
        if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) return;
        try {
            field.setAccessible(true);
            field.set(null, null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (worker threads post to it meanwhile). */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Builds and shows the activity that the given one started last; null when it started none. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts that the screen shows, in view order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
