package com.ixlatia.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixlatia.facebook.listeners.FacebookEventListener;
import com.ixlatia.facebook.listeners.FacebookSessionManagerListener;
import com.ixlatia.facebook.listeners.PostOnFacebookRequestListener;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Wraps the SDK Session. Listeners registered here are cast to FacebookSessionManagerListener, and
 * to PostOnFacebookRequestListener when a publish request is refused, so they must implement the
 * interfaces their path reaches.
 */
public class SessionManager extends FacebookEventNotifier {

    private static final String TAG = String.format("[%s] ", SessionManager.class.getSimpleName());

    /**
     * request code for login
     */
    private static final int REQUEST_FACEBOOK_AUTH = 64206;

    public static class Permission {
        public static final String BASIC_INFO = "public_profile,user_friends";
        public static final String PUBLISH_ACTIONS = "publish_actions";
    }

    /**
     * Activity that starts the Facebook Session
     */
    private Activity _activity;

    /**
     * True from the start of a publish permissions request until the status callback reports an
     * opened state. It lets the callback tell a permission update from a plain login.
     */
    private boolean _pendingPublishPermissionsRequest;

    /**
     * App id and permissions requested to facebook
     */
    private final String _appId;
    private final List<String> _permissions;

    /**
     * Callback that is called when Facebook status changes
     */
    private final Session.StatusCallback _statusCallback;

    /**
     * Facebook UI lifecycle helper, created in initUiLifecycleHelper
     */
    private UiLifecycleHelper _uiLifecycleHelper;

    /**
     * The lifecycle helper stays null until initUiLifecycleHelper, so every lifecycle forward
     * before that call throws.
     */
    SessionManager(String appId, List<String> permissions) {
        // save the application id and the requested permissions
        _appId = appId;
        _permissions = permissions;
        // creates instance of the callback object and assign to global variable
        _statusCallback = new SessionStatusCallback();
    }

    /**
     * The activity kept here is used to open sessions, request permissions and build sessions from
     * the cache.
     */
    public void initUiLifecycleHelper(Activity activity) {
        // save the context (activity)
        _activity = activity;
        // create instance of UI Lifecycle Helper
        _uiLifecycleHelper = new UiLifecycleHelper(_activity, _statusCallback);
    }

    public void onCreate(Bundle savedInstanceState) {
        _uiLifecycleHelper.onCreate(savedInstanceState);
    }

    public void onResume() {
        _uiLifecycleHelper.onResume();
    }

    public void onPause() {
        _uiLifecycleHelper.onPause();
    }

    public void onStop() {
        _uiLifecycleHelper.onStop();
    }

