/*
 * A sortable, serializable contact whose type is a ContactType enum carrying integer codes, where
 * two header values mark list sections rather than real contacts. Sorting is by name ignoring
 * case, hashing is by memberId, and equality is by type plus memberId.
 */
package co.jalmevio.models;

import java.io.Serializable;

public class Contact  implements Serializable, Comparable<Contact> {

	private static final long serialVersionUID = 1L;
	
	public String memberId;
	public String facebookId;
	public String name;
	public ContactType type;
	public String avatar;
	public long picId;
	
	public enum ContactType {
		 
		EMAIL(0),
		FACEBOOK(1),
		GMAIL(2),
		GMAIL_MY_CONTACTS(3),
		LOCAL(4),
		/**
		 * PHONE shares code 4 with LOCAL, so getFromType(4) returns LOCAL and never PHONE.
		 */
		PHONE(4),
		HEADER_JALMEVIO_FRIENDS(-2),
		HEADER_2(-3);
		
		private int type;
		
		private ContactType(int type){
			this.type = type;
		} 
		
		public int getType(){
			return this.type; 
		}
		
		/**
		 * Returns null for the header codes -2 and -3 and for any unlisted code.
		 */
		public static ContactType getFromType(int type){
			return EMAIL.type == type ? EMAIL :
				FACEBOOK.type == type ? FACEBOOK :
					GMAIL.type == type ? GMAIL :
					GMAIL_MY_CONTACTS.type == type ? GMAIL_MY_CONTACTS : 
							LOCAL.type == type ? LOCAL : PHONE.type == type ? PHONE : null;
		}
		
		public boolean isHeader(){
			return HEADER_JALMEVIO_FRIENDS == this || HEADER_2 == this;
		}
	}
	
	public Contact(){
		
	}

	public Contact(String memberId, long picId, String name, ContactType type){
		this.memberId = memberId;
		this.name = name;
		this.picId = picId;
		this.type = type;
	}
	public Contact(String memberId, String name, ContactType type) {
		this.memberId = memberId;
		this.name = name;
		this.type = type;
	}

	public Contact(String memberId, String facebookId, String avatar, String name, ContactType type) {
		this.memberId = memberId;
		this.name = name;
		this.avatar = avatar;
		this.facebookId = facebookId;
		this.type = type;
	}

	@Override
	public String toString() {
		return "Contact [memberId=" + (memberId == null ? "null" : memberId) + 
				", facebookId=" + (facebookId == null ? "null" : facebookId) + 
				", name=" + (name == null ? "null" : name) + ", type="
				+ (type == null ? "null" : type) + ", avatar=" + 
				(avatar == null ? "null" : avatar) + "]";
	}

	@Override
	public int compareTo(Contact another) {
		// Both names must be non-null; "bob" sorts before "Carol" because both are lowercased
		// first.
		return name.toLowerCase().compareTo(another.name.toLowerCase());
	}

	@Override
	public int hashCode() {
		// Hashes on memberId alone, so memberId must be set before a Contact goes into a
		// hash-based collection.
		return memberId.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if(o != null && o instanceof Contact){
			// A header contact equals nothing, itself included.
			if(type != null && (type.equals(ContactType.HEADER_JALMEVIO_FRIENDS) || type.equals(ContactType.HEADER_2))){
				equals = false;
			}
			else if(type == null || type.equals(((Contact)o).type)){
				if(memberId != null){
					equals = memberId.equals(((Contact)o).memberId);
				}
			}
			
		}
		return equals;
	}
}
