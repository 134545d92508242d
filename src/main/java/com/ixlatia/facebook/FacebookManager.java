/*
 * Acts as a process-wide facade over one SessionManager: init builds the instance, and the host
 * activity forwards its lifecycle callbacks and results through it. The request objects for
 * profile, friends, photo and link posts are created lazily, each bound to the shared session
 * manager, and then reused, so listeners attached to them stay until removed. getInstance returns
 * null until init has run. initUiLifecycleHelper must come before the lifecycle forwards, since
 * those call into the helper it creates.
 */
package com.ixlatia.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.Session;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.requests.GetFriendsRequest;
import com.ixlatia.facebook.requests.GetUserProfileRequest;
import com.ixlatia.facebook.requests.PostLinkRequest;
import com.ixlatia.facebook.requests.PostPhotoRequest;

import java.io.File;
import java.util.List;

public class FacebookManager {

    public static final String TAG = FacebookManager.class.getSimpleName();

    /**
     * Current Instance of the Singleton class
     */
    private static FacebookManager _instance = null;

    /**
     * Built once in the constructor and handed to every request object, so all of them see the
     * same Facebook session.
     */
    private final SessionManager _sessionManager;
    /**
     * Each request field stays null until its first get, post or listener registration creates it.
     */
    private GetFriendsRequest _getFriendsRequest;
    private GetUserProfileRequest _getUserProfileRequest;
    private PostPhotoRequest _postPhotoRequest;
    private PostLinkRequest _postLinkRequest;

    private FacebookManager(String appId, List<String> permissions) {
        _sessionManager = new SessionManager(appId, permissions);
    }

    /**
     * Each call replaces the instance with one holding a fresh SessionManager and no requests.
     * Listeners registered on the previous instance are left behind with it.
     */
    public static void init(String appId, List<String> permissions) {
        _instance = new FacebookManager(appId, permissions);
    }

    public static FacebookManager getInstance() {
        return _instance;
    }

    /**
     * Call this before onCreate and the other forwards: they use the UiLifecycleHelper built here,
     * which is null until then.
     */
    public void initUiLifecycleHelper(Activity activity) {
        _sessionManager.initUiLifecycleHelper(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        _sessionManager.onCreate(savedInstanceState);
    }

    public void onResume() {
        _sessionManager.onResume();
    }

    public void onPause() {
        _sessionManager.onPause();
    }

    public void onStop() {
        _sessionManager.onStop();
    }

    public void onDestroy() {
        _sessionManager.onDestroy();
    }

    public void onSaveInstanceState(Bundle bundle) {
        _sessionManager.onSaveInstanceState(bundle);
    }

    /**
     * Must be forwarded from the activity so the helper sees the result of the login or permission
     * activity started by the SDK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        _sessionManager.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean isLoggedIn() {
        return _sessionManager.isLoggedIn();
    }

    /**
     * Uses the session manager's own default request code; the overload below lets the caller pick
     * the code to match in onActivityResult.
     */
    public void login() {
        _sessionManager.login();
    }

    public void login(int activityRequestCode) {
        _sessionManager.login(activityRequestCode);
    }

    public void logout() {
        _sessionManager.logout();
    }

    /**
     * Returns an empty string, never null, when the user is not logged in or no session could be
     * obtained. Callers should test for emptiness rather than null.
     */
    public String getAccessToken() {
        if (_sessionManager.isLoggedIn()) {
            Session activeSession = _sessionManager.getOrBuildActiveSession();
            if (activeSession != null) {
                return activeSession.getAccessToken();
            }
        }
        return "";
    }

    /**
     * Starts the request with whatever listeners are already attached to the profile request.
     */
    private void getUserProfile(List<String> fields) {
        if (_getUserProfileRequest == null) {
            _getUserProfileRequest = new GetUserProfileRequest(_sessionManager);
        }
        _getUserProfileRequest.get(fields);
    }

    /**
     * The listener is attached before the request starts, so it is in place for the response. It
     * stays attached afterwards until unregistered.
     */
    public void getUserProfile(List<String> fields, FacebookEventListener listener) {
        registerGetUserProfileRequestListener(listener);
        getUserProfile(fields);
    }

    public void getFriends(List<String> fields) {
        if (_getFriendsRequest == null) {
            _getFriendsRequest = new GetFriendsRequest(_sessionManager);
        }
        _getFriendsRequest.get(fields);
    }

    /**
     * extraFriendIds is passed through unchanged to the friends request.
     */
    public void getFriends(List<String> fields, String extraFriendIds) {
        if (_getFriendsRequest == null) {
            _getFriendsRequest = new GetFriendsRequest(_sessionManager);
        }
        _getFriendsRequest.get(fields, extraFriendIds);
    }

    /**
     * The activity is used only when the photo request is first created. Once it exists, both
     * postPhoto overloads reuse it and ignore later activity arguments.
     */
    public void postPhoto(Activity activity, Bitmap image, String caption) {
        if (_postPhotoRequest == null) {
            _postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);
        }
        _postPhotoRequest.post(image, caption);
    }

