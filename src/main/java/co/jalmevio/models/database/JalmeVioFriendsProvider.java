/*
 * Serves the friends and phone number tables through Android's ContentProvider API. uriMatcher
 * turns each URI into one of four codes, for a whole table or one row of it, and every method
 * switches on that code to pick a table and, for row URIs, an _id filter. onCreate opens a single
 * writable database held in a field that query, insert, update and delete all share. Writes then
 * notify observers so that cursors registered by query can reload. DBHelper creates both tables
 * and recreates them when the version changes.
 */
package co.jalmevio.models.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class JalmeVioFriendsProvider extends ContentProvider {

    DBHelper dbHelper;

    static final String DATABASE_NAME = "friends.db";
    /**
     * Raising this makes DBHelper.onUpgrade run, which drops both tables and all their rows.
     */
    static final int DATABASE_VERSION = 1;
    static final int FRIENDS = 1;
    static final int FRIENDS_ID = 2;
    static final int PHONE_NUMBER = 3;
    static final int PHONE_NUMBER_ID = 4;

    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(FriendsContract.AUTHORITY, FriendsContract.JalmeVioFriends.TABLE_NAME, FRIENDS);
        uriMatcher.addURI(FriendsContract.AUTHORITY, FriendsContract.JalmeVioFriends.TABLE_NAME + "/#", FRIENDS_ID);
        uriMatcher.addURI(FriendsContract.AUTHORITY, FriendsContract.PhoneNumberHelper.TABLE_NAME, PHONE_NUMBER);
        uriMatcher.addURI(FriendsContract.AUTHORITY, FriendsContract.PhoneNumberHelper.TABLE_NAME + "/#", PHONE_NUMBER_ID);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DBHelper(context);
        // Opening here runs DBHelper.onCreate on first use, so both tables exist before any query
        // or write.
        database = dbHelper.getWritableDatabase();
        return (database != null);
    }

    /**
     * Selects rows from the matched table, ordered by the caller's sortOrder or else by the
     * table's default column, and returns a cursor that watches the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        String orderByToUse;

        switch (uriMatcher.match(uri)) {
            // No break: after the id filter it falls through to FRIENDS, which sets the same table
            // again and adds the projection map and the name ordering.
            case FRIENDS_ID:
                sqLiteQueryBuilder.setTables(FriendsContract.JalmeVioFriends.TABLE_NAME);
                // The id segment is appended as SQL text and later combined with the caller's
                // selection by AND; for .../jalmevio_friends/7 this gives _id=7.
                sqLiteQueryBuilder.appendWhere(FriendsContract.JalmeVioFriends.Columns._ID + "=" + uri.getLastPathSegment());
            case FRIENDS:
                sqLiteQueryBuilder.setTables(FriendsContract.JalmeVioFriends.TABLE_NAME);
                sqLiteQueryBuilder.setProjectionMap(FriendsContract.JalmeVioFriends.PROJECTION_MAP);
                orderByToUse = FriendsContract.JalmeVioFriends.Columns.NAME;
                break;
            // Unlike the other three cases, no projection map is set here, so requested column
            // names reach SQL as given.
            case PHONE_NUMBER_ID:
                sqLiteQueryBuilder.setTables(FriendsContract.PhoneNumberHelper.TABLE_NAME);
                sqLiteQueryBuilder.appendWhere(FriendsContract.PhoneNumberHelper.Columns._ID + "=" + uri.getLastPathSegment());
                orderByToUse = FriendsContract.PhoneNumberHelper.Columns.NUMBER;
                break;
            case PHONE_NUMBER:
                sqLiteQueryBuilder.setTables(FriendsContract.PhoneNumberHelper.TABLE_NAME);
                sqLiteQueryBuilder.setProjectionMap(FriendsContract.PhoneNumberHelper.PROJECTION_MAP);
                orderByToUse = FriendsContract.PhoneNumberHelper.Columns.NUMBER;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null or empty sortOrder keeps the default set above; any other value replaces it.
        if (!TextUtils.isEmpty(sortOrder)){
            orderByToUse = sortOrder;
        }

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null,null, orderByToUse);
        // The cursor is told about notifyChange calls on this URI, such as those made by insert,
        // update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Inserts into the table of a collection URI and returns that table's URI with the new row id,
     * or null when no positive row id comes back. Row URIs and unknown URIs throw SQLException.
     * Observers are notified only on success.
     */
    private Uri insertHelper (Uri uri, ContentValues values, int conflictHelper) {
        long row = -1;
        Uri _uri = null;

        switch (uriMatcher.match(uri))
        {
            case FRIENDS:
                // Friends use REPLACE, so a row with an existing user id and jalmevio id pair
                // replaces the old row and gets a new row id.
                row = database.insertWithOnConflict(FriendsContract.JalmeVioFriends.TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if (row > 0)
                {
                    _uri = ContentUris.withAppendedId(FriendsContract.JalmeVioFriends.CONTENT_URI, row);
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
                break;
            case PHONE_NUMBER:
                // IGNORE keeps the existing row unchanged when the user id and number pair already
                // exists.
                row = database.insertWithOnConflict(FriendsContract.PhoneNumberHelper.TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_IGNORE);
                if (row > 0)
                {
                    _uri = ContentUris.withAppendedId(FriendsContract.PhoneNumberHelper.CONTENT_URI, row);
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        return _uri;
    }

    /**
     * Returns null rather than a URI when insertHelper reports no new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // don't throw an error if the value is already present
        return insertHelper(uri, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Updates rows and returns the count. For row URIs the id goes in front of the caller's
     * selection, so .../phone_number_helper/3 with selection "version = ?" becomes "_id = 3 AND
     * (version = ?)". selectionArgs still bind only the caller's placeholders.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case FRIENDS_ID:
                String id = uri.getLastPathSegment();
                String conflictIfID = FriendsContract.JalmeVioFriends.Columns._ID
                        + " = " + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = updateHelper(FriendsContract.JalmeVioFriends.TABLE_NAME, values, conflictIfID, selectionArgs);
                break;
            case FRIENDS:
                // A null selection on a collection URI updates every row of the table.
                count = updateHelper(FriendsContract.JalmeVioFriends.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PHONE_NUMBER_ID:
                String phoneId = uri.getLastPathSegment();
                String conflictIdIdPhone = FriendsContract.PhoneNumberHelper.Columns._ID
                        + " = "
                        + phoneId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = updateHelper(FriendsContract.PhoneNumberHelper.TABLE_NAME, values, conflictIdIdPhone, selectionArgs);
                break;
            case PHONE_NUMBER:
                count = updateHelper(FriendsContract.PhoneNumberHelper.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI "  + uri );
        }

        // Runs for every matched URI, even when count is 0, before the count is returned.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private int updateHelper (String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Builds its WHERE clause the same way as update and returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case FRIENDS_ID:
                String id = uri.getLastPathSegment();
                String conflictIdId = FriendsContract.JalmeVioFriends.Columns._ID
                        + " = "
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = deleteHelper(FriendsContract.JalmeVioFriends.TABLE_NAME, conflictIdId, selectionArgs);
                break;
            case FRIENDS:
                // A null selection deletes every row of the table.
                count = deleteHelper(FriendsContract.JalmeVioFriends.TABLE_NAME, selection, selectionArgs);
                break;
            case PHONE_NUMBER_ID:
                String phoneId = uri.getLastPathSegment();
                String conflictIdIdPhone = FriendsContract.PhoneNumberHelper.Columns._ID
                                    + " = "
                                    + phoneId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                count = deleteHelper(FriendsContract.PhoneNumberHelper.TABLE_NAME, conflictIdIdPhone, selectionArgs);
                break;
            case PHONE_NUMBER:
                count = deleteHelper(FriendsContract.PhoneNumberHelper.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        // Notifies observers of the request URI whether or not any row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private int deleteHelper (String tableName, String selection, String[] selectionArgs) {
        return database.delete(tableName, selection, selectionArgs);
    }

    /**
     * Returns the dir type for whole-table URIs and the item type for single-row URIs; unmatched
     * URIs throw.
     */
    @Override
    public String getType(Uri uri) {
        String urlType = "";

        switch (uriMatcher.match(uri)) {
            case FRIENDS:
                urlType = "vnd.android.cursor.dir/co.jalmevio.friends";
                break;
            case FRIENDS_ID:
                urlType = "vnd.android.cursor.item/co.jalmevio.friends";
                break;
            case PHONE_NUMBER:
                urlType = "vnd.android.cursor.dir/co.jalmevio.phonenumber";
                break;
            case PHONE_NUMBER_ID:
                urlType = "vnd.android.cursor.item/co.jalmevio.phonenumber";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return urlType;
    }

    /**
     * Creates friends.db at version 1 with both tables from FriendsContract.
     */
    private static class DBHelper extends SQLiteOpenHelper{
        private static final String TAG = DBHelper.class.getName();

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(FriendsContract.JalmeVioFriends.CREATE_TABLE);
            sqLiteDatabase.execSQL(FriendsContract.PhoneNumberHelper.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ". Old data will be destroyed" );

            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + FriendsContract.JalmeVioFriends.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + FriendsContract.PhoneNumberHelper.TABLE_NAME);

            onCreate(sqLiteDatabase);
        }


    }
}
