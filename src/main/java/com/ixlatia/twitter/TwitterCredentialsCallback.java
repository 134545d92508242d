/*
 * Receives the outcome of an asynchronous Twitter credential check.
 */
package com.ixlatia.twitter;

public interface TwitterCredentialsCallback
{
	void onCredentialsVerified(boolean hasValidCredentials);
}
