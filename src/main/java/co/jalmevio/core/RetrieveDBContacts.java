/*
 * Background task that reads stored contacts through ContactsManager and hands each group to a
 * listener in a fixed order: email plus Facebook, Gmail, Gmail my-contacts, then local. The Type
 * given to the constructor chooses which groups are read. The listener calls are made from
 * doInBackground, so they run on the background thread, not the UI thread.
 */
package co.jalmevio.core;

import android.content.Context;
import android.os.AsyncTask;

import co.jalmevio.models.Contact;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public class RetrieveDBContacts extends
	AsyncTask<Contact.ContactType, Collection<Contact>, Boolean> {

	private static final String TAG = RetrieveDBContacts.class.getSimpleName();
	private Context context;
	/**
	 * A weak reference, so a pending task does not keep the listener alive; once it has been
	 * collected, the next step returns false and the later groups are skipped.
	 */
	private WeakReference<OnContactsListener> listenerRef;
	private Type type = Type.ALL_EXCEPT_LOCAL;

	public RetrieveDBContacts(Context context, OnContactsListener listener, Type type) {
		this.context = context;
		this.listenerRef = new WeakReference<RetrieveDBContacts.OnContactsListener>(listener);
		this.type = type;
	}

	@Override
	protected Boolean doInBackground(Contact.ContactType ... arg0) {
		if (type == Type.ALL_EXCEPT_LOCAL || type == Type.ALL) {
			// Cancellation is checked before each group, so a cancel stops the queries still to
			// come but not the one already running.
			if (!isCancelled()) {
				List<Contact> contacts = ContactsManager.INSTANCE.getContacts(context, Contact.ContactType.EMAIL, Contact.ContactType.FACEBOOK);
				OnContactsListener listener = listenerRef.get();
				if (listener == null) return false;
				listener.onContacts(contacts);
			}
			
			if (!isCancelled()) {
				List<Contact> gmailContacts = ContactsManager.INSTANCE.getGmailContacts(context);
				OnContactsListener listener = listenerRef.get();
				if (listener == null) return false;
				listener.onGmailContacts(gmailContacts);
			}

			if (!isCancelled()) {
				List<Contact> gmailMyContacts = ContactsManager.INSTANCE.getGmailMyContacts(context);
				OnContactsListener listener = listenerRef.get();
				if (listener == null) return false;
				listener.onGmailMyContacts(gmailMyContacts);
			}
		}
		
		// Type.ALL runs both branches, delivering local contacts last.
		if ((type == Type.LOCAL || type == Type.ALL) && !isCancelled()) {
			List<Contact> localContacts = ContactsManager.INSTANCE.getLocalContacts(context);
			OnContactsListener listener = listenerRef.get();
			if (listener == null) return false;
			listener.onLocalContacts(localContacts);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean res) {
	}

	public interface OnContactsListener {
		public void onLocalContacts(List<Contact> localContacts);

		public void onContacts(List<Contact> contacts);

		public void onGmailContacts(List<Contact> gmailContacts);

		void onGmailMyContacts(List<Contact> gmailMyContacts);
	}

	public enum Type {
		ALL_EXCEPT_LOCAL,
		LOCAL,
		ALL
	}

}
