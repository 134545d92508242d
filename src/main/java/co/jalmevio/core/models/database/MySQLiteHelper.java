/*
 * Defines the members database: the table and column names other classes use, the CREATE
 * statements for the dashboard member, image info, pending upload and pending download tables, and
 * the open helper that runs them. onCreate executes the four statements in turn, and onUpgrade
 * runs the same statements again.
 */
package co.jalmevio.core.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Primary key of the members table. The other tables use their own id column names.
	 */
	public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MEMBER_ID = "memberId";
    public static final String COLUMN_MEMBER_NAME = "name";
    public static final String COLUMN_MEMBER_AVATAR = "avatar";
    public static final String COLUMN_MEMBER_STATUS = "status";
    public static final String COLUMN_MEMBER_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_MEMBER_SEEN = "seen";

    /**
     * One table holds the members of all dashboards, told apart by the dashboard column.
     */
    public static final String TABLE_DASHBOARD_MEMBERS = "members";
    public static final String COLUMN_DASHBOARD = "dashboard";

    public static final String TABLE_PENDING_UPLOADS = "pending_uploads";
    public static final String COLUMN_ID_PENDING_UPLOAD = "_id_pending_upload";
    public static final String COLUMN_PENDING_DASHBOARD = "pending_dashboard";
    public static final String COLUMN_PENDING_TYPE = "pending_type";
    public static final String COLUMN_PENDING_TIME = "pending_upload_time";

    public static final String TABLE_PENDING_DOWNLOADS = "pending_downloads";
    public static final String COLUMN_ID_PENDING_DOWNLOAD = "_id_pending_download";
    public static final String COLUMN_PENDING_DOWNLOAD_DASHBOARD = "pending_download_dashboard";
    public static final String COLUMN_PENDING_DOWNLOAD_TIME = "pending_download_time";
    public static final String COLUMN_PENDING_DOWNLOAD_FIRE_NOTIFICATION = "pending_fire_notification";

    public static final String TABLE_DASHBOARD_IMAGE_INFO = "image_info";
    public static final String COLUMN_DASHBOARD_IMAGE_INFO = "dashboard_image_info";
    public static final String COLUMN_ID_IMAGE_INFO = "_id_image_info";
    public static final String COLUMN_FOREGROUND_VERSION = "foregroundVersion";
    public static final String COLUMN_BACKGROUND_VERSION = "backgroundVersion";

    public static final String LEGACY_TABLE_CONTACTS = "contacts";
    public static final String COLUMN_CONTACT_FACEBOOK_ID = "facebookId";
    public static final String COLUMN_CONTACT_MEMBER_ID= "email";
    public static final String COLUMN_CONTACT_NAME = "name";
    public static final String COLUMN_CONTACT_PICTURE = "picture";
    public static final String COLUMN_CONTACT_TYPE = "type";
    public static final String COLUMN_CONTACT_VERSION = "version";
    public static final String COLUMN_CONTACT_USER_ID = "_id_user";
    public static final String COLUMN_CONTACT_ID = "_id_contact";

    /**
     * Only dashboard and memberId are typed and required. The other member columns have no
     * declared type, so SQLite stores each value in whatever storage class it arrives with.
     */
    private static final String DATABASE_CREATE_DASHBOARD_MEMBERS = "create table if not exists "
            + TABLE_DASHBOARD_MEMBERS + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DASHBOARD + " text not null, "
            + COLUMN_MEMBER_ID + " text not null, "
            + COLUMN_MEMBER_NAME + ", "
            + COLUMN_MEMBER_AVATAR + ", "
            + COLUMN_MEMBER_STATUS + ", "
            + COLUMN_MEMBER_LAST_MODIFIED + ", "
            + COLUMN_MEMBER_SEEN + ");";

    private static final String DATABASE_CREATE_IMAGE_INFO = "create table if not exists "
            + TABLE_DASHBOARD_IMAGE_INFO + "("
            + COLUMN_ID_IMAGE_INFO + " integer primary key autoincrement, "
            + COLUMN_DASHBOARD_IMAGE_INFO + " text not null, "
            + COLUMN_FOREGROUND_VERSION + " integer, "
            + COLUMN_BACKGROUND_VERSION + ", "
            + "integer);";

    /**
     * The time column is declared long. SQLite gives that type name numeric affinity, so Java long
     * values are stored as integers.
     */
    private static final String DATABASE_CREATE_PENDING_UPLOADS = "create table if not exists "
            + TABLE_PENDING_UPLOADS + "("
            + COLUMN_ID_PENDING_UPLOAD + " integer primary key autoincrement, "
            + COLUMN_PENDING_DASHBOARD + " text not null, "
            + COLUMN_PENDING_TYPE + " integer, "
            + COLUMN_PENDING_TIME + " long);";

    /**
     * Laid out like pending uploads, but with no type column and with an extra integer column for
     * the notification setting.
     */
    private static final String DATABASE_CREATE_PENDING_DOWNLOADS = "create table if not exists "
            + TABLE_PENDING_DOWNLOADS + "("
            + COLUMN_ID_PENDING_DOWNLOAD + " integer primary key autoincrement, "
            + COLUMN_PENDING_DOWNLOAD_DASHBOARD + " text not null, "
            + COLUMN_PENDING_DOWNLOAD_TIME + " long, "
            + COLUMN_PENDING_DOWNLOAD_FIRE_NOTIFICATION + " integer);";

    private static final String DATABASE_NAME = "members.db";
    /**
     * When this is higher than the version stored in an existing members.db, the next open calls
     * onUpgrade with both numbers.
     */
    private static final int DATABASE_VERSION = 15;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when members.db does not exist yet, and again from onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_DASHBOARD_MEMBERS);
        database.execSQL(DATABASE_CREATE_IMAGE_INFO);
        database.execSQL(DATABASE_CREATE_PENDING_UPLOADS);
        database.execSQL(DATABASE_CREATE_PENDING_DOWNLOADS);
    }

    /**
     * Each create statement skips a table that is already present. So on upgrade, only missing
     * tables are added, and existing tables keep their columns and rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
            onCreate(db);
    }

}
