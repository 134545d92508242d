/*
 * A single enum instance sits between contact sources and the DAO. Save methods turn Facebook
 * users or Google/device email records into Contact rows tagged with a type, and read methods
 * return DAO queries for a type. All methods except the id-map accessors are synchronized on the
 * enum, so saves, deletes and reads run one at a time. The old/new delete variants differ only in
 * the boolean they pass to DAO.
 */
package co.jalmevio.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.models.Contact;
import co.jalmevio.models.GoogleContactInfo;
import co.jalmevio.models.database.DAO;

import com.ixlatia.facebook.entities.FacebookUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public enum ContactsManager {

	INSTANCE;
	public static final String TAG = "ContactsManager";
	
	/**
	 * Maps a Facebook id to a member id. It starts null, so setFacebookFriendsIds must run before
	 * any lookup or setFacebookFriends.
	 */
	private HashMap<String, String> jalmevioFriendsMemberIds ;
	
	public String getMemberIdFromFacebookId(String facebookId){
		return jalmevioFriendsMemberIds.get(facebookId);
	}

	public void setFacebookFriendsIds(HashMap<String, String> fetch){
		// Stores the caller's map itself, not a copy, so the clear in deleteFacebookFriends also
		// empties the caller's map.
		jalmevioFriendsMemberIds = fetch;
	}
	
	/**
	 * Removes the stored Facebook contacts and empties the id map but keeps the map object, so
	 * later lookups return null instead of throwing.
	 */
	public synchronized void deleteFacebookFriends(Context context, String version){
		DAO.getInstance().deleteFacebookContacts();
		if(jalmevioFriendsMemberIds != null){
			jalmevioFriendsMemberIds.clear();
		}
	}
	
	public synchronized List<Contact> getAllContacts(Context context){
		return DAO.getInstance().getContacts();
	}

	public synchronized List<Contact> getContacts(Context context, Contact.ContactType ... types){
		return DAO.getInstance().getContacts(types);
	}
	
	public synchronized List<Contact> getGmailContacts(Context context){
		return DAO.getInstance().getContacts(Contact.ContactType.GMAIL);
	}
	
	public synchronized List<Contact> getLocalContacts(Context context){
		return DAO.getInstance().getContacts(Contact.ContactType.LOCAL);
	}
	
	public synchronized List<Contact> getGmailMyContacts(Context context) {
		return DAO.getInstance().getMyContacts();
	}
	
	/**
	 * Keeps only friends that have a non-empty member id in the map. For example, with three
	 * friends and one mapped, one Contact is built, and all of them are passed to DAO in a single
	 * call.
	 */
	public synchronized void setFacebookFriends(Context context, Collection<FacebookUser> facebookUsers){
		List<Contact> listo = new ArrayList<Contact>(facebookUsers.size());
		for (FacebookUser facebookUser : facebookUsers) {
			String memberId = getMemberIdFromFacebookId(facebookUser.getId());
			if(!TextUtils.isEmpty(memberId)){
				listo.add(new Contact(memberId, facebookUser.getId(), facebookUser.getPicture(), facebookUser.getName(), Contact.ContactType.FACEBOOK));
			}
		}
		DAO.getInstance().updateFacebookContacts(listo);
	}
	
	public synchronized void saveGmailFriends(Context context, Collection<GoogleContactInfo> googleContacts, String version){
		List<Contact> listo = new ArrayList<Contact>(googleContacts.size());
		for (GoogleContactInfo googleAddress : googleContacts) {
			// Drops the signed-in user's own address by an exact, case-sensitive match. This needs
			// a current user and a non-null email on every entry.
			if (!googleAddress.getEmail().equals(JalmeVioCore.getInstance().getCurrentUser().getEmail())) {
				listo.add(new Contact(googleAddress.getEmail(), googleAddress.getName(), Contact.ContactType.GMAIL));
			} else {
				Log.e(TAG, "found self contact on google contacts... ignoring this one.");
			}
		}
		
		DAO.getInstance().updateGmailContacts(listo, version);
	}
	
	public synchronized void saveGmailMyFriends(Context context, Collection<GoogleContactInfo> googleContacts, String version){
		List<Contact> listo = new ArrayList<Contact>(googleContacts.size());
		for (GoogleContactInfo googleAddress : googleContacts) {
			if (!googleAddress.getEmail().equals(JalmeVioCore.getInstance().getCurrentUser().getEmail())) {
				listo.add(new Contact(googleAddress.getEmail(), googleAddress.getName(), Contact.ContactType.GMAIL_MY_CONTACTS));
			} else {
				Log.e(TAG, "found self contact on google my friends contacts... ignoring this one.");
			}
		}
		
		DAO.getInstance().updateGmailMyContacts(listo, version);
	}
	
	
	/**
	 * Device address-book entries also arrive as GoogleContactInfo name/email pairs; the same
	 * self-filter applies, and the rows are tagged LOCAL.
	 */
	public synchronized void saveLocalFriends(Context context, Collection<GoogleContactInfo> googleContacts, String version){
		List<Contact> listo = new ArrayList<Contact>(googleContacts.size());
		for (GoogleContactInfo googleAddress : googleContacts) {
			if (!googleAddress.getEmail().equals(JalmeVioCore.getInstance().getCurrentUser().getEmail())) {
				listo.add(new Contact(googleAddress.getEmail(), googleAddress.getName(), Contact.ContactType.LOCAL));
			} else {
				Log.e(TAG, "found self contact on Local contacts... ignoring this one.");
			}
		}
		
		DAO.getInstance().updateLocalContacts(listo, version);
	}

	
	
	/**
	 * Applies one version and flag to both the Gmail and the Gmail my-contacts tables, so the two
	 * stay in step.
	 */
	public synchronized void deleteOldGmailFriends(Context context, String gmailVersion){
		DAO.getInstance().deleteGmailContacts(gmailVersion, false);
		DAO.getInstance().deleteMyContacts(gmailVersion, false);
	}
	
	public synchronized void deleteNewGmailFriends(Context context, String gmailVersion){
		DAO.getInstance().deleteGmailContacts(gmailVersion, true);
		DAO.getInstance().deleteMyContacts(gmailVersion, true);
	}
	
	public synchronized void deleteNewLocalFriends(Context context, String version){
		DAO.getInstance().deleteLocalContacts(version, true);
	}
	
	public synchronized void deleteOldLocalFriends(Context context, String version){
		DAO.getInstance().deleteLocalContacts(version, false);
	}
}
