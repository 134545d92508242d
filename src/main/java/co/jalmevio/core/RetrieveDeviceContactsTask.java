/*
 * Scans the device address book in doInBackground and turns each qualifying contact's emails into
 * name/email pairs. onProgressUpdate passes each published batch to JalmeVioCore.addLocalContacts
 * with the task's random version, and onPostExecute reports completion with that same version.
 * deleteOldLocalFriends is called at the end of the background scan, before the task returns.
 */
package co.jalmevio.core;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.models.DeviceContact;
import co.jalmevio.models.GoogleContactInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Task variant that keeps only contacts with an email address. Batches are published as progress,
 * so JalmeVioCore receives them on the UI thread.
 */
public class RetrieveDeviceContactsTask
	extends AsyncTask<Void, Collection<GoogleContactInfo>, Boolean> {
	private static final String TAG = "RetrieveDeviceContactsTask";
	private Context context;
	/**
	 * One value is shared by every batch and by the completion call, so JalmeVioCore can tie them
	 * to this run.
	 */
	private String version = UUID.randomUUID().toString();
	
	public RetrieveDeviceContactsTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void ... arg0) {
		return makeMyRequest();
	}

	private boolean makeMyRequest() {
		return getContacts();
	}
	
	public boolean getContacts() {
	    ArrayList<GoogleContactInfo> googleContacts = new ArrayList<GoogleContactInfo>();

	    String[] projection =   new String[] {
	        ContactsContract.Contacts._ID,
	        ContactsContract.Contacts.DISPLAY_NAME,
	        ContactsContract.Contacts.HAS_PHONE_NUMBER,
	        ContactsContract.Contacts.PHOTO_ID
	    };
	    Cursor people = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

	    final int idIndex          = people.getColumnIndex(ContactsContract.Contacts._ID);
	    final int idName           = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    final int idPhoto          = people.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

	    int numberOfContacts = 0;
	    // The cursor starts before the first row, so moveToNext alone visits every row, including
	    // the first.
	    while (people.moveToNext()) {
	            String contactId = people.getString(idIndex);
	            String contactDisplayName = people.getString(idName);
	            if(contactDisplayName != null && !contactDisplayName.contains("@")){
		            long photoIndex=people.getLong(idPhoto);
		            DeviceContact contact= new DeviceContact(contactDisplayName, new ArrayList<String>(new ArrayList<String>()), new ArrayList<String>(), photoIndex);
		            getEmails(contactId, contact);
		            if(contact.getEmails().size() != 0){
		            	// The counter counts contacts with at least one email, not emails, so a
		            	// batch of ten contacts can hold more than ten pairs. At count 0 an empty
		            	// batch is published.
		            	if (numberOfContacts % 10 == 0) {
		            		Log.d(TAG, "Obtained "+numberOfContacts+ " contacts so far" );
    	            		// A copy is published because the list is cleared right away and the
    	            		// batch reaches the UI thread later.
    	            		publishProgress(new ArrayList<GoogleContactInfo>(googleContacts));
    	            		googleContacts.clear();
		            	}
        	            numberOfContacts++;
		            	//create also a version of the google contact from the contact
		            	for (String email: contact.getEmails()) {
		            		googleContacts.add(new GoogleContactInfo(contact.getName(), email));
		            	}
		            }
	            }
	    }
	    people.close();
	    // Publishes the contacts left since the last multiple of ten; the batch may be empty.
	    publishProgress(new ArrayList<GoogleContactInfo>(googleContacts));
	    googleContacts.clear();
	    ContactsManager.INSTANCE.deleteOldLocalFriends(context, version);
	    return true;
	}
	
	  
	private void getEmails(String contactId, DeviceContact contact) {
		Cursor emails = context.getContentResolver().query(
		        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		        null,
		        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
		        new String[] {contactId}, null);

		int index = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA );
		while (emails.moveToNext()) {
			String email = emails.getString( index );
			if (!TextUtils.isEmpty(email))
				contact.getEmails().add(email);
		}
	    emails.close();
	}
	
	@Override
	protected void onPostExecute(Boolean res) {
		JalmeVioCore.getInstance().addLocalContactsSuccessful(version);
	}

	@Override
	protected void onProgressUpdate(Collection<GoogleContactInfo>[] contacts) {
		JalmeVioCore.getInstance().addLocalContacts(contacts[0], version);
	}

}
