/*
 * Defines the content authority and, for the friends table and the phone number table, the table
 * name, content URI, column names, CREATE TABLE statement and projection map that
 * JalmeVioFriendsProvider routes by. Each CONTENT_URI is AUTHORITY_URI with the table name
 * appended, so the provider's URI matcher and its callers build URIs from the same strings.
 */
package co.jalmevio.models.database;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the information to identify elements in the friends db.
 */
public final class FriendsContract {

    protected static final String AUTHORITY = "co.jalmevio";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Private constructors here and in the nested classes keep these holders from being
     * instantiated.
     */
    private FriendsContract() {

    }

    public static class JalmeVioFriends {
        protected static final String TABLE_NAME = "jalmevio_friends";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        private JalmeVioFriends(){

        }

        public static class Columns {
            protected static final String _ID = "_id";
            public static final String NAME = "name";
            public static final String PICTURE = "picture";
            /**
             * The same "_id_user" name is used in both tables here; together with JALMEVIO_ID it
             * forms the unique key of this table.
             */
            public static final String USER_ID = "_id_user";
            public static final String JALMEVIO_ID = "jalmevio_id";
            /**
             * Will be used to save extra info
             */
            public static final String DATA0 = "data0";
            /**
             * Like DATA0, this column is declared not null in CREATE_TABLE, so every insert must
             * supply it.
             */
            public static final String TYPE0 = "type0";

            private Columns() {

            }
        }

        /**
         * User id + jalmevio id has to be Unique
         */
        protected static final String CREATE_TABLE =  "create table " + TABLE_NAME + "("
                + Columns._ID +" integer primary key autoincrement, "
                + Columns.USER_ID + " text not null, "
                + Columns.JALMEVIO_ID + " text not null, "
                + Columns.NAME + " text not null, "
                + Columns.PICTURE + " text,"
                + Columns.DATA0 + " text not null, "
                + Columns.TYPE0 + " text not null, "
                + " UNIQUE (" + Columns.USER_ID + ", " + Columns.JALMEVIO_ID + ") "
                + ");";

        /**
         * Maps each column to itself so SQLiteQueryBuilder accepts only these seven names in a
         * projection; a requested name outside the map makes the query throw.
         */
        public static final Map<String, String> PROJECTION_MAP = new HashMap<>();
        static {
            PROJECTION_MAP.put(Columns._ID, Columns._ID);
            PROJECTION_MAP.put(Columns.USER_ID, Columns.USER_ID);
            PROJECTION_MAP.put(Columns.JALMEVIO_ID, Columns.JALMEVIO_ID);
            PROJECTION_MAP.put(Columns.NAME, Columns.NAME);
            PROJECTION_MAP.put(Columns.PICTURE, Columns.PICTURE);
            PROJECTION_MAP.put(Columns.DATA0, Columns.DATA0);
            PROJECTION_MAP.put(Columns.TYPE0, Columns.TYPE0);
        }
    }

    /**
     * Stores phone numbers per user along with a version text; a given user id and number pair may
     * appear only once.
     */
    public static class PhoneNumberHelper {
        protected static final String TABLE_NAME = "phone_number_helper";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        private PhoneNumberHelper(){

        }

        public static class Columns {
            protected static final String _ID = "_id";
            public static final String NUMBER = "number";
            public static final String VERSION = "version";
            public static final String USER_ID = "_id_user";

            private Columns() {

            }
        }

        /**
         * USER_ID and NUMBER cannot be repeated
         */
        protected static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
                + Columns._ID + " integer primary key autoincrement, "
                + Columns.USER_ID + " text not null, "
                + Columns.NUMBER + " text not null, "
                + Columns.VERSION + " text not null, "
                + " UNIQUE (" + Columns.USER_ID + ", " + Columns.NUMBER + ") "
                + ");";

        /**
         * The same identity mapping for the four phone columns, applied to whole-table queries on
         * this table.
         */
        protected static final Map<String, String> PROJECTION_MAP = new HashMap<>();
        static {
            PROJECTION_MAP.put(Columns._ID, Columns._ID);
            PROJECTION_MAP.put(Columns.USER_ID, Columns.USER_ID);
            PROJECTION_MAP.put(Columns.NUMBER, Columns.NUMBER);
            PROJECTION_MAP.put(Columns.VERSION, Columns.VERSION);
        }
    }
}
