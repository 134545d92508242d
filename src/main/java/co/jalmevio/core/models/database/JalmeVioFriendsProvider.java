/*
 * Exposes the friends and phone-number tables through an Android content provider backed by one
 * SQLite database. A static URI matcher turns each incoming URI into one of four codes: whole
 * table or single row, for each of the two tables. Every public method switches on that code to
 * pick the table and, for single rows, adds an _id condition taken from the last path segment.
 * onCreate opens one writable database that all later calls share, so it must run before any query
 * or change. Inserts, updates and deletes notify the content resolver, so cursors registered by
 * query hear about changes.
 */
package co.jalmevio.core.models.database;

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

import java.util.Objects;

public class JalmeVioFriendsProvider extends ContentProvider {
    /**
     * Raising the version makes DBHelper drop and rebuild both tables on the next open.
     */
    static final String DATABASE_NAME = "friends.db";
    static final int DATABASE_VERSION = 1;
    static final int FRIENDS = 1;
    static final int FRIENDS_ID = 2;
    static final int PHONE_NUMBER = 3;
    static final int PHONE_NUMBER_ID = 4;

    /**
     * The bare table name matches the whole table, and the table name plus a segment of digits
     * matches one row. Anything else gives NO_MATCH, which every switch below sends to its default
     * branch.
     */
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI( FriendsContract.AUTHORITY , FriendsContract.JalmeVioFriends.TABLE_NAME , FRIENDS);
        uriMatcher.addURI( FriendsContract.AUTHORITY , FriendsContract.JalmeVioFriends.TABLE_NAME + "/#" , FRIENDS_ID);
        uriMatcher.addURI( FriendsContract.AUTHORITY , FriendsContract.PhoneNumberHelper.TABLE_NAME , PHONE_NUMBER);
        uriMatcher.addURI( FriendsContract.AUTHORITY , FriendsContract.PhoneNumberHelper.TABLE_NAME + "/#" , PHONE_NUMBER_ID);
    }

    /**
     * Creates both tables on first open. The order of the two statements does not matter, since
     * neither table refers to the other.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private final static String TAG = DBHelper.class.getName();

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(FriendsContract.JalmeVioFriends.CREATE_TABLE);
            sqLiteDatabase.execSQL(FriendsContract.PhoneNumberHelper.CREATE_TABLE);
        }

        /**
         * Any version change drops both tables and recreates them empty, so all stored friends and
         * phone numbers are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ". Old data will be destroyed");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + FriendsContract.JalmeVioFriends.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + FriendsContract.PhoneNumberHelper.TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }

    DBHelper dbHelper;

    /**
     * Opened once in onCreate and then reused by every query, insert, update and delete.
     */
    private SQLiteDatabase database;

    public JalmeVioFriendsProvider() {
    }

    /**
     * Getting the writable database here creates or upgrades the schema when the provider first
     * starts. Returning false when no database came back tells the platform the provider failed to
     * load.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String order = "";

        // The id cases read the last path segment, which the "/#" pattern limits to digits, and
        // add it as an _id condition. For example, a URI ending in jalmevio_friends/5 yields
        // _id=5.
        switch(uriMatcher.match(uri)) {
            case FRIENDS:
                queryBuilder.setTables(FriendsContract.JalmeVioFriends.TABLE_NAME);
                queryBuilder.setProjectionMap(FriendsContract.JalmeVioFriends.PROJECTION_MAP);
                order = FriendsContract.JalmeVioFriends.Columns.NAME;
                break;
            case FRIENDS_ID:
                queryBuilder.setTables(FriendsContract.JalmeVioFriends.TABLE_NAME);
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                order = FriendsContract.JalmeVioFriends.Columns.NAME;
                break;
            case PHONE_NUMBER:
                queryBuilder.setTables(FriendsContract.PhoneNumberHelper.TABLE_NAME);
                queryBuilder.setProjectionMap(FriendsContract.PhoneNumberHelper.PROJECTION_MAP);
                order = FriendsContract.PhoneNumberHelper.Columns.NUMBER;
                break;
            case PHONE_NUMBER_ID:
                queryBuilder.setTables(FriendsContract.PhoneNumberHelper.TABLE_NAME);
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                order = FriendsContract.PhoneNumberHelper.Columns.NUMBER;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI "+uri);
        }
        // A caller that passes a null or empty sort order gets rows ordered by friend name or by
        // phone number, depending on the table.
        if(sortOrder == null || Objects.equals(sortOrder, "")) {
            sortOrder = order;
        }

        Cursor cursor = null;
        try {
            cursor =queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            // Registers the request URI so that observers of that URI hear about later changes
            // notified on it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) { }

        return cursor;
    }

    /**
     * Returns the URI of the new row, or null when insertWithOnConflict reports no row; it returns
     * -1 when a row is skipped or fails. Single-row URIs reach the default branch and throw
     * SQLException.
     */
    private Uri insertHelper(Uri uri, ContentValues values, int conflictHelper) {
        long row = 0;
        Uri _uri = null;

        switch(uriMatcher.match(uri)) {
            case FRIENDS:
                // Replace rule: a friend whose (user id, jalmevio id) pair already exists replaces
                // the old row, and the returned id belongs to the new row.
                row = database.insertWithOnConflict(FriendsContract.JalmeVioFriends.TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE);
                if( row > 0 ) {
                    // Observers are told about the new row's own URI. For example, row 12 gives
                    // CONTENT_URI followed by /12.
                    _uri = ContentUris.withAppendedId(FriendsContract.JalmeVioFriends.CONTENT_URI, row);
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
                break;
            case PHONE_NUMBER:
                // Ignore rule: a repeated (user id, number) pair makes insertWithOnConflict return
                // -1. No URI is built, nothing is notified and null comes back.
                row = database.insertWithOnConflict(FriendsContract.PhoneNumberHelper.TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_IGNORE);
                if( row > 0 ) {
                    _uri = ContentUris.withAppendedId(FriendsContract.PhoneNumberHelper.CONTENT_URI, row);
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
                break;
            default:
                throw new SQLException("Failed to insert row into "+uri);
        }
        return _uri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertHelper(uri, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String column;
        String fullSelection;
        String id;
        int count = 0;
        switch(uriMatcher.match(uri)) {
            case FRIENDS:
                count = updateHelper( FriendsContract.JalmeVioFriends.TABLE_NAME, values, selection, selectionArgs );
                break;
            case FRIENDS_ID:
                column = FriendsContract.JalmeVioFriends.Columns._ID;
                id = uri.getLastPathSegment();
                // Wraps the caller's selection in parentheses so that an OR inside it cannot
                // escape the id condition. For example, id 7 with selection name='a' OR name='b'
                // becomes _id = 7 AND (name='a' OR name='b'). A null or empty selection leaves
                // just _id = 7.
                fullSelection = column + " = " + id + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "" );
                count = updateHelper( FriendsContract.JalmeVioFriends.TABLE_NAME, values, fullSelection, null );
                break;
            case PHONE_NUMBER:
                count = updateHelper( FriendsContract.PhoneNumberHelper.TABLE_NAME, values, selection, selectionArgs );
                break;
            case PHONE_NUMBER_ID:
                column = FriendsContract.PhoneNumberHelper.Columns._ID;
                id = uri.getLastPathSegment();
                fullSelection = column + " = " + id + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "" );
                count = updateHelper( FriendsContract.PhoneNumberHelper.TABLE_NAME, values, fullSelection, null );
                break;
            default:
                throw new IllegalArgumentException( "Unsupported URI " + uri );
        }

        // Notifies the requested URI even when count is 0.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    /**
     * The first argument is a table name, passed straight to SQLiteDatabase.update, which returns
     * the number of rows changed.
     */
    private int updateHelper(String columnName, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(columnName, values , selection,  selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String column;
        String fullSelection;
        String id;
        int count = 0;
        switch(uriMatcher.match(uri)) {
            case FRIENDS:
                // With a null selection this removes every row of the table.
                count = deleteHelper( FriendsContract.JalmeVioFriends.TABLE_NAME, selection, selectionArgs );
                break;
            case FRIENDS_ID:
                column = FriendsContract.JalmeVioFriends.Columns._ID;
                id = uri.getLastPathSegment();
                // Uses the same id-plus-parenthesised-selection rule as update, so id 3 with no
                // selection deletes only the row where _id = 3.
                fullSelection = column + " = " + id + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "" );
                count = deleteHelper( FriendsContract.JalmeVioFriends.TABLE_NAME, fullSelection, null );
                break;
            case PHONE_NUMBER:
                count = deleteHelper( FriendsContract.PhoneNumberHelper.TABLE_NAME, selection, selectionArgs );
                break;
            case PHONE_NUMBER_ID:
                column = FriendsContract.PhoneNumberHelper.Columns._ID;
                id = uri.getLastPathSegment();
                fullSelection = column + " = " + id + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ')' : "" );
                count = deleteHelper( FriendsContract.PhoneNumberHelper.TABLE_NAME, fullSelection, null );
                break;
            default:
                throw new IllegalArgumentException( "Unsupported URI " + uri );
        }

        // As in update, the URI is notified whatever the count, including when no row matched.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    /**
     * The first argument is a table name. SQLiteDatabase.delete returns how many rows it removed.
     */
    private int deleteHelper( String columnName, String selection, String[] selectionArgs) {
        return database.delete( columnName, selection, selectionArgs );
    }

    /**
     * Whole-table URIs get a dir MIME type and single-row URIs an item type, each with its own
     * subtype per table. An unmatched URI throws instead of returning the empty string.
     */
    @Override
    public String getType(Uri uri) {
        String s = "";

        switch( uriMatcher.match( uri ) ) {
            case FRIENDS:
                s = "vnd.android.cursor.dir/co.jalmevio.friends";
                break;
            case FRIENDS_ID:
                s = "vnd.android.cursor.item/co.jalmevio.friends";
                break;
            case PHONE_NUMBER:
                s = "vnd.android.cursor.dir/co.jalmevio.phonenumber";
                break;
            case PHONE_NUMBER_ID:
                s = "vnd.android.cursor.item/co.jalmevio.phonenumber";
                break;
            default:
                throw new IllegalArgumentException( "Unsupported URI: " + uri );
        }
        return s;
    }
}
