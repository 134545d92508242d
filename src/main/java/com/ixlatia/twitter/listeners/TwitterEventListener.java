package com.ixlatia.twitter.listeners;

/**
 * Base Interface for TwitterEvent listeners
 */
public interface TwitterEventListener {
	
}
