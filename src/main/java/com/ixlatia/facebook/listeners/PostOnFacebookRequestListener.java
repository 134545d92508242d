/*
 * Receives the outcome of a feed post: an error, either from the server or built locally for a
 * missing session or file, or plain success.
 */
package com.ixlatia.facebook.listeners;

import com.facebook.FacebookRequestError;

/**
 * A {@link FacebookEventListener} invoked by {@link com.ixlatia.facebook.FacebookEventNotifier}.
 */
public interface PostOnFacebookRequestListener extends FacebookEventListener{

    void onPostOnFacebookRequestFailed(final FacebookRequestError requestError);

    void onPostOnFacebookRequestSucceeded();

}
