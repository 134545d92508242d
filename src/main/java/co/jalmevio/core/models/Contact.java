/*
 * Contact model for list entries, with a type enum that also has two header markers. Equality and
 * hashing are keyed on memberId and ordering on the lowercased name, so hashed and sorted
 * collections of contacts need those fields to be non-null.
 */
package co.jalmevio.core.models;

import java.io.Serializable;

/**
 * Class to represent a Paird contact.
 */
public class Contact implements Serializable, Comparable<Contact> {

    private static final long serialVersionUID = 1L;

    public enum ContactType {

        /**
         * LOCAL and PHONE share code 4; the two negative codes mark header rows, not contacts.
         */
        EMAIL(0), FACEBOOK(1), GMAIL(2), GMAIL_MY_CONTACTS(3), LOCAL(4), PHONE(4), HEADER_JALMEVIO_FRIENDS(-2), HEADER_2(
                -3);

        private int type;

        private ContactType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Tests codes in declaration order, so 4 yields LOCAL because LOCAL is checked before
         * PHONE; -2, -3 and any unknown code yield null.
         */
        public static ContactType getFromType(int type) {
            return (EMAIL.type == type) ? EMAIL : (FACEBOOK.type == type) ? FACEBOOK :
                    (GMAIL.type == type) ? GMAIL : (GMAIL_MY_CONTACTS.type == type) ? GMAIL_MY_CONTACTS :  (LOCAL.type == type)   ? LOCAL : (PHONE.type == type)   ? PHONE : null;
        }

        public boolean isHeader(){
            return HEADER_JALMEVIO_FRIENDS == this || HEADER_2 == this;
        }
    }

    // User ID
    public String memberId;

    // FacebookId
    public String facebookId;

    // User name
    public String name;

    /**
     * Set only by the constructor that takes a long; the other constructors leave it 0.
     */
    public long picId;

    public ContactType type;

    public String avatar;

    public Contact() {
    }

    public Contact(String memberId, String facebookId, String avatar, String name,
                   ContactType type) {
        this.memberId = memberId;
        this.name = name;
        this.avatar = avatar;
        this.facebookId = facebookId;
        this.type = type;
    }

    public Contact(String memberId, long picId, String name,
            ContactType type) {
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

    @Override
    public String toString() {
        return "Contact [memberId=" + (memberId == null ? "null" : memberId) + ", facebookId="
                + (facebookId == null ? "null" : facebookId) + ", name="
                + (name == null ? "null" : name) + ", type=" + (type == null ? "null" : type)
                + ", avatar=" + (avatar == null ? "null" : avatar) + "]";
    }

    @Override
    public int compareTo(Contact another) {
        // Case-insensitive because both names are lowercased; both names must be non-null.
        return this.name.toLowerCase().compareTo(another.name.toLowerCase());
    }

    @Override
    public int hashCode() {
        return this.memberId.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        // The whole && chain is the ternary's condition. A header-typed contact never equals
        // anything. Otherwise the types must match, unless this type is null, and memberId must be
        // non-null and exactly equal. Example: two EMAIL contacts with memberId "a" are equal, but
        // the same ids typed EMAIL and FACEBOOK are not.
        return o != null && (o instanceof Contact)
                && (type == null || !(type.equals(ContactType.HEADER_JALMEVIO_FRIENDS)))
                && (type == null || !(type.equals(ContactType.HEADER_2)))
                && (type == null || type.equals(((Contact) o).type)) && memberId != null ?
                memberId.equals(((Contact) o).memberId) : false;
    }

}
