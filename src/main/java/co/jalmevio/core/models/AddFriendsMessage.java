/*
 * Holds the friend ids to add, with an integer source type.
 */
package co.jalmevio.core.models;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsMessage {
    public List<String> friendIds= new ArrayList<String>();
    public int sourceType;

}
