/*
 * Fetches the logged-in user's own profile asynchronously and passes a single FacebookUser, filled
 * with the requested fields, to every listener. Each listener is cast to
 * GetFacebookUserProfileRequestListener. With no listeners, or without login, the call returns and
 * notifies no one. A missing session yields a locally built token-expired error. A response error
 * with the expired-token code removes the active session before listeners are told.
 */
package com.ixlatia.facebook.requests;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ixlatia.facebook.FacebookEventNotifier;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.SessionManager;
import com.ixlatia.facebook.entities.FacebookError;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.GetFacebookUserProfileRequestListener;

import java.util.List;

/**
 * This object encapsulates the logic to handle the request of "getProfile" user (Facebook Graph Request).
 *
 * @see FacebookEventNotifier
 * @see {@link com.ixlatia.facebook.FacebookManager}
 */
public class GetUserProfileRequest extends FacebookEventNotifier {

    /**
     * Formats to "[GetUserProfileRequest] ", which already ends in a space, so log text can follow
     * it directly.
     */
    private final static String TAG = String.format("[%s] ", GetUserProfileRequest.class.getSimpleName());

    private final SessionManager _sessionManager;

    public GetUserProfileRequest(final SessionManager sessionManager) {
        this._sessionManager = sessionManager;
    }

    /**
     * Returns the user data using Facebook Open Graph API, in the specified order.
     * @param fields the fields we care about
     */
    public void get(final List<String> fields) {

        if (_listeners.isEmpty()) {
            return;
        }

        if (!_sessionManager.isLoggedIn()) {
            Log.i(FacebookManager.TAG, TAG + "User is not logged in");
            return;
        }

        Session session = _sessionManager.getOrBuildActiveSession();
        if (session == null) {
            // The same code and type as an expired token, so listeners handle a missing session
            // the same way.
            FacebookRequestError errorNull = new FacebookRequestError(FacebookError.ACCESS_TOKEN_EXPIRED_CODE, FacebookError.ACCESS_TOKEN_EXPIRED_TYPE, "Could not retrieve Facebook Session");
            for (FacebookEventListener listener : _listeners) {
                ((GetFacebookUserProfileRequestListener)listener).onGetFacebookUserProfileRequestFailed(errorNull);
            }
        }
        else {

            // Make request
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser graphUser, Response response) {
                        if (response.getError() != null) {
                            Log.i(FacebookManager.TAG, TAG + "Request failed. Error: " + response.getError());

                            if (response.getError().getErrorCode() == FacebookError.ACCESS_TOKEN_EXPIRED_CODE)
                                FacebookManager.getInstance().removeActiveSession();

                            for (FacebookEventListener listener : _listeners) {
                                ((GetFacebookUserProfileRequestListener)listener).onGetFacebookUserProfileRequestFailed(response.getError());
                            }

                        } else {

                            // processResponse runs once per listener, so each listener receives a
                            // separate FacebookUser.
                            for (FacebookEventListener listener : _listeners) {
                                ((GetFacebookUserProfileRequestListener)listener).onGetFacebookUserProfileRequestSucceeded(processResponse(graphUser, fields));
                            }

                        }
                    }
                });
                // The joined field list limits which properties the me request returns. It must be
                // set before executeAsync.
                Bundle params = new Bundle();
                params.putString("fields", listOfFieldsToString(fields));

                request.setParameters(params);
                request.executeAsync();

            }
    }

    /**
     * Process the server response
     * @param graphUser a {@link com.facebook.model.GraphUser}
     */
    private static FacebookUser processResponse(final GraphUser graphUser, final List<String> fields) {
        FacebookUser fbUser = new FacebookUser();
        fbUser.initUser(graphUser, fields);
        return fbUser;
    }

    /**
     * Same join as in GetFriendsRequest: ["id", "name"] becomes "id, name", and an empty list
     * becomes "".
     */
    private static String listOfFieldsToString(final List<String> fields) {
        String fieldsStr;
        if (fields.size() == 0) {
            fieldsStr = "";
        }
        else {
            fieldsStr = fields.get(0);
            for (int i = 1; i < fields.size(); ++i)
                fieldsStr += ", " + fields.get(i);
        }
        return fieldsStr;
    }
    

}
