/*
 * Receives the outcome of a profile request: the request error on failure, or one user filled with
 * the requested fields.
 */
package com.ixlatia.facebook.listeners;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.entities.FacebookUser;

public interface GetFacebookUserProfileRequestListener extends FacebookEventListener{

    void onGetFacebookUserProfileRequestFailed(final FacebookRequestError requestError);

    void onGetFacebookUserProfileRequestSucceeded(FacebookUser user);

}
