/*
 * Holds a process-wide list of Google contacts in a singleton that exists only between init and
 * deinit; getInstance returns null outside that window. The list starts null, so setGoogleContacts
 * must be called before getGoogleContacts.
 */
package co.jalmevio.core;

import co.jalmevio.models.GoogleContactInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JalmeVioOnlineUserCache {
	private static JalmeVioOnlineUserCache instance;
	LinkedList<GoogleContactInfo> contacts;

	private JalmeVioOnlineUserCache() {
		
	}
	
	public static JalmeVioOnlineUserCache getInstance() {
		return instance;
	}
	
	public static void init() {
		instance = new JalmeVioOnlineUserCache();
	}
	
	public static void deinit() {
		instance = null;
	}

	public List<GoogleContactInfo> getGoogleContacts() {
		return Collections.unmodifiableList(contacts);
	}
	
	void setGoogleContacts(Collection<GoogleContactInfo> contacts) {
		this.contacts = new LinkedList<GoogleContactInfo>(contacts);
	}
}
