/*
 * Contacts provider for tests, registered under ContactsContract.AUTHORITY by install. Its phone
 * numbers live in an in-memory list. query returns every number as a NUMBER row with a null
 * NORMALIZED_NUMBER, ignoring projection, selection and sort order. insert appends one number and
 * notifies observers of Phone.CONTENT_URI. add goes through the content resolver, so the insert
 * and its change notification follow the same path as another app adding a contact.
 */
package co.jalmevio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The device's phone book in tests: a contacts provider whose phone rows are the numbers added
 * (as typed, without a normalized form), telling its observers of each new one.
 */
public final class DeviceContacts extends ContentProvider {

    private final java.util.List<String> numbers = new java.util.ArrayList<String>();

    public static DeviceContacts install(String... numbers) {
        DeviceContacts contacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Numbers given at install go straight into the list, so no observer is told about them.
        java.util.Collections.addAll(contacts.numbers, numbers);
        return contacts;
    }

    /** Adds a contact as the contacts app does. */
    public void add(String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, number);
        getContext().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare; true tells the framework the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.NORMALIZED_NUMBER});
        for (String number : numbers) {
            cursor.addRow(new Object[] {number, null});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        numbers.add(values.getAsString(Phone.NUMBER));
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        // The returned uri ends in the new list size, e.g. with two numbers stored a third insert
        // answers with the uri plus "/3".
        return Uri.withAppendedPath(uri, String.valueOf(numbers.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
