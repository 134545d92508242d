/*
 * Inserts two friend rows through the content resolver at the contract's URI, queries them all,
 * then queries one row by the URI its insert returned. This checks routing by authority, the row
 * order of a query without a sort order, and single-row lookup.
 */
package co.jalmevio.core.models.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JalmeVioFriendsProviderTest {

    @Test
    public void friendsInsertedThroughTheAuthorityAreReadBackByName() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Bob is inserted first, so Alice being the first row below shows the provider's default
        // ordering decides, not insertion order.
        resolver.insert(FriendsContract.JalmeVioFriends.CONTENT_URI, friend("bob@mail.example", "Bob"));
        Uri aliceUri = resolver.insert(FriendsContract.JalmeVioFriends.CONTENT_URI, friend("alice@mail.example", "Alice"));

        // A null projection, selection and sort order ask for every row with all columns.
        Cursor all = resolver.query(FriendsContract.JalmeVioFriends.CONTENT_URI, null, null, null, null);
        all.moveToFirst();
        assertEquals("Alice", all.getString(all.getColumnIndex(FriendsContract.JalmeVioFriends.Columns.NAME)));
        assertEquals(2, all.getCount());

        // The URI returned by insert names a single row, so this query yields exactly one.
        Cursor one = resolver.query(aliceUri, null, null, null, null);
        assertEquals(1, one.getCount());
    }

    /**
     * Both rows belong to the same USER_ID; the id fills both JALMEVIO_ID and DATA0, with TYPE0
     * "email".
     */
    private static ContentValues friend(String id, String name) {
        ContentValues values = new ContentValues();
        values.put(FriendsContract.JalmeVioFriends.Columns.USER_ID, "me@mail.example");
        values.put(FriendsContract.JalmeVioFriends.Columns.JALMEVIO_ID, id);
        values.put(FriendsContract.JalmeVioFriends.Columns.NAME, name);
        values.put(FriendsContract.JalmeVioFriends.Columns.DATA0, id);
        values.put(FriendsContract.JalmeVioFriends.Columns.TYPE0, "email");
        return values;
    }
}
