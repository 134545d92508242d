/*
 * Holds consumer credentials that TwitterSessionManager's constructor reads.
 */
package com.ixlatia.twitter;

public class TwitterKeys
{
	public static String consumerKey;
	public static String consumerSecret;
}
