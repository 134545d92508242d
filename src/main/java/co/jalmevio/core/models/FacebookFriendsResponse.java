/*
 * Wraps a list of Facebook friends, each pairing an email with a Facebook id.
 */
package co.jalmevio.core.models;

import java.util.List;

public class FacebookFriendsResponse {


    public List<FacebookFriend> friends;

    public FacebookFriendsResponse(List<FacebookFriend> friends) {
        this.friends = friends;
    }

    public static class FacebookFriend {

        public String email;

        public String facebookId;

    }
}
