// Stand-in for the device's contacts provider (authority com.android.contacts), registered with Robolectric by the
// start and the tests; it answers the Contacts, Phone and PhoneLookup queries the app makes from rows put in with add().
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final List<String[]> phones = new ArrayList<>(); // phone id, contact id, name, number
    private static final List<String> names = new ArrayList<>();

    /** Adds a contact with its numbers. */
    public static synchronized void add(String name, String... numbers) {
        names.add(name);
        for (String number : numbers) {
            phones.add(new String[]{String.valueOf(phones.size() + 1), String.valueOf(names.size()), name, number});
        }
    }

    public static synchronized void clear() {
        names.clear();
        phones.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < names.size(); i++) cursor.addRow(new Object[]{i + 1, names.get(i), 1});
            return cursor;
        }
        String[] columns = projection != null ? projection
                : new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        // "contact_id = 3", the one selection the app makes on phones
        String contactId = selection == null ? null : selection.replaceAll("\\D", "");
        String lookup = segments.get(0).equals("phone_lookup") ? uri.getLastPathSegment() : null;
        for (String[] phone : phones) {
            if (contactId != null && !phone[1].equals(contactId)) continue;
            if (lookup != null && !PhoneNumberUtils.compare(lookup, phone[3])) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                int at = Arrays.asList(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER).indexOf(columns[c]);
                row[c] = columns[c].equals(Phone.HAS_PHONE_NUMBER) ? (Object) 1 : at < 0 ? null : phone[at];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * This stub throws on insert, delete and update, which the real contacts provider carries out.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
