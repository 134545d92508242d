// Stand-in for com.facebook.Session (Facebook Android SDK 3.x). Facebook cannot be reached: the
// Facebook user who signs in is the one the run names in the system property
// jalmevio.facebook.user (a Facebook id registered on the replacement server); its access token
// comes from <endpoint>graph/oauth/access_token?user_id=ID (see GraphServer). With the property
// unset, or an id the server does not know, the login is refused (CLOSED_LOGIN_FAILED). Publish
// permissions are granted unless the system property jalmevio.facebook.publish is "denied".
// The token and permissions are cached in the app's shared preferences, as the SDK cached them,
// so openActiveSessionFromCache restores an open session. State changes reach the status
// callbacks on the main looper, as the SDK's login screen reported them.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

public class Session {

    public static final String USER_PROPERTY = "jalmevio.facebook.user";
    public static final String PUBLISH_PROPERTY = "jalmevio.facebook.publish";
    private static final String CACHE_NAME = "com.facebook.SessionTokenCache";
    private static final String CACHE_TOKEN = "token";
    private static final String CACHE_PERMISSIONS = "permissions";
    private static final String CACHE_APPLICATION_ID = "applicationId";

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private SessionState state;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();
    /** The login or permission request in progress; null when none is. */
    private AuthorizationRequest pendingAuthorizationRequest;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        int requestCode;
        StatusCallback callback;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
        }
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId, SessionState.CREATED);
        }
    }

    private Session(Context context, String applicationId, SessionState state) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.applicationId = applicationId;
        this.state = state;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The session of the cached token, opened and made active; null when no token is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences cache = cache(context);
        String token = cache.getString(CACHE_TOKEN, null);
        if (token == null) {
            return null;
        }
        // No expiry date is stored or checked, so any cached token comes back as an open session,
        // whereas the SDK does not open a session from an expired cached token.
        Session session = new Session(context, cache.getString(CACHE_APPLICATION_ID, null), SessionState.OPENED);
        session.accessToken = token;
        try {
            JSONArray cached = new JSONArray(cache.getString(CACHE_PERMISSIONS, "[]"));
            for (int i = 0; i < cached.length(); i++) {
                session.permissions.add(cached.getString(i));
            }
        } catch (JSONException e) {
            // no permissions kept
        }
        setActiveSession(session);
        return session;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized boolean isClosed() {
        return state.isClosed();
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Signs in the user the run names (see the top of this file); the outcome reaches the callbacks. */
    public void openForRead(final OpenRequest openRequest) {
        synchronized (this) {
            if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + state);
            }
            addCallback(openRequest.callback);
            pendingAuthorizationRequest = openRequest;
            // The callbacks are not told of OPENING here, whereas the SDK posts the change from
            // CREATED to OPENING to them before the login starts.
            state = SessionState.OPENING;
        }
        // The request's activity and request code go unused because no login screen is started,
        // whereas the SDK starts its login activity from that activity with that request code.
        final String userId = System.getProperty(USER_PROPERTY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                Exception failure = null;
                if (userId == null || userId.isEmpty()) {
                    failure = new Exception("Log in attempt aborted.");
                } else {
                    try {
                        token = fetchAccessToken(userId);
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                final String newToken = token;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SessionState newState;
                        synchronized (Session.this) {
                            pendingAuthorizationRequest = null;
                            if (error == null) {
                                accessToken = newToken;
                                permissions = new ArrayList<String>(openRequest.permissions);
                                newState = SessionState.OPENED;
                                saveToCache();
                            } else {
                                newState = SessionState.CLOSED_LOGIN_FAILED;
                            }
                            state = newState;
                        }
                        notifyCallbacks(newState, error);
                    }
                });
            }
        }, "facebook-login").start();
    }

    /** Asks the signed-in user for more permissions; the outcome reaches the callbacks. */
    public void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
        synchronized (this) {
            if (!state.isOpened()) {
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
            }
            // There is no check for a request already in progress, so a later request simply
            // replaces a pending one, whereas the SDK throws UnsupportedOperationException when
            // one is pending.
            addCallback(newPermissionsRequest.callback);
            pendingAuthorizationRequest = newPermissionsRequest;
        }
        final boolean denied = "denied".equals(System.getProperty(PUBLISH_PROPERTY));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SessionState newState;
                synchronized (Session.this) {
                    pendingAuthorizationRequest = null;
                    if (!denied) {
                        for (String permission : newPermissionsRequest.permissions) {
                            if (!permissions.contains(permission)) {
                                permissions.add(permission);
                            }
                        }
                        state = SessionState.OPENED_TOKEN_UPDATED;
                        saveToCache();
                    }
                    newState = state;
                }
                notifyCallbacks(newState, denied ? new Exception("User canceled operation.") : null);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        synchronized (this) {
            accessToken = null;
            permissions = new ArrayList<String>();
            pendingAuthorizationRequest = null;
            state = SessionState.CLOSED;
            cache(context).edit().clear().apply();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyCallbacks(SessionState.CLOSED, null);
            }
        });
    }

    private void notifyCallbacks(SessionState newState, Exception exception) {
        List<StatusCallback> targets;
        synchronized (this) {
            targets = new ArrayList<StatusCallback>(callbacks);
        }
        for (StatusCallback callback : targets) {
            callback.call(this, newState, exception);
        }
    }

    private static String fetchAccessToken(String userId) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("user_id", userId);
        GraphServer.Result result = GraphServer.get("oauth/access_token", query);
        if (!result.isSuccess()) {
            throw new IOException("Facebook user " + userId + " refused: HTTP " + result.status + " " + result.body);
        }
        try {
            return new JSONObject(result.body).getString("access_token");
        } catch (JSONException e) {
            throw new IOException("No access token in " + result.body);
        }
    }

    private void saveToCache() {
        cache(context).edit()
                .putString(CACHE_TOKEN, accessToken)
                .putString(CACHE_APPLICATION_ID, applicationId)
                .putString(CACHE_PERMISSIONS, new JSONArray(permissions).toString())
                .apply();
    }

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String toString() {
        return "{Session state:" + state + ", token:" + (accessToken == null ? "null" : "ACCESS_TOKEN_REMOVED")
                + ", appId:" + applicationId + ", permissions:" + permissions + "}";
    }
}
