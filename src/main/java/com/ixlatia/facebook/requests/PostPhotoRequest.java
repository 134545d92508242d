/*
 * Uploads a photo, taken from a File or a Bitmap, with the description stored under the "name"
 * parameter, and reports the result to listeners. Both post overloads lead to postFileOrBitmap,
 * which checks login and the session and then checks the session's permissions against
 * PERMISSIONS. If that check fails, the photo, file and description are stored in fields and
 * publish permissions are requested through the session manager; a later repost call sends what
 * was stored. Otherwise an upload request runs asynchronously. A file that cannot be opened
 * becomes a local error with code -1.
 */
package com.ixlatia.facebook.requests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.SessionManager;
import com.ixlatia.facebook.Util;
import com.ixlatia.facebook.entities.FacebookError;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.PostOnFacebookRequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * This object encapsulates the logic to post a photo to the facebook feed request.
 */
public class PostPhotoRequest extends PostRequest {

    private static final String TAG = String.format("[%s] ", PostPhotoRequest.class.getSimpleName());

    /**
     * These three fields hold the last post that waited for permission. They are written only on
     * that path and never cleared.
     */
    private File _file;
    private Bitmap _image;
    private String _description = "";

    public PostPhotoRequest(final Activity activity, final SessionManager sessionManager) {
        super(activity, sessionManager);
    }

    /**
     * Posts a PHOTO on facebook request.
     * @param image a bitmap image to be posted
     * @param description a description to accompany the image
     */
    public void post(final Bitmap image, final String description) {
        postFileOrBitmap(null, image, description);
    }

    /**
     * Posts a PHOTO on facebook request.
     * @param file a file to be posted
     * @param description a description to accompany the image in file
     */
    public void post(final File file, final String description) {
        postFileOrBitmap(file, null, description);
    }

    private void postFileOrBitmap(final File file, final Bitmap image, final String description) {

        // With nothing to upload, the call returns without notifying listeners.
        if (file == null && image == null)
            return;

        if (!_sessionManager.isLoggedIn()) {
            Log.i(FacebookManager.TAG, TAG + "User is not logged in");
            return;
        }

        Session session = _sessionManager.getOrBuildActiveSession();
        if (session == null) {
            // Listeners see a missing session as an expired token, because the error uses the same
            // code and type.
            FacebookRequestError errorNull = new FacebookRequestError(FacebookError.ACCESS_TOKEN_EXPIRED_CODE, FacebookError.ACCESS_TOKEN_EXPIRED_TYPE, "Could not retrieve Facebook Session");
            for (FacebookEventListener listener : _listeners) {
                ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestFailed(errorNull);
            }
        }
        else {
            List<String> sessionPermissions = session.getPermissions();
            if (!Util.isSubsetOf(PERMISSIONS, sessionPermissions)) {
                // Keep the post so it can be sent again once permissions are granted
                _image = image;
                _file = file;
                _description = description;
                _sessionManager.requestPublishPermissions(PERMISSIONS);
            }
            else {
                Request.Callback facebookRequestCallback = new Request.Callback() {
                    @Override
                    public void onCompleted(final Response response) {
                        if (response.getError() == null) {
                            for (FacebookEventListener listener : _listeners) {
                                ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestSucceeded();
                            }
                        }
                        else {
                            Log.i(FacebookManager.TAG, TAG + "Request failed. Error: " + response.getError());

                            if (response.getError().getErrorCode() == FacebookError.ACCESS_TOKEN_EXPIRED_CODE)
                                FacebookManager.getInstance().removeActiveSession();

                            for (FacebookEventListener listener : _listeners) {
                                ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestFailed(response.getError());
                            }
                        }
                    }
                };
                try {
                    Request request;
                    if (file != null)
                        request = Request.newUploadPhotoRequest(session, file, facebookRequestCallback);
                    else
                        request = Request.newUploadPhotoRequest(session, image, facebookRequestCallback);
                    // The description is added to the bundle the upload request already built, so
                    // the photo data the SDK put there stays in place.
                    Bundle params = request.getParameters();
                    params.putString(Params.NAME, description);
                    request.setParameters(params);
                    request.executeAsync();
                }
                catch (FileNotFoundException fnfe) {
                    // Code -1 with an empty type tells this local failure apart from server
                    // errors, which carry codes such as 190.
                    for (FacebookEventListener listener : _listeners) {
                        ((PostOnFacebookRequestListener)listener).onPostOnFacebookRequestFailed(new FacebookRequestError(-1, "", "FileNotFoundException"));
                    }
                }
            }
        }
    }

    /**
     * The two checks are independent, but a stored post always has one of _image and _file null,
     * so only one of them is sent. The fields stay set after success, so each further repost call
     * sends the same photo again.
     */
    public void repost() {
        if (_image != null)
            post(_image, _description);
        if (_file != null)
            post(_file, _description);
    }

}
