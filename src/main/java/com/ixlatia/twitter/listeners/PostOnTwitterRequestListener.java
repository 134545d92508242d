/*
 * Callbacks for a photo post: success, failure with its TwitterException, or no network before
 * anything is sent.
 */
package com.ixlatia.twitter.listeners;

import twitter4j.TwitterException;

public interface PostOnTwitterRequestListener extends TwitterEventListener {
	
	public void onPostOnTwitterRequestSucceeded();
	public void onPostOnTwitterRequestFailed(TwitterException e);
	public void onPostOnTwitterConnectiviyError();
}
