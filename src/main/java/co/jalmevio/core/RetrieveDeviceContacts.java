/*
 * Reads the device address book synchronously on the calling thread and builds DeviceContact
 * objects with their emails and phone numbers. It feeds them in batches to a listener and, as
 * name/email pairs, to ContactsManager as LOCAL contacts, tagged with a random version created per
 * instance. After the last batch it calls deleteOldLocalFriends with that version. fetchThumbnail
 * separately decodes a stored photo row into a Bitmap.
 */
package co.jalmevio.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.models.DeviceContact;
import co.jalmevio.models.GoogleContactInfo;

import java.util.ArrayList;
import java.util.UUID;

public class RetrieveDeviceContacts {
	private static final String TAG = "RetrieveDeviceContacts";
	Context context;
    /**
     * Created once per instance, so a second getContacts call on the same object saves under the
     * same version.
     */
    private String version = UUID.randomUUID().toString();
    
	public RetrieveDeviceContacts(Context context) {
		this.context = context;
	}

	public interface RetrieveContactsListener {
		public void processContacts(ArrayList<DeviceContact> contacts);
	}

	/**
	 * Skips contacts whose name is null or contains "@", and contacts that have neither an email
	 * nor a phone number.
	 */
	public ArrayList<DeviceContact> getContacts(RetrieveContactsListener listener) {
		ArrayList<DeviceContact> contacts = new ArrayList<DeviceContact>();
		ArrayList<GoogleContactInfo> googleContacts = new ArrayList<GoogleContactInfo>();

		String[] projection = new String[] { 
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, 
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.PHOTO_ID
		};
		Cursor people = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, projection, null, null,
				null);

		final int idIndex = people
				.getColumnIndex(ContactsContract.Contacts._ID);
		final int idName = people
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		final int idHasPhone = people
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		final int idPhoto = people
				.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

		int numberOfContacts = 0;
		if (people.moveToFirst()) {
			do {
				String contactId = people.getString(idIndex);
				// HAS_PHONE_NUMBER is read as a string and parsed; the phone query runs only when
				// it is positive, which saves one query per contact without a phone.
				int hasPhone = Integer.parseInt(people.getString(idHasPhone));
				String contactDisplayName = people.getString(idName);
				if (contactDisplayName != null
						&& !contactDisplayName.contains("@")) {
					long photoIndex = people.getLong(idPhoto);
					DeviceContact contact = new DeviceContact(
							contactDisplayName,
							new ArrayList<String>(new ArrayList<String>()),
							new ArrayList<String>(), photoIndex);
					getEmails(contactId, contact);
					if (hasPhone > 0) {
						getPhone(contactId, contact);
					}
					if (contact.getEmails().size() != 0
							|| contact.getPhoneNumbers().size() != 0) {

						// The flush happens before the current contact is added. At count 0 it
						// sends empty lists, then at 10 and 20 the previous ten. For example, 25
						// qualifying contacts flush at 0 (empty), 10 (contacts 0-9), 20 (10-19),
						// and after the loop (20-24).
						if (numberOfContacts % 10 == 0) {
							Log.d(TAG, "Obtained " + numberOfContacts
									+ " contacts so far");
							ContactsManager.INSTANCE.saveLocalFriends(context,
									googleContacts, version);
							listener
									.processContacts((ArrayList<DeviceContact>) contacts
											.clone());
							contacts.clear();
							googleContacts.clear();

						}
						numberOfContacts++;
						contacts.add(contact);

						// create also a version of the google contact from the
						// contact
						for (String email : contact.getEmails()) {
							googleContacts.add(new GoogleContactInfo(contact
									.getName(), email));
						}
					}
				}
			} while (people.moveToNext());
		}
		people.close();
		ContactsManager.INSTANCE.saveLocalFriends(context, googleContacts,
				version);
		// The final flush sends whatever is left since the last multiple of ten, which may be
		// nothing.
		listener.processContacts((ArrayList<DeviceContact>) contacts.clone());
		contacts.clear();
		googleContacts.clear();
		// Comes after every save in this scan, so all rows written by this run already carry its
		// version.
		ContactsManager.INSTANCE.deleteOldLocalFriends(context, version);
		// contacts was just cleared, so the list returned here is always empty; results reach the
		// caller only through the listener.
		return contacts;
	}

	private void getEmails(String contactId, DeviceContact contact) {
		Cursor emails = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ?",
						new String[] { contactId }, null);

		int index = emails
				.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		while (emails.moveToNext()) {
			String email = emails.getString(index);
			// Empty emails are dropped here, while phone numbers are added as they are.
			if (!TextUtils.isEmpty(email))
				contact.getEmails().add(email);
		}
		emails.close();
	}

	private void getPhone(String contactId, DeviceContact contact) {
		Cursor phones = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { contactId }, null);
		int index = phones
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
		while (phones.moveToNext()) {
			String phoneNumber = phones.getString(index);
			contact.getPhoneNumbers().add(phoneNumber);
		}
		phones.close();
	}

	/**
	 * thumbId is a Data row id, such as the PHOTO_ID read above. Returns null when there is no row
	 * or no blob, and the cursor is closed in finally either way.
	 */
	public final Bitmap fetchThumbnail(final long thumbId) {
		final Uri uri = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI, thumbId);

		final String[] PHOTO_BITMAP_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
		final Cursor cursor = context.getContentResolver().query(uri,
				PHOTO_BITMAP_PROJECTION, null, null, null);

		try {
			Bitmap thumb = null;
			if (cursor.moveToFirst()) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					thumb = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
							thumbnailBytes.length);
				}
			}
			return thumb;
		} finally {
			cursor.close();
		}
	}
}
