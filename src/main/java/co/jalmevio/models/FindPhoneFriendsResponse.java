/*
 * Holds a list of User records.
 */
package co.jalmevio.models;

import java.util.List;

public class FindPhoneFriendsResponse {
    public List<User> users;
}
