/*
 * Wraps a list of Facebook friends, each with an email and a Facebook id, and stores the given
 * list reference.
 */
package co.jalmevio.models;

import java.util.List;

public class FacebookFriendsResponse{

    public List<FacebookFriend> friends;

	public FacebookFriendsResponse(List<FacebookFriend> friends){
		this.friends = friends;
	}
	
	public static class FacebookFriend {
		public String email;
		public String facebookId;
	}
	
}
