/*
 * Holds the SQL schema, column names, projection maps and content URIs for the two tables behind
 * the friends content provider. Each nested table class pairs a CREATE statement with a
 * CONTENT_URI, which is AUTHORITY_URI with the table name appended as one path segment. It also
 * pairs them with an identity projection map that the provider passes to its query builder. The
 * provider's database helper runs both CREATE_TABLE strings when the database is first created.
 */
package co.jalmevio.core.models.database;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Table names, columns and content URIs used by JalmeVioFriendsProvider. Its URI matcher is built
 * from AUTHORITY and these table names, so renaming either changes which URIs match.
 */
public final class FriendsContract {
    /**
     * The provider registers its URI patterns under this authority. AUTHORITY_URI below is the
     * content scheme followed by this value, with no path.
     */
    protected static final String AUTHORITY = "co.jalmevio";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private FriendsContract() {}

    public static class PhoneNumberHelper {
        protected static final String TABLE_NAME = "phone_number_helper";

        /**
         * Each (user id, number) pair may appear only once. The provider inserts into this table
         * with conflict-ignore, so a repeated pair adds no row.
         */
        protected static final String CREATE_TABLE = "create table "+TABLE_NAME+"("+
                Columns._ID+" integer primary key autoincrement, "+
                Columns.USER_ID+" text not null, "+
                Columns.NUMBER+" text not null, "+
                Columns.VERSION+" text not null,  "+
                "UNIQUE ("+Columns.USER_ID+", "+Columns.NUMBER+") "+
                ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(FriendsContract.AUTHORITY_URI, TABLE_NAME);

        /**
         * The query builder resolves each requested column name through this map, and every entry
         * resolves to the same name.
         */
        protected static final Map<String, String> PROJECTION_MAP = new HashMap<>();

        static {
            PROJECTION_MAP.put(Columns._ID, Columns._ID);
            PROJECTION_MAP.put(Columns.USER_ID, Columns.USER_ID);
            PROJECTION_MAP.put(Columns.NUMBER, Columns.NUMBER);
            PROJECTION_MAP.put(Columns.VERSION, Columns.VERSION);
        }

        public static class Columns {
            /**
             * Protected, but the provider in this package still reads it when it builds single-row
             * selections.
             */
            protected static final String _ID = "_id";
            public static final String USER_ID = "_id_user";
            public static final String NUMBER = "number";
            public static final String VERSION = "version";

            private Columns() {}
        }

        private PhoneNumberHelper() {}
    }

    public static class JalmeVioFriends {
        protected static final String TABLE_NAME = "jalmevio_friends";

        /**
         * Picture is the only column that may be null. The (user id, jalmevio id) pair is unique,
         * and the provider inserts here with conflict-replace. Inserting an existing pair
         * therefore deletes the old row and writes a new one with a fresh _id.
         */
        protected static final String CREATE_TABLE = "create table "+TABLE_NAME+"("+
                Columns._ID+" integer primary key autoincrement, "+
                Columns.USER_ID+" text not null, "+
                Columns.JALMEVIO_ID+" text not null, "+
                Columns.NAME+" text not null, "+
                Columns.PICTURE+" text,"+
                Columns.DATA0+" text not null, "+
                Columns.TYPE0+" text not null,  "+
                "UNIQUE ("+Columns.USER_ID+", "+Columns.JALMEVIO_ID+") "+
                ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(FriendsContract.AUTHORITY_URI, TABLE_NAME);

        /**
         * Public, unlike the phone table's map. Its entries mirror all seven columns of
         * CREATE_TABLE.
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

        public static class Columns {
            protected static final String _ID = "_id";
            public static final String USER_ID = "_id_user";
            public static final String JALMEVIO_ID = "jalmevio_id";
            public static final String NAME = "name";
            public static final String PICTURE = "picture";
            public static final String DATA0 = "data0";
            public static final String TYPE0 = "type0";
            private Columns() {}
        }

        private JalmeVioFriends() {}
    }
}
