/*
 * Posts a link entry to the user's feed using a caller-built Bundle whose keys come from
 * PostRequest.Params. After the login and session checks, the session's permissions are compared
 * with PERMISSIONS. If that check fails, new publish permissions are requested through the
 * activity and nothing is posted, so the caller must call post again afterwards. Otherwise a POST
 * to me/feed runs asynchronously, and its outcome goes to listeners, each cast to
 * PostOnFacebookRequestListener.
 */
package com.ixlatia.facebook.requests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.SessionManager;
import com.ixlatia.facebook.Util;
import com.ixlatia.facebook.entities.FacebookError;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.PostOnFacebookRequestListener;

import java.util.List;

/**
 * This object encapsulates the logic to post a LINK to the facebook feed request.
 */
public class PostLinkRequest extends PostRequest {

    private static final String TAG = String.format("[%s] ", PostLinkRequest.class.getSimpleName());

    public PostLinkRequest(final Activity activity, final SessionManager sessionManager) {
        super(activity, sessionManager);
    }

    /**
     * Posts a LINK on facebook request. The parameter keys are listed in
     * {@link PostRequest.Params}.
     * @param params the parameters of the post
     */
    public void post(Bundle params) {

        // There is no listener check before this point. A logged-out call returns without
        // notifying anyone.
        if (!_sessionManager.isLoggedIn()) {
            Log.i(FacebookManager.TAG, TAG + "User is not logged in");
            return;
        }

        Session session = _sessionManager.getOrBuildActiveSession();
        if (session == null) {
            // With no registered listeners this loop does nothing, so the failure goes unreported.
            FacebookRequestError errorNull = new FacebookRequestError(FacebookError.ACCESS_TOKEN_EXPIRED_CODE, FacebookError.ACCESS_TOKEN_EXPIRED_TYPE, "Could not retrieve Facebook Session");
            for (FacebookEventListener listener : _listeners) {
                ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestFailed(errorNull);
            }
        }
        else {
            List<String> sessionPermissions = session.getPermissions();
            // When this check fails, the request for publish_actions ends the call. The params are
            // not kept, unlike in PostPhotoRequest.
            if (!Util.isSubsetOf(PERMISSIONS, sessionPermissions)) {
                Session.NewPermissionsRequest newPermissionsRequest =
                        new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
            else {
                // Make request
                Request request = new Request(session,
                        "me/feed", params,
                        HttpMethod.POST,
                        new Request.Callback() {
                            public void onCompleted(Response response) {
                                // Checked when the response arrives. With no listeners, even the
                                // expired-token session removal below is skipped.
                                if (!_listeners.isEmpty()) {
                                    if (response.getError() != null) {
                                        Log.i(FacebookManager.TAG, TAG + "Request failed. Error: " + response.getError());

                                        if (response.getError().getErrorCode() == FacebookError.ACCESS_TOKEN_EXPIRED_CODE)
                                            FacebookManager.getInstance().removeActiveSession();

                                        for (FacebookEventListener listener : _listeners) {
                                            ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestFailed(response.getError());
                                        }
                                    }
                                    else {
                                        // Success carries no data: listeners learn only that the
                                        // server returned no error.
                                        for (FacebookEventListener listener : _listeners) {
                                            ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestSucceeded();
                                        }
                                    }
                                }
                            }
                        });

                request.executeAsync();
            }
        }
    }

}
