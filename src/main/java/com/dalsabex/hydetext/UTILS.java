package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: preferences, room titles, contacts, phone numbers, pictures and messages to the
 * user. MakeToast and MakeAlert may be called from any thread.
 */
class UTILS {
    interface OnCompleteListener {
        void onComplete(boolean bSuccess, Object object);
    }

    /**
     * Writes into PREF_TEXTHYDE. PREF_PASSCODE_USE is kept as a boolean, as its readers expect, and
     * PREF_ALL (logout) clears the user's preferences.
     */
    static void SetPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE.FILE_NAME, Context.MODE_PRIVATE).edit();
        if (key.equals(PREFERENCE.ALL)) {
            editor.clear();
        } else if (key.equals(PREFERENCE.PASSCODE_USE)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    static String GetRoomTitle(Context context, String roomKey) {
        return context.getSharedPreferences(ROOM_TITLE.FILE_NAME, Context.MODE_PRIVATE).getString(roomKey, "");
    }

    static void SetRoomTitle(Context context, String roomKey, String title) {
        context.getSharedPreferences(ROOM_TITLE.FILE_NAME, Context.MODE_PRIVATE).edit().putString(roomKey, title).commit();
    }

    static void RemoveRoomTitle(Context context, String roomKey) {
        context.getSharedPreferences(ROOM_TITLE.FILE_NAME, Context.MODE_PRIVATE).edit().remove(roomKey).commit();
    }

    /**
     * Reads Policy.json, written by the room list's first fetch, back into USER_INFO.
     */
    static void LoadPolicy() {
        try {
            InputStream in = Application.getAppContext().openFileInput("Policy.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int len;
            while ((len = in.read(bytes)) > 0) {
                buffer.write(bytes, 0, len);
            }
            in.close();
            ActivityRoomList.SetPolicy(new JSONObject(buffer.toString("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> jsonToMap(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }

    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void MakeToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static void MakeAlert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OpenAlertDialog(context, message);
            }
        });
    }

    static void OpenAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The sender's country from PREF_CONTRYCODE_FROM_LIST, which holds a country code or a country
     * name, as its "CODE" or its "NUMBER" (prefix). Without a match the default country is used.
     */
    static String GetCurrentCountry(Context context, String type) {
        String stored = context.getSharedPreferences(PREFERENCE.FILE_NAME, Context.MODE_PRIVATE).getString(PREFERENCE.COUNTRYCODE_FROM_LIST, "");
        AUTHENTICATION current = null;
        for (int i = 0; COUNTRY_INFO.fromCountries != null && i < COUNTRY_INFO.fromCountries.size(); i++) {
            AUTHENTICATION country = COUNTRY_INFO.fromCountries.get(i);
            if (stored.equals(country.code) || stored.equals(country.name)) {
                current = country;
                break;
            }
            if (current == null && country.selected) current = country;
        }
        if (current == null) return type.equals("CODE") ? "US" : "1";
        return type.equals("CODE") ? current.code : current.prefix;
    }

    /**
     * The contact's display name for a number, or null when no contact has it.
     */
    static String GetContactName(Context context, String number) {
        if (number == null || number.length() == 0) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return null;
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    static String NormalizedNumber(String number) {
        return number.replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
    }

    /**
     * A normalised number is valid when it holds a country number and a subscriber number: 11 to 15
     * digits.
     */
    static boolean ValidPhoneNumber(String number) {
        return number != null && number.matches("\\d{11,15}");
    }

    static String PhoneNumberFormat(String number) {
        String formatted = PhoneNumberUtils.formatNumber("+" + NormalizedNumber(number), "US");
        return formatted == null ? number : formatted;
    }

    static int FindIndexFromRoomList(String toNumber, String fromNumber) {
        for (int i = 0; USER_INFO.numbers != null && i < USER_INFO.numbers.size(); i++) {
            NumberInfo room = USER_INFO.numbers.get(i);
            if (room.toNumber.equals(toNumber) && room.fromNumber.equals(fromNumber)) return i;
        }
        return -1;
    }

    static int FindIndexFromMessages(ArrayList<MessageInfo> messages, String messageId) {
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if (messages.get(i).id.equals(messageId)) return i;
        }
        return -1;
    }

    /**
     * How long ago, for a duration in seconds: "5 minutes ago".
     */
    static String GetPostDuration(long seconds) {
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(now - seconds * 1000, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A message time in seconds: the time of day for today, else the date and time.
     */
    static String GetTodayTimeString(long seconds) {
        long millis = seconds * 1000;
        int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(Application.getAppContext(), millis, flags);
    }

    //********************************** Pictures ************************************//

    /**
     * Scales the bitmap down so that its longer side is at most maxSize pixels.
     */
    static Bitmap GetResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) return image;
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(image, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    /**
     * Decodes a picture file as a thumbnail of at most about 160 pixels a side.
     */
    static Bitmap GetSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 160) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Stores the bitmap as a JPEG in the app's cache and returns its path.
     */
    static String StoreBitmap(Bitmap image, String name) throws IOException {
        return WriteJpeg(image, new File(Application.getAppContext().getCacheDir(), name + ".jpg")).getAbsolutePath();
    }

    private static File WriteJpeg(Bitmap image, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * The public Pictures folder, the gallery.
     */
    private static File PicturesDirectory() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        return directory;
    }

    static void RemoveFileWithPath(Context context, Uri path) {
        new File(path.getPath()).delete();
    }

    /**
     * A new file in the public Pictures folder for the camera to write to.
     */
    static Uri GetOutputMediaFileUri() {
        return Uri.fromFile(new File(PicturesDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    static Bitmap GetBitmapFromURL(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    static void GetBitmapFromURLWithCallback(String url, OnCompleteListener completion) {
        try {
            Bitmap bitmap = GetBitmapFromURL(url);
            completion.onComplete(bitmap != null, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }
    }

    /**
     * Saves the picture as a JPEG into the gallery and returns its URI.
     */
    static Uri SaveImageUri(Context context, Bitmap image, String filename) throws IOException {
        File file = WriteJpeg(image, new File(PicturesDirectory(), filename + ".jpg"));
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return Uri.fromFile(file);
    }
}
