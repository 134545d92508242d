/*
 * Carries friend ids plus an integer source type; the id list starts empty, not null.
 */
package co.jalmevio.models;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsMessage {

	public List<String> friendIds = new ArrayList<String>();
	
	public int sourceType;
}
