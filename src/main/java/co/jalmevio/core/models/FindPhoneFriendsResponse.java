/*
 * Holds the users returned for a phone-friends lookup.
 */
package co.jalmevio.core.models;

import java.util.List;

public class FindPhoneFriendsResponse {

    public List<User> users;

}
