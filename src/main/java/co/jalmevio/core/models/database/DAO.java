/*
 * A process-wide singleton that keeps dashboard members, image versions and pending upload and
 * download retries in a local SQLite database reached through MySQLiteHelper, and friends and
 * phone numbers in a content provider addressed by FriendsContract URIs. init must run before
 * getInstance returns anything but null, and it also moves rows from the legacy contacts table
 * into the friends provider. Most synchronized SQLite methods open a handle into the shared
 * database field, work, and close the helper on the way out, so that field is only usable between
 * those steps. Provider methods instead read the current user from JalmeVioCore and scope rows by
 * that user's id.
 */
package co.jalmevio.core.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.PendingDownload;
import co.jalmevio.core.models.PendingUpload;
import co.jalmevio.core.models.UserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DAO {

	/**
	 * Set only by init; stays null until init has run.
	 */
	private static DAO instance;

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private Context context;

	private static final String TAG = "DAO";

	/**
	 * Order is fixed: cursorToDashboardMemberDB reads these by position 1 to 7, so inserting or
	 * reordering a name here shifts every field it fills.
	 */
	private static final String[] allColumns = {
	"_id", "dashboard", "memberId",
			"name", "avatar", "status",
			"last_modified", "seen" };

	/**
	 * getImageInfo reads index 0 as the background version and index 1 as the foreground version.
	 */
	private static final String[] columnsImageInfo = { "backgroundVersion",
			"foregroundVersion" };

	/**
	 * getPendingUpload reads index 0 as the stored type code and index 1 as the retry time.
	 */
	private static final String[] columnsPendingUpload = { "pending_type",
			"pending_upload_time" };

	/**
	 * getPendingDownload looks these up by name, so their order here does not matter.
	 */
	private static final String[] columnsPendingDownload = { "pending_download_dashboard",
			"pending_download_time", "pending_fire_notification" };

	private static final String[] columnsVerifiedNumbers = { "data0" };

	private static final String[] columnsPhoneNumbers = { "number" };

	public static DAO getInstance() {
		return instance;
	}

	/**
	 * Replaces any earlier instance, then runs the legacy migration on the calling thread before
	 * returning.
	 */
	public static void init(Context context) {
		instance = new DAO(context);
		instance.migrateOldFriends();
	}

	private DAO(Context context) {
		this.context = context;
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Both open methods reassign the shared database field that every SQLite query method then
	 * uses.
	 */
	private void openToWrite() throws SQLException {

		database = dbHelper.getWritableDatabase();
	}

	private void openToRead() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * Closing the helper also closes the database it handed out, so the database field must be
	 * reopened before its next use.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the helper's readable database and also stores it in the shared field.
	 */
	public SQLiteDatabase getReadableDb() {
		database = dbHelper.getReadableDatabase();
		return database;
	}

	/**
	 * Replaces one dashboard's membership with the given list, then mirrors every member other
	 * than the current user into the friends provider.
	 */
	public synchronized void addDashboardMembers(List<DashboardMember> members, String dashboard) {
		this.openToWrite();
		// Deleting first means the table afterwards holds just this list for the dashboard instead
		// of old and new rows together.
		deleteDashboardMembers(dashboard);
		List<DatabaseDashboardMember> dbMembers = DatabaseDashboardMember.convertToDB(members, dashboard);
		for (DatabaseDashboardMember dbMember : dbMembers) {
			ContentValues values = new ContentValues();
			values.put("dashboard", dbMember.getDashboard());
			values.put("memberId", dbMember.getMemberId());
			values.put("name", dbMember.getName());
			values.put("avatar", dbMember.getAvatar());
			values.put("status", dbMember.getStatus());
			values.put("last_modified", dbMember.getLastModified());
			values.put("seen", dbMember.getSeen());
			database.insert("members", null, values);
		}
		// Runs while the SQLite handle is still open; the friend rows go through the content
		// resolver, and a current user must exist since its id is read without a null check.
		insertJalmeVioFriendsFromDashboard(dbMembers);
		close();
	}

	/**
	 * Matches on memberId alone, across all dashboards, and returns the first row the cursor
	 * yields, or null when nothing matches.
	 */
	public synchronized DatabaseDashboardMember getDashboardMember(String memberId) {
		DatabaseDashboardMember member = null;
		this.openToRead();
		String where = "memberId" + " = ?";
		Cursor cursor = database.query("members", allColumns, where,
				new String[] { memberId }, null, null, null);
		if (!cursor.moveToNext()) {
			cursor.close();
		} else {
			member = cursorToDashboardMemberDB(cursor);
			cursor.close();
			close();
		}
		return member;
	}

	/**
	 * Builds the placeholder list for an IN clause, e.g. len 3 gives "?,?,?", whose 5 characters
	 * equal the capacity 3 * 2 - 1; len below 1 throws.
	 */
	private String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Adds a row for the dashboard; getImageInfo keeps the values of the last matching row its
	 * cursor yields.
	 */
	public synchronized void updateImageInfo(ImageInfo imageInfo, String dashboard) {
		this.openToWrite();

		ContentValues values = new ContentValues();
		values.put("dashboard_image_info", dashboard);
		values.put("backgroundVersion", imageInfo.backgroundVersion);
		values.put("foregroundVersion", imageInfo.foregroundVersion);
		database.insert("image_info", null, values);

		close();
	}

	/**
	 * Rows with a null memberId are skipped, and a null name is replaced by the member id before
	 * conversion.
	 */
	public synchronized List<DashboardMember> getDashboardMembers(String dashboard) {
		this.openToRead();
		List<DatabaseDashboardMember> dbMembers = new ArrayList<DatabaseDashboardMember>();

		Cursor cursor = database.query("members", allColumns, "dashboard"
				+ " = ?", new String[] { String.valueOf(dashboard) }, null, null, null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DatabaseDashboardMember dbMember = this.cursorToDashboardMemberDB(cursor);
			if (dbMember.getMemberId() != null) {
				if (dbMember.getName() == null) {
					dbMember.setName(dbMember.getMemberId());
				}
				dbMembers.add(dbMember);
			}
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return DatabaseDashboardMember.convertFromDB(dbMembers);
	}

	/**
	 * With no matching row the returned object keeps ImageInfo's default field values; with
	 * several rows the last one read wins.
	 */
	public synchronized ImageInfo getImageInfo(String dashboard) {
		this.openToRead();

		ImageInfo imageInfo = new ImageInfo();
		Cursor cursor = database.query("image_info", columnsImageInfo,
				"dashboard_image_info" + " = ?", new String[] { String.valueOf(dashboard) }, null, null, null);
		while (cursor.moveToNext()) {
			imageInfo.backgroundVersion = cursor.getLong(0);
			imageInfo.foregroundVersion = cursor.getLong(1);
		}
		cursor.close();
		this.close();

		return imageInfo;
	}

	/**
	 * Public wrapper that opens a write handle around the private delete, which assumes the
	 * database is already open.
	 */
	public synchronized void deleteDashboardMembersPublic(String dashboard) {
		this.openToWrite();
		this.deleteDashboardMembers(dashboard);
		this.close();
	}

	/**
	 * Needs database already opened for writing by the caller.
	 */
	private void deleteDashboardMembers(String dashboard) {
		database.delete("members", "dashboard" + " = ?",
				new String[] { String.valueOf(dashboard) });
	}

	public synchronized void deleteImageInfo(String dashboard) {
		this.openToWrite();
		database.delete("image_info", "dashboard_image_info" + " = ?",
				new String[] { String.valueOf(dashboard) });
		this.close();
	}

	/**
	 * Stores the update type as an integer code, BACKGROUND 0, FOREGROUND 1, BOTH 2 and anything
	 * else -1; getPendingUpload decodes the same codes, so the two switches must change together.
	 */
	public synchronized void updatePendingUpload(String dashboard, ImageInfo.ImageInfoUpdate type, long timeBeforeNextRetry) {
		this.openToWrite();

		ContentValues values = new ContentValues();
		int t;
		// A null type throws NullPointerException here, as switching on a null enum does.
		switch (type) {
		case BACKGROUND:
			t = 0;
			break;
		case FOREGROUND:
			t = 1;
			break;
		case BOTH:
			t = 2;
			break;
		default:
			t = -1;
		}

		values.put("pending_dashboard", dashboard);
		values.put("pending_type", t);
		values.put("pending_upload_time", timeBeforeNextRetry);
		// Adds a row instead of replacing one; getPendingUpload keeps the last matching row it
		// reads.
		database.insert("pending_uploads", null, values);

		this.close();
	}

	public synchronized void deletePendingUpload(String dashboard) {
		this.openToWrite();

		database.delete("pending_uploads", "pending_dashboard" + " = ?",
				new String[] { String.valueOf(dashboard) });

		this.close();
	}

	public synchronized void deleteAllPendingUploads() {
		this.openToWrite();

		database.delete("pending_uploads", null, null);

		this.close();
	}

	/**
	 * Always returns an object: with no row the type decodes to NONE and the time stays 30000, so
	 * isPending is false.
	 */
	public synchronized PendingUpload getPendingUpload(String dashboard) {
		this.openToRead();

		int returnValue = -1;
		long time = 30000L;
		Cursor cursor = database.query("pending_uploads", columnsPendingUpload,
				"pending_dashboard" + " = ?", new String[] { String.valueOf(dashboard) }, null, null, null);
		while (cursor.moveToNext()) {
			returnValue = cursor.getInt(0);
			time = cursor.getLong(1);
		}
		cursor.close();

		ImageInfo.ImageInfoUpdate ret;
		// The -1 code, or any code not written by updatePendingUpload, maps to NONE.
		switch (returnValue) {
		case 0:
			ret = ImageInfo.ImageInfoUpdate.BACKGROUND;
			break;
		case 1:
			ret = ImageInfo.ImageInfoUpdate.FOREGROUND;
			break;
		case 2:
			ret = ImageInfo.ImageInfoUpdate.BOTH;
			break;
		default:
			ret = ImageInfo.ImageInfoUpdate.NONE;
		}
		this.close();

		return new PendingUpload(dashboard, ret, time);
	}

	/**
	 * The boolean is stored through ContentValues and read back as an int, where any non-zero
	 * value means true.
	 */
	public synchronized void updatePendingDownload(String dashboard, Long timeBeforeNextDownload, boolean fireNotificationWhenFinishedDownload) {
		this.openToWrite();
		ContentValues values = new ContentValues();
		values.put("pending_download_dashboard", dashboard);
		values.put("pending_download_time", timeBeforeNextDownload);
		values.put("pending_fire_notification", fireNotificationWhenFinishedDownload);
		database.insert("pending_downloads", null, values);
		this.close();
	}

	public synchronized void deletePendingDownload(String dashboard) {
		this.openToWrite();
		database.delete("pending_downloads", "pending_download_dashboard"
				+ " = ?", new String[] { String.valueOf(dashboard) });
		this.close();
	}

	public synchronized void deleteAllPendingDownloads() {
		this.openToWrite();

		database.delete("pending_downloads", null, null);

		this.close();
	}

	/**
	 * Always returns an object whose id is null when no row matches, leaving the time at 30000 and
	 * the notify flag false; with several rows the last one read wins.
	 */
	public synchronized PendingDownload getPendingDownload(String dashboard) {
		this.openToRead();

		String dashboardId = null;
		boolean notifyOnCOmplete = false;
		long time = 30000L;
		Cursor cursor = database.query("pending_downloads", columnsPendingDownload,
				"pending_download_dashboard" + " = ?", new String[] { String.valueOf(dashboard) }, null, null, null);

		// getColumnIndex returns -1 for an absent column, and the guards below then keep the
		// defaults.
		int dashboardIdColumn = cursor.getColumnIndex("pending_download_dashboard");
		int timeColumn = cursor.getColumnIndex("pending_download_time");
		int notificationColumn = cursor.getColumnIndex("pending_fire_notification");
		while (cursor.moveToNext()) {
			if (dashboardIdColumn != -1) {
				dashboardId = cursor.getString(dashboardIdColumn);
			}
			if (timeColumn != -1) {
				time = cursor.getLong(timeColumn);
			}
			if (notificationColumn != -1) {
				if (cursor.getInt(notificationColumn) != 0) {
					notifyOnCOmplete = true;
				} else {
					notifyOnCOmplete = false;
				}
			}
		}
		cursor.close();

		this.close();

		return new PendingDownload(dashboardId, time, notifyOnCOmplete);
	}

	/**
	 * Field positions follow allColumns; index 0, the row _id, is not read.
	 */
	private DatabaseDashboardMember cursorToDashboardMemberDB(Cursor cursor) {
		DatabaseDashboardMember dbMember = new DatabaseDashboardMember();
		dbMember.setDashboard(cursor.getString(1));
		dbMember.setMemberId(cursor.getString(2));
		dbMember.setName(cursor.getString(3));
		dbMember.setAvatar(cursor.getString(4));
		dbMember.setStatus(cursor.getString(5));
		dbMember.setLastModified(cursor.getLong(6));
		dbMember.setSeen(cursor.getLong(7));
		return dbMember;
	}

	/**
	 * Needs a logged-in user to run, but the query has a null selection, so it returns stored
	 * numbers for every _id_user; the set drops duplicates.
	 */
	public Set<String> getAllAvailablePhoneNumbers() {
		Set<String> phoneNumbers = new HashSet<String>();
		UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
		if ((currentUser == null) || TextUtils.isEmpty(currentUser.getId())) {
			return phoneNumbers;
		}
		Uri uri = FriendsContract.PhoneNumberHelper.CONTENT_URI;
		String where = null;
		String[] whereArgs = null;

		Cursor cursor = context.getContentResolver().query(uri, columnsPhoneNumbers, where, whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String contact = cursor.getString(cursor.getColumnIndex("number"));
				phoneNumbers.add(contact);
			}
			cursor.close();
		}
		return phoneNumbers;
	}

	/**
	 * Returns the data0 values of the current user's friend rows whose source type is
	 * PHONE_NUMBER.
	 */
	public Set<String> getVerifiedNumbers() {
		Set<String> phoneNumbers = new HashSet<String>();
		UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
		if ((currentUser == null) || TextUtils.isEmpty(currentUser.getId())) {
			return phoneNumbers;
		}
		Uri uri = FriendsContract.JalmeVioFriends.CONTENT_URI;
		String where = "_id_user" + " = ? AND " + "type0" + " = ? ";

		// type0 holds the enum ordinal as text, so reordering JalmeVioFriendSourceType changes which
		// rows match.
		String[] whereArgs = new String[] { currentUser.getId(), "" + JalmeVioFriendSourceType.PHONE_NUMBER.ordinal() };

		Cursor cursor = context.getContentResolver().query(uri, columnsVerifiedNumbers, where, whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				phoneNumbers.add(cursor.getString(cursor.getColumnIndex("data0")));
			}
			cursor.close();
		}
		return phoneNumbers;
	}

	/**
	 * The current user's own id is skipped; each other member's id serves as both the friend id
	 * and its source data.
	 */
	public void insertJalmeVioFriendsFromDashboard(List<DatabaseDashboardMember> members) {
		String id = JalmeVioCore.getInstance().getCurrentUser().getId();
		for (DatabaseDashboardMember member : members) {
			if (!id.equals(member.getMemberId())) {
				JalmeVioFriend f = new JalmeVioFriend(member.getMemberId(), member.getName(), member.getAvatar(),
						member.getMemberId(), JalmeVioFriendSourceType.DASHBOARD);
				insertJalmeVioFriend(f);
			}
		}
	}

	public void insertJalmeVioFriends(List<JalmeVioFriend> friends) {
		for (JalmeVioFriend friend : friends) {
			insertJalmeVioFriend(friend);
		}
	}

	/**
	 * With no types, or null, only the user clause applies and every friend of the user is
	 * returned. With two types whose ordinals are 0 and 2, the selection becomes "_id_user = ? AND
	 * (type0 = ? OR type0 = ?)" with args [userId, "0", "2"].
	 */
	public ArrayList<JalmeVioFriend> getJalmeVioFriends(JalmeVioFriendSourceType... requiredTypes) {
		ArrayList<JalmeVioFriend> friends = new ArrayList<JalmeVioFriend>();
		UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
		if ((currentUser == null) || TextUtils.isEmpty(currentUser.getId())) {
			return friends;
		}
		int argSize = 0;
		if (requiredTypes != null) {
			argSize = requiredTypes.length;
		}

		String[] whereArgs = new String[argSize + 1];
		String where = "_id_user" + " = ?";
		whereArgs[0] = currentUser.getId();
		for (int i = 0; i < argSize; i++) {
			where += (i == 0 ? " AND (" : " OR ");
			where += "type0" + " = ?";
			// The ordinal is sent as text, matching how insertJalmeVioFriend stores type0.
			whereArgs[i + 1] = "" + requiredTypes[i].ordinal();

		}
		if (argSize > 0) {
			where += ")";
		}
		// A null projection returns every column, so the lookups below find their columns by name.
		Cursor cursor = context.getContentResolver().query(FriendsContract.JalmeVioFriends.CONTENT_URI, null, where,
				whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("jalmevio_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String data = cursor.getString(cursor.getColumnIndex("data0"));
				int type = cursor.getInt(cursor.getColumnIndex("type0"));
				String picture = null;
				int pictureColumnIndex = cursor.getColumnIndex("picture");
				// The picture is read only when stored as text; a NULL cell leaves it null, while
				// a row written by insertJalmeVioFriend holds an empty string instead.
				if (cursor.getType(pictureColumnIndex) == Cursor.FIELD_TYPE_STRING) {
					picture = cursor.getString(pictureColumnIndex);
				}
				friends.add(new JalmeVioFriend(id, name, picture, data, JalmeVioFriendSourceType.getType(type)));
			}
			cursor.close();
		}
		return friends;
	}

	/**
	 * Collects the jalmevio_id of every friend row of the current user, whatever its source type.
	 */
	public Set<String> getAllJalmeVioFriendIds() {
		Set<String> friends = new HashSet<String>();
		UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
		if ((currentUser == null) || TextUtils.isEmpty(currentUser.getId())) {
			return friends;
		}
		String where = "_id_user" + " = ?";
		String[] whereArgs = new String[] { currentUser.getId() };

		Cursor cursor = context.getContentResolver().query(FriendsContract.JalmeVioFriends.CONTENT_URI, null, where,
				whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("jalmevio_id"));
				friends.add(id);
			}
			cursor.close();
		}
		return friends;
	}

	/**
	 * Collects data0 source values, not jalmevio_id, filtered by the same type clause as
	 * getJalmeVioFriends.
	 */
	public Set<String> getJalmeVioFriendIds(JalmeVioFriendSourceType... requiredTypes) {
		Set<String> friends = new HashSet<String>();
		UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
		if ((currentUser == null) || TextUtils.isEmpty(currentUser.getId())) {
			return friends;
		}
		int argSize = 0;
		if (requiredTypes != null) {
			argSize = requiredTypes.length;
		}

		String[] whereArgs = new String[argSize + 1];
		String where = "_id_user" + " = ?";
		whereArgs[0] = currentUser.getId();
		for (int i = 0; i < argSize; i++) {
			where += (i == 0 ? " AND (" : " OR ");
			where += "type0" + " = ?";
			whereArgs[i + 1] = "" + requiredTypes[i].ordinal();

		}
		if (argSize > 0) {
			where += ")";
		}
		Cursor cursor = context.getContentResolver().query(FriendsContract.JalmeVioFriends.CONTENT_URI, null, where,
				whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("data0"));
				friends.add(id);
			}
			cursor.close();
		}
		return friends;
	}

	/**
	 * Requires a current user, whose id is read without a null check.
	 */
	public void insertJalmeVioFriend(JalmeVioFriend friend) {
		String id = JalmeVioCore.getInstance().getCurrentUser().getId();
		insertJalmeVioFriend(friend, id);
	}

	/**
	 * A null name falls back to the friend id, a null picture is stored as an empty string, and
	 * the type is stored as its ordinal, the form the type0 filters compare against.
	 */
	private void insertJalmeVioFriend(JalmeVioFriend friend, String id) {
		ContentValues values = new ContentValues();
		values.put("_id_user", id);
		values.put("jalmevio_id", friend.getId());
		values.put("name", friend.getName() == null ? friend.getId() : friend.getName());

		String pictureUrl = friend.getPictureURL();
		if (pictureUrl == null) {
			pictureUrl = "";
		}
		values.put("picture", pictureUrl);
		values.put("data0", friend.getSourceData());
		values.put("type0", friend.getType().ordinal());
		try {

			context.getContentResolver().insert(FriendsContract.JalmeVioFriends.CONTENT_URI, values);
		} catch (SQLiteConstraintException e) {
			Log.e(TAG, String.format("constraint error=[%s] friend=[%s]", e.getMessage(), friend.toString()));
		}
	}

	/**
	 * Tags the whole batch with one fresh UUID, then deletes rows with any other version, leaving
	 * only this batch. Empty numbers are skipped. A number already stored (the insert returns null)
	 * is moved to this batch's version. An empty collection removes every row.
	 */
	public void insertPhoneNumbers(Collection<String> numbers) {
		// Requires a current user, whose id is read without a null check.
		String id = JalmeVioCore.getInstance().getCurrentUser().getId();
		String version = UUID.randomUUID().toString();

		for (String number : numbers) {
			if (TextUtils.isEmpty(number)) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("_id_user", id);
			values.put("version", version);
			Uri u = context.getContentResolver().insert(FriendsContract.PhoneNumberHelper.CONTENT_URI, values);
			if (u == null) {
				context.getContentResolver().update(FriendsContract.PhoneNumberHelper.CONTENT_URI, values, "_id_user = ? AND number = ?", new String[] { id, number });
			}
		}
		// Remove numbers left over from earlier inserts
		String where = "version" + " != ?";
		// The delete has no user clause, so rows of any _id_user whose version differs are
		// removed.
		String[] whereArgs = new String[] { version };
		context.getContentResolver().delete(FriendsContract.PhoneNumberHelper.CONTENT_URI, where, whereArgs);
	}

	/**
	 * Removes the current user's friend rows whose source type is FACEBOOK; other source types
	 * stay.
	 */
	public void deleteFacebookContacts() {
		String where = "_id_user" + " = ? AND " + "type0" + " = ?";
		String[] whereArgs = new String[] { JalmeVioCore.getInstance().getCurrentUser().getId(),
				"" + JalmeVioFriendSourceType.FACEBOOK.ordinal() };
		context.getContentResolver().delete(FriendsContract.JalmeVioFriends.CONTENT_URI, where, whereArgs);
	}

	/**
	 * Moves legacy contacts rows of type 0, 1 or 4 into the friends provider, each under its own
	 * row's _id_user. A type 1 row with a non-empty facebookId becomes a FACEBOOK friend keyed by
	 * that id; every other row becomes a DASHBOARD friend keyed by its email. Any SQLException,
	 * such as a missing contacts table, is swallowed and leaves the migration unfinished.
	 */
	private synchronized void migrateOldFriends() {
		class JalmeVioFriendMigration {
			JalmeVioFriend friend;
			String userId;
		}
		// The local class does not override equals or hashCode, so the set keeps one entry per row
		// read.
		HashSet<JalmeVioFriendMigration> friends = new HashSet<JalmeVioFriendMigration>();
		try {

			String where = "type=0 OR type=1 OR type=4";
			openToRead();
			Cursor cursor = database.query("contacts", null, where, null, null, null, null);

			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String email = cursor.getString(cursor.getColumnIndex("email"));
				String avatar = cursor.getString(cursor.getColumnIndex("picture"));
				String sourceId = email;
				JalmeVioFriendSourceType sourceType = JalmeVioFriendSourceType.DASHBOARD;

				switch (type) {
				case 0:
					sourceType = JalmeVioFriendSourceType.DASHBOARD;
					break;
				case 1:
					String facebookId = cursor.getString(cursor.getColumnIndex("facebookId"));
					if (!TextUtils.isEmpty(facebookId)) {
						sourceId = facebookId;
						sourceType = JalmeVioFriendSourceType.FACEBOOK;
					} else {
						sourceType = JalmeVioFriendSourceType.DASHBOARD;
					}
					break;
				default:
					sourceType = JalmeVioFriendSourceType.DASHBOARD;
					break;

				}
				JalmeVioFriendMigration m = new JalmeVioFriendMigration();
				m.friend = new JalmeVioFriend(email, name, avatar, sourceId, sourceType);
				m.userId = cursor.getString(cursor.getColumnIndex("_id_user"));

				friends.add(m);
			}
			cursor.close();
			// All rows are read and the SQLite handle closed before any provider insert runs.
			close();
			for (JalmeVioFriendMigration m : friends) {
				insertJalmeVioFriend(m.friend, m.userId);
			}
			// The legacy table is emptied only after its rows were re-inserted, and only when at
			// least one row was read.
			if (!friends.isEmpty()) {
				this.openToWrite();
				this.database.delete("contacts", null, null);
				this.close();
			}
		} catch (SQLException e) {

		}
	}

}