    public void postPhoto(Activity activity, File imageFile, String caption) {
        if (_postPhotoRequest == null) {
            _postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);
        }
        _postPhotoRequest.post(imageFile, caption);
    }

    /**
     * Retries the pending photo post once publish permissions are granted
     */
    public void onPostPermissionsGranted() {
        // Does nothing if no photo request has been created yet.
        if (_postPhotoRequest != null) {
            _postPhotoRequest.repost();
        }
    }

    public void postLink(Activity activity, Bundle params) {
        if (_postLinkRequest == null) {
            _postLinkRequest = new PostLinkRequest(activity, _sessionManager);
        }

        _postLinkRequest.post(params);
    }

    /**
     * Clears the active session without closing it, so the next session lookup reopens one from
     * the cache or builds a new one.
     */
    public void removeActiveSession() {
        _sessionManager.removeActiveSession();
    }

    /**
     * SessionManager casts each of its listeners to FacebookSessionManagerListener. When a publish
     * permission request ends without a token update, it casts them to
     * PostOnFacebookRequestListener instead, so listeners added here must implement the interfaces
     * used in those paths.
     */
    public void registerSessionManagerListener(FacebookEventListener listener) {
        if (_sessionManager != null) {
            _sessionManager.registerListener(listener);
        }
    }

    /**
     * Creates the request if needed, so a listener can be attached before the first profile fetch.
     */
    public void registerGetUserProfileRequestListener(FacebookEventListener listener) {
        if (_getUserProfileRequest == null) {
            _getUserProfileRequest = new GetUserProfileRequest(_sessionManager);
        }

        _getUserProfileRequest.registerListener(listener);
    }

    public void registerGetFriendsRequestListener(FacebookEventListener listener) {
        if (_getFriendsRequest == null) {
            _getFriendsRequest = new GetFriendsRequest(_sessionManager);
        }

        _getFriendsRequest.registerListener(listener);
    }

    public void registerPostPhotoRequestListener(final Activity activity, FacebookEventListener listener) {
        if (_postPhotoRequest == null) {
            _postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);
        }

        _postPhotoRequest.registerListener(listener);
    }

    /**
     * As with photos, the activity matters only if this call creates the link request.
     */
    public void registerPostLinkRequestListener(final Activity activity, FacebookEventListener listener) {
        if (_postLinkRequest == null) {
            _postLinkRequest = new PostLinkRequest(activity, _sessionManager);
        }

        _postLinkRequest.registerListener(listener);
    }

    public void unregisterSessionManagerListener(FacebookEventListener listener) {
        if (_sessionManager != null) {
            _sessionManager.unregisterListener(listener);
        }
    }

    /**
     * When the request was never created there is nothing to detach, and none is created.
     */
    public void unregisterGetUserProfileRequestListener(FacebookEventListener listener) {
        if (_getUserProfileRequest != null) {
            _getUserProfileRequest.unregisterListener(listener);
        }
    }

    public void unregisterGetFriendsRequestListener(FacebookEventListener listener) {
        if (_getFriendsRequest != null) {
            _getFriendsRequest.unregisterListener(listener);
        }
    }

    public void unregisterPostPhotoRequestListener(FacebookEventListener listener) {
        if (_postPhotoRequest != null) {
            _postPhotoRequest.unregisterListener(listener);
        }
    }

    public void unregisterPostLinkRequestListener(FacebookEventListener listener) {
        if (_postLinkRequest != null) {
            _postLinkRequest.unregisterListener(listener);
        }
    }
}
