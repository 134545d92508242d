/*
 * Receives the outcome of a friends request: the request error, or the users built from the
 * response, a list that may be null.
 */
package com.ixlatia.facebook.listeners;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.entities.FacebookUser;

import java.util.List;

public interface GetFacebookFriendsRequestListener extends FacebookEventListener{

    void onGetFacebookFriendsRequestFailed(final FacebookRequestError requestError);

    void onGetFacebookFriendsRequestSucceeded(List<FacebookUser> users);


}