    public void onDestroy() {
        _uiLifecycleHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        _uiLifecycleHelper.onSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No dialog callback is given, so login results arrive only through _statusCallback.
        _uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    public boolean isLoggedIn() {
        Session session = getOrBuildActiveSession();
        return session != null && session.isOpened();
    }

    public void login() {
        login(REQUEST_FACEBOOK_AUTH);
    }

    /**
     * If there is no session, listeners are told the login failed. If the session is already open,
     * they get the current token without a new request. Otherwise a read session is opened unless
     * an authorization is pending, and the outcome comes through _statusCallback.
     */
    public void login(int activityRequestCode) {
        Session session = getOrBuildActiveSession();
        // This happens only when there is no active session and no activity has been set yet.
        if (session == null) {
            for (FacebookEventListener listener : _listeners) {
                FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                sessionManagerListener.onFacebookUserLoginRequestFailed();
            }
        }
        else if (isLoggedIn()) {
            Log.i(FacebookManager.TAG, TAG + "User is already logged in");
            for (FacebookEventListener listener : _listeners) {
                FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                sessionManagerListener.onFacebookUserLoggedIn(session.getAccessToken());
            }
        }
        else {
            // if there is no pending request to facebook, start new session
            if (!hasPendingRequest(session)) {
                Log.i(FacebookManager.TAG, TAG + "Opening new session");
                Session.OpenRequest openRequest = new Session.OpenRequest(_activity)
                        .setPermissions(_permissions)
                        .setRequestCode(activityRequestCode)
                        .setCallback(_statusCallback);
                // open a session for reading
                session.openForRead(openRequest);
            }
        }
    }

    public void logout() {
        Session session = getOrBuildActiveSession();

        if (session == null) {
            Log.i(FacebookManager.TAG, TAG + "User is already logged out");
        }
        else {
            // if there is no pending requests and the session is really open
            if (!hasPendingRequest(session) && session.isOpened() && !session.isClosed()) {
                Log.i(FacebookManager.TAG, TAG + "Closing session");
                // close the session and clear all the cache
                session.closeAndClearTokenInformation();
                // With no active session, the next getOrBuildActiveSession restores from the cache
                // or builds a new one.
                Session.setActiveSession(null);
            }
        }
    }

    /**
     * Lookup order: the in-memory active session, then one restored from the cached token, then a
     * new unopened session. Returns null only when none is active and no activity is set.
     */
    public Session getOrBuildActiveSession() {
        Session activeSession;
        Activity activity = _activity;

        // gets the active session
        activeSession = Session.getActiveSession();

        // if there is none, open the cache and check if there is a session and stored
        if (activeSession == null && activity != null) {
            activeSession = Session.openActiveSessionFromCache(activity.getApplicationContext());

            // if there is still no session
            if (activeSession == null) {
                Log.i(FacebookManager.TAG, TAG + "Building session");
                // create a new session and set it as the active session
                activeSession = new Session.Builder(activity.getApplicationContext())
                        .setApplicationId(_appId)
                        .build();
                // Setting it active makes later calls reuse this same unopened session.
                Session.setActiveSession(activeSession);
            }
        }

        return activeSession;
    }

    /**
     * Reads a private SDK field through reflection. Any failure counts as "no pending request", so
     * login proceeds. When a request is pending, listeners get onFacebookPendingRequest and the
     * caller stops.
     */
    private boolean hasPendingRequest(Session session) {
        try {
            // gets the pendingAuthorizationRequest field
            Field pendingAuthorizationRequestField = session.getClass().getDeclaredField("pendingAuthorizationRequest");
            // allow to read the field content
            pendingAuthorizationRequestField.setAccessible(true);
            // get the request value
            Session.AuthorizationRequest pendingAuthorizationRequest = (Session.AuthorizationRequest) pendingAuthorizationRequestField.get(session);
            // verify if there is a request pending
            if (pendingAuthorizationRequest != null) {
                Log.e(FacebookManager.TAG, TAG + "Pending request!");
                // notify listeners
                for (FacebookEventListener listener : _listeners) {
                    FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                    sessionManagerListener.onFacebookPendingRequest();
                }
                // break the login flow
                return true;
            }
        }
        catch (Exception e) {
            // nothing;
        }

        // return go ahead
        return false;
    }

    /**
     * Does nothing if the session is not open or an authorization is already pending.
     */
    public void requestPublishPermissions(List<String> publishPermissions) {
        Session session = getOrBuildActiveSession();

        if (session != null && session.isOpened()) {
            // if there is no pending request
            if (!hasPendingRequest(session)) {
                Log.i(FacebookManager.TAG, TAG + "Requesting publish permissions");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, publishPermissions);
                // This routes the permission result to SessionStatusCallback, which clears the
                // pending flag.
                session.addCallback(_statusCallback);
                session.requestNewPublishPermissions(newPermissionsRequest);
                _pendingPublishPermissionsRequest = true;
            }
        }
    }

    public void removeActiveSession() {
        Session.setActiveSession(null);
    }

    /**
     * The branch order matters. A token update during a publish request is checked before the
     * generic opened case, and any other opened state while the flag is set counts as refused
     * permissions.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            Log.i(FacebookManager.TAG, TAG + "Session State: " + sessionState);

            // if the login failed
            if (sessionState.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                // just remove the Session from memory
                Session.setActiveSession(null);

                // and notify listeners
                if (_listeners != null) {
                    // The login failure clears the active session first, so the next login builds
                    // a fresh one.
                    for (FacebookEventListener listener : _listeners) {
                        FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                        sessionManagerListener.onFacebookUserLoginRequestCancelled();
                    }
                }
            }
            // if there is a pending request and the session was updated with the new permissions
            else if (_pendingPublishPermissionsRequest && sessionState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                // notify our listeners
                for (FacebookEventListener listener : _listeners) {
                    FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                    sessionManagerListener.onFacebookPostPermissionsGranted();
                }

                // Cleared after notifying, so a later open is reported as a login.
                _pendingPublishPermissionsRequest = false;
            }
            // if the session is opened
            else if (sessionState.isOpened()) {
                // if we were trying to update the permissions but the token was not updated
                if (_pendingPublishPermissionsRequest) {
                    // notify that the post request has failed
                    for (FacebookEventListener listener : _listeners) {
                        // Every registered listener must implement PostOnFacebookRequestListener
                        // here.
                        PostOnFacebookRequestListener requestListener = (PostOnFacebookRequestListener) listener;
                        // report an OAuthException error with code 190
                        requestListener.onPostOnFacebookRequestFailed(new FacebookRequestError(190, "OAuthException", ""));
                    }

                    _pendingPublishPermissionsRequest = false;
                }
                else {
                    // and update the status of user
                    for (FacebookEventListener listener : _listeners) {
                        FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                        sessionManagerListener.onFacebookUserLoggedIn(session.getAccessToken());
                    }
                }
            }
            else if (sessionState.isClosed()) {
                // and update the status of user
                for (FacebookEventListener listener : _listeners) {
                    // Login failure is handled above, so this only covers the other closed states.
                    FacebookSessionManagerListener sessionManagerListener = (FacebookSessionManagerListener) listener;
                    sessionManagerListener.onFacebookUserLoggedOut();
                }
            }
        }
    }
}
