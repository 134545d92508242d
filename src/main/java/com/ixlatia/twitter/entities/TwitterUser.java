/*
 * Holds a Twitter user's numeric id, display name and original-size profile image URL, all copied
 * from a twitter4j User by initUser, and orders users by name.
 */
package com.ixlatia.twitter.entities;

import twitter4j.User;

public class TwitterUser implements Comparable<TwitterUser> {
	
	public static class Field {
		
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String PICTURE = "picture";
		public static final String PIC_BIG = "pic_big";
		public static final String UID = "uid";
		
	}

	private long _id;
	private String _name;
	private String _picture;
	
	public void initUser(User user) {
		_id = user.getId();
		_name = user.getName();
		_picture = user.getOriginalProfileImageURL();
	}
	
	public long getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getPicture() {
		return _picture;
	}

	@Override
	public String toString() {
		return "[" + _id + "] " + _name;
	}

	/**
	 * Uses String.compareTo, so the ordering is case-sensitive, and a null name on either side
	 * throws NullPointerException; initUser must have run on both users first.
	 */
	public int compareTo(TwitterUser another) {
		return _name.compareTo(another.getName());
	}
}
