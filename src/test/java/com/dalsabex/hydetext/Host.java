package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.lcsky.SVProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ContactsProvider;
import standin.MediaProvider;
import standin.Server;

/**
 * What the app runs on here: the server stand-in (started once), the contacts stand-in, the main
 * looper, and the activities that the app starts.
 */
final class Host {
    static Server server;

    /** Starts the server once, points the app at it, registers the contacts and media stand-ins and forgets the app's static state. */
    static void start() throws IOException {
        if (server == null) {
            server = Server.start(0);
            System.setProperty("hydetext.baseurl", "http://127.0.0.1:" + server.port() + "/1");
            System.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + server.port());
        }
        ContactsProvider.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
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

    /** A server answer, as HerokuManager hands it to its callers. */
    static class Reply implements HerokuManager.OnCompleteListener {
        boolean success;
        JSONObject object;

        @Override
        public void onComplete(boolean success, JSONObject object) {
            this.success = success;
            this.object = object;
        }

        JSONObject data() {
            return object.optJSONObject("data");
        }
    }

    private static int users;

    /** Verifies a new number with the server, as ActivityVerify does, and stores the user as ActivityMain does. */
    static String signUp() {
        String number = String.format("1212555%04d", 200 + ++users);
        Reply reply = new Reply();
        HerokuManager.instance().RequestCodeForNumber(number, reply);
        String sid = reply.data().optString("sid");
        HerokuManager.instance().VerifyCode(number, server.codeSentTo(number), sid, reply);
        USER_INFO.id = reply.data().optString("userid");
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit()
                .putString("USER_INFO_ID", USER_INFO.id).putString("VERIFICATION", "VERIFY_SUCCEED").commit();
        return USER_INFO.id;
    }

    /** The carrier side: a text from outside to one of the hidden numbers. */
    static void sms(String from, String to, String text) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/1/sms").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    /** Every message that the server holds for the current user, as a new device would fetch them. */
    static JSONArray messagesOnServer() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/1/user?all=1&userid=" + USER_INFO.id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getJSONArray("messages");
        }
    }

    /** What a pull on the list ends with: its refresh listener runs. */
    static void pull(PullToRefreshBase<?> view) {
        try {
            Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
            listener.setAccessible(true);
            PullToRefreshBase.OnRefreshListener onRefresh = (PullToRefreshBase.OnRefreshListener) listener.get(view);
            onRefresh.onRefresh(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A 127.0.0.1 port that nothing listens on: a server that can't be reached. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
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

    /** Waits for a showing alert dialog with this message. */
    static AlertDialog alert(final String message) {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) found[0] = (AlertDialog) dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a showing dialog that holds a view with this id. */
    static Dialog dialogWith(final int viewId) {
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(viewId) != null) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks a dialog button and lets its handler run. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
