/*
 * Runs the app's server work and keeps the local state that goes with it. Most public methods
 * queue a Runnable on the API executor, make one blocking Retrofit call through executeApiCall,
 * then update the local stores and report through a local broadcast carrying the caller's request
 * id and a result code. The local stores are the user fields in shared preferences, the boards in
 * JalmeVioUserDashboardManager and DashboardsManager, the invitations cache and the DAO pending
 * tables. executeApiCall refreshes a refused token once and keeps the bad-network flag, which the
 * screens and the widget show. Picture uploads and downloads share one lock. A failed transfer
 * leaves a DAO pending row and an alarm for a retry service with a doubling delay. A successful
 * one resets the delay and restarts the other pending transfers.
 */
package co.jalmevio.core;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.auth.jalmevio.JalmeVioUserTokenManager;
import co.jalmevio.core.models.AddFriendsMessage;
import co.jalmevio.core.models.AddMemberResponse;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ErrorMessage;
import co.jalmevio.core.models.ErrorMessageConstants;
import co.jalmevio.core.models.FacebookFriendsResponse;
import co.jalmevio.core.models.FacebookHelper;
import co.jalmevio.core.models.FindPhoneFriendsResponse;
import co.jalmevio.core.models.FriendResponse;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.ImageInfo.ImageInfoUpdate;
import co.jalmevio.core.models.ImageInfoMessage;
import co.jalmevio.core.models.JalmeVioCodeRequest;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.JalmeVioPasswordChangeRequest;
import co.jalmevio.core.models.JalmeVioTokenResponse;
import co.jalmevio.core.models.JalmeVioUserAuthWithLocale;
import co.jalmevio.core.models.LoginResponse;
import co.jalmevio.core.models.MembersWithLocale;
import co.jalmevio.core.models.PendingUpload;
import co.jalmevio.core.models.RecoverPasswordWithLocale;
import co.jalmevio.core.models.User;
import co.jalmevio.core.models.UserData;
import co.jalmevio.core.models.UserEndpointDTO;
import co.jalmevio.core.models.UserResponse;
import co.jalmevio.core.models.database.DAO;
import co.jalmevio.core.network.ImageDownloadHelper;
import co.jalmevio.core.network.JalmeVioUriReceiver;
import co.jalmevio.core.network.JalmeVioUserDashboardManager;
import co.jalmevio.core.network.api.JalmeVioApiHelper;
import co.jalmevio.core.network.api.JalmeVioApiRequester;
import co.jalmevio.core.network.api.JalmeVioApiService;
import co.jalmevio.core.service.RetryDownloadService;
import co.jalmevio.core.service.RetryUploadService;
import co.jalmevio.invites.TellFriendHelper;
import co.jalmevio.invites.TellFriendListener;
import co.jalmevio.utils.PhoneNumberHelper;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.widget.PairdWidgetProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlatia.facebook.FacebookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The app's process-wide core. It keeps the signed-in user, the active dashboards and the network
 * state, runs every server operation off the UI thread, and reports each outcome as a local
 * broadcast whose action is one of the JalmeVioEvents codes.
 * <p>
 * Singleton: init must run once from the application, after the token managers, DAO, PictureStorage
 * and JalmeVioUserDashboardManager are set up. getInstance returns null before that.
 */
public class JalmeVioCore {

    private static final String TAG = JalmeVioCore.class.getSimpleName();

    /**
     * Name of the one preferences file behind the user fields, the Facebook id, the network flags,
     * the Wi-Fi-only and notification settings and both retry delays.
     */
    private static final String PREFS = "pairdPrefs";

    /**
     * The board a logged-out user draws on. It is never uploaded.
     */
    private static final String DEFAULT_DASHBOARD = "default";

    /**
     * Retry delays start at 30 s and double after each failure up to 15 min.
     */
    private static final long RETRY_TIMER_START = 30000L;
    /**
     * 15 * 60 * 1000 = 900000 ms. With the 30000 ms start, scheduleRetry sets delays of 30, 60,
     * 120, 240 and 480 s; the next doubling (960 s) is capped to 900 s, and every later retry
     * stays there.
     */
    private static final long RETRY_TIMER_MAX = 15 * 60 * 1000L;

    /**
     * Request code of the download retry alarm. Each failure builds an equal PendingIntent, so
     * FLAG_UPDATE_CURRENT returns the same one and AlarmManager.set replaces the earlier alarm
     * instead of adding another.
     */
    private static final int REQUEST_RETRY_DOWNLOAD = 912;

    /**
     * Set by init; a second init replaces it with a new core that reloads its state from
     * preferences.
     */
    private static JalmeVioCore instance;

    /**
     * Always the application context, so the core never keeps an activity alive.
     */
    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Runs the listener callbacks and the Facebook logout on the UI thread, since the work that
     * triggers them runs on the API executor.
     */
    private final Handler mainHandler;

    /**
     * Guarded by itself. Never null: every value is "" when logged out.
     */
    private final UserData currentUser = new UserData();

    /**
     * Set on the calling thread before a login is queued and cleared on the API thread when the
     * login succeeds, fails or moves to a chooser screen. It is volatile so the UI reads the
     * executor's writes.
     */
    private volatile boolean loggingIn = false;
    /**
     * Loaded from PREFS_NETWORK_BAD in the constructor; after that only setBadConnection changes
     * it, and that method also stores it and broadcasts the change.
     */
    private volatile boolean badConnection = false;

    /**
     * Boards with a download queued or running. An id is added before the task is queued and
     * removed in the task's finally block, just before ACTION_RESULT_UPDATE_DASHBOARD_IMAGE goes
     * out.
     */
    private final Set<String> downloadingDashboards = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Boards this device is drawing on. The boolean results of add and remove decide whether the
     * online-users calls run, so a repeated start or end of the same board does nothing.
     */
    private final Set<String> drawingSessions = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Serializes picture transfers, so a download and an upload of one board never interleave.
     */
    private final Object transferLock = new Object();

    public static void init(Context context) {
        // Takes the application context from whatever context is passed, so an activity may call
        // this without being kept alive.
        instance = new JalmeVioCore(context.getApplicationContext());
    }

    /**
     * Null before init.
     */
    public static JalmeVioCore getInstance() {
        return instance;
    }

    private JalmeVioCore(Context context) {
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());

        // User fields are read first; if the token manager says the user is logged out, the block
        // below wipes them again.
        loadUserData();
        SharedPreferences prefs = getPrefs();
        // Written straight into the field, not through setBadConnection, so building the core
        // sends no broadcast and no widget update.
        badConnection = prefs.getBoolean(PairdConstants.PREFS_NETWORK_BAD, false);

        // A user who logged out elsewhere (or never logged in) keeps only the local board.
        if (!isLoggedIn()) {
            clearUserData();
        }
        // After clearing, or on a first start, the manager may hold no boards. The local board is
        // added so the screens and PictureStorage have at least one.
        if (getActiveDashboards().isEmpty()) {
            JalmeVioUserDashboardManager.getInstance().addDashboard(new Dashboard(DEFAULT_DASHBOARD));
        }
        // Prepares the picture files for every active board, the local one included.
        PictureStorage.setupDashboardImages(context, getActiveDashboards());
    }

    // =====================================================================================
    // State
    // =====================================================================================

    public boolean isLoggedIn() {
        // Only the token state decides this. The cached user fields can outlast it, which is why
        // logOut also looks at the stored e-mail.
        return TokenManager.INSTANCE.isLoggedIn();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Connected or connecting; while the Wi-Fi-only setting is on, only a Wi-Fi network counts.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (conMgr != null) ? conMgr.getActiveNetworkInfo() : null;
        // With no active network, or one that is neither connected nor connecting, the result is
        // offline whatever the Wi-Fi setting says.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        boolean wifiOnly = getPrefs().getBoolean(PairdConstants.PREFS_WIFI_STATUS, false);
        // Example: Wi-Fi-only on and a mobile network active gives false, so uploads and downloads
        // are held back although the device is online.
        return !wifiOnly || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isBadConnection() {
        return badConnection;
    }

    /**
     * Called from the SSL hostname check when it fails. The reason is kept for the drawing screen.
     */
    public void storeReasonForBadNetwork(String reason) {
        getPrefs().edit().putString(PairdConstants.BAD_NETWORK_REASON, reason).apply();
        // The flag is stored and announced only if it was not already set.
        setBadConnection(true);
    }

    /**
     * Never null. Its values are "" while logged out.
     */
    public UserData getCurrentUser() {
        return currentUser;
    }

    public List<Dashboard> getActiveDashboards() {
        // The dashboard manager owns the list; the core keeps no copy of its own.
        return JalmeVioUserDashboardManager.getInstance().getDashboards();
    }

    public Dashboard getDashboard(String dashboardId) {
        return JalmeVioUserDashboardManager.getInstance().getDashboard(dashboardId);
    }

    public ImageInfo getDashboardImageInfo(String dashboardId) {
        // Stored layer versions of the board. setDashboardSeen sends them, and download uses them
        // as the known state in its request.
        return JalmeVioUserDashboardManager.getInstance().getImageInfo(dashboardId);
    }

    public boolean isDownloadingImage(String dashboardId) {
        return downloadingDashboards.contains(dashboardId);
    }

    public boolean isDrawingSessionStarted(String dashboardId) {
        return drawingSessions.contains(dashboardId);
    }

    // =====================================================================================
    // Threads
    // =====================================================================================

    public void runOnApiThread(Runnable r) {
        // Every queued operation of the core runs here, off the UI thread, so the blocking calls
        // inside it may wait on the network.
        JalmeVioApiHelper.INSTANCE.getApiExecuter().execute(r);
    }

    /**
     * Runs the blocking call in the calling thread. Returns false when it threw; a network failure
     * also marks the connection as bad, and a completed call clears that mark.
     */
    public boolean executeApiCall(Runnable call) {
        // The outer try catches errors of the first call when it is not retried, of the token
        // refresh and of the repeated call, so each of these ends in the logging handlers below.
        try {
            try {
                call.run();
            } catch (RetrofitError e) {
                // As JalmeVioApiCallback does for queued calls: a refused token (401 with errorId
                // 400) is refreshed and the call made once more. Not while refreshing already.
                if (refreshingToken.get() || getStatus(e) != 401 || getErrorId(e) != ErrorMessageConstants.TOKEN_NOT_VALID) {
                    // Any other Retrofit error goes on unchanged to the outer handler, which logs
                    // it and adjusts the network flag.
                    throw e;
                }
                // The flag is per thread. An executeApiCall nested on this thread while the
                // refresh runs rethrows its own 401 instead of starting a second refresh.
                refreshingToken.set(true);
                try {
                    TokenManager.INSTANCE.refreshAccessToken();
                } finally {
                    // Reset in finally, even when the refresh throws, because executor threads are
                    // pooled and the next task on this thread must be able to refresh again.
                    refreshingToken.set(false);
                }
                // The call is repeated only once. A second failure, even another 401, goes
                // straight to the outer catch, because this line is outside the inner try.
                call.run();
            }
            // Getting here means the server answered, so an earlier bad-network mark is cleared.
            setBadConnection(false);
            return true;
        } catch (RetrofitError e) {
            Log.e(TAG, "api call failed: " + e.getMessage());
            // Only Retrofit errors change the network flag. Other exceptions thrown inside a call
            // are logged and return false, with the flag left as it was.
            onApiError(e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "api call failed", e);
            return false;
        }
    }

    /**
     * Per-thread guard for the token refresh in executeApiCall; it starts as false on each thread.
     */
    private final ThreadLocal<Boolean> refreshingToken = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private JalmeVioApiService api() {
        // Looked up on every call, so a service that the helper replaces is used at once.
        return JalmeVioApiHelper.INSTANCE.getService();
    }

    private void onApiError(RetrofitError e) {
        // A network error while the device reports a usable connection means the link is up but
        // the server cannot be reached, so the connection is marked bad. A network error while
        // offline leaves the flag alone.
        if (e.getKind() == RetrofitError.Kind.NETWORK && isConnectedToInternet()) {
            setBadConnection(true);
        } else if (e.getResponse() != null) {
            setBadConnection(false);
        }
    }

    private void setBadConnection(boolean bad) {
        // Compared first, so repeated reports of the same state write no preferences and repeat no
        // broadcast.
        if (badConnection != bad) {
            badConnection = bad;
            getPrefs().edit().putBoolean(PairdConstants.PREFS_NETWORK_BAD, bad).apply();
            // The screens redraw their alert banners and the widget its problem icon.
            broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
            updateWidgetProblems();
        }
    }

    /**
     * The errorId of the error body, NETWORK_ERROR without a response, UNKNOWN_ERROR when the body
     * carries none.
     */
    private static int getErrorId(Exception e) {
        // A null exception also lands here, because instanceof is false for null; callers whose
        // call never stored an error therefore get UNKNOWN_ERROR.
        if (!(e instanceof RetrofitError)) {
            return ErrorMessageConstants.UNKNOWN_ERROR;
        }
        Response response = ((RetrofitError) e).getResponse();
        if (response == null) {
            return ErrorMessageConstants.NETWORK_ERROR;
        }
        try {
            // The error body is parsed as JSON into ErrorMessage. An empty body makes Gson return
            // null, which the null check turns into UNKNOWN_ERROR.
            ErrorMessage msg = new Gson().fromJson(new InputStreamReader(response.getBody().in()), ErrorMessage.class);
            return (msg != null) ? msg.errorId : ErrorMessageConstants.UNKNOWN_ERROR;
        } catch (Exception ex) {
            return ErrorMessageConstants.UNKNOWN_ERROR;
        }
    }

    private static int getStatus(Exception e) {
        // -1 covers a null exception, a non-Retrofit exception and a failure with no HTTP
        // response. Callers compare the result with 401 or 404, which -1 never matches.
        if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null) {
            return ((RetrofitError) e).getResponse().getStatus();
        }
        return -1;
    }

    // =====================================================================================
    // Broadcasts
    // =====================================================================================

    private void broadcast(Intent intent) {
        // Only receivers registered with LocalBroadcastManager get these. The widget provider is
        // told through updateWidgetProblems instead.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastResult(String action, int requestId, int result) {
        broadcast(resultIntent(action, requestId, result));
    }

    /**
     * The extra error type lets a screen pick its message, e.g. LOGIN_ERROR_INVALID rather than
     * LOGIN_ERROR_UNKNOWN after a refused login.
     */
    private void broadcastResult(String action, int requestId, int result, int errorType) {
        Intent intent = resultIntent(action, requestId, result);
        intent.putExtra(JalmeVioEvents.EXTRA_RESULT_ERROR_TYPE, errorType);
        broadcast(intent);
    }

    /**
     * Each result carries the caller's request id, so a screen can tell its own request from
     * others that end in the same action.
     */
    private static Intent resultIntent(String action, int requestId, int result) {
        Intent intent = new Intent(action);
        intent.putExtra(JalmeVioEvents.EXTRA_RESULT_REQUEST_ID, requestId);
        intent.putExtra(JalmeVioEvents.EXTRA_RESULT, result);
        return intent;
    }

    private void broadcastDashboard(String action, String dashboardId) {
        Intent intent = new Intent(action);
        intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
        broadcast(intent);
    }

    /**
     * The widget's problem icon (logged out, offline, bad network) follows these changes.
     */
    private void updateWidgetProblems() {
        Intent intent = new Intent(PairdWidgetProvider.ACTION_PROBLEM_UPDATE_WIDGET);
        // setPackage keeps this system broadcast within the app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(PREFS, 0);
    }

    // =====================================================================================
    // User data
    // =====================================================================================

    public void updateUserData(String name, String avatar, String email) {
        // The three fields change under one lock, so locked readers such as currentUserAsUser and
        // storeUserData never see old and new values mixed.
        synchronized (currentUser) {
            currentUser.setName(name);
            currentUser.setAvatar(avatar);
            currentUser.setEmail(email);
        }
        // Stored after the lock is released; storeUserData locks again to copy the values.
        storeUserData();
    }

    private void setPhoneNumber(String phoneNumber) {
        synchronized (currentUser) {
            currentUser.setPhoneNumber(phoneNumber);
        }
        storeUserData();
    }

    private void loadUserData() {
        SharedPreferences prefs = getPrefs();
        synchronized (currentUser) {
            // Missing keys load as empty strings, which is the logged-out state.
            currentUser.setEmail(prefs.getString(PairdConstants.PREFS_CURRENT_USER_EMAIL, ""));
            currentUser.setName(prefs.getString(PairdConstants.PREFS_CURRENT_USER_NAME, ""));
            currentUser.setAvatar(prefs.getString(PairdConstants.PREFS_CURRENT_USER_AVATAR, ""));
            currentUser.setPhoneNumber(prefs.getString(PairdConstants.PREFS_CURRENT_USER_PHONE_NUMBER, ""));
        }
    }

    private void storeUserData() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Values are copied into the editor under the lock; apply then writes them in the
        // background.
        synchronized (currentUser) {
            editor.putString(PairdConstants.PREFS_CURRENT_USER_EMAIL, currentUser.getEmail());
            editor.putString(PairdConstants.PREFS_CURRENT_USER_NAME, currentUser.getName());
            editor.putString(PairdConstants.PREFS_CURRENT_USER_AVATAR, currentUser.getAvatar());
            editor.putString(PairdConstants.PREFS_CURRENT_USER_PHONE_NUMBER, currentUser.getPhoneNumber());
        }
        editor.apply();
    }

    private void clearUserData() {
        synchronized (currentUser) {
            currentUser.setEmail("");
            currentUser.setName("");
            currentUser.setAvatar("");
            currentUser.setPhoneNumber("");
        }
        storeUserData();
        // The Facebook id is kept only in preferences, not in UserData, so it is removed
        // separately.
        getPrefs().edit().remove(PairdConstants.PREFS_CURRENT_USER_FACEBOOK_ID).apply();
    }

    private User currentUserAsUser() {
        synchronized (currentUser) {
            // A new User built for request bodies. Its Facebook id is null when none is stored.
            return new User(currentUser.getEmail(), currentUser.getName(), currentUser.getAvatar(),
                    currentUser.getPhoneNumber(), getPrefs().getString(PairdConstants.PREFS_CURRENT_USER_FACEBOOK_ID, null));
        }
    }

    // =====================================================================================
    // Login and accounts
    // =====================================================================================

    /**
     * Google login with the stored account; without one the account chooser is shown, and its
     * choice (or the permission activity result 111) calls logIn again.
     */
    public void logIn(final Activity act, final int requestId) {
        // Set before queuing, so isLoggingIn is already true when this returns to the UI.
        loggingIn = true;
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // The blocking token login ends in success, failure or a step the user must take.
                // onTokenLoginResult continues from there on this API thread.
                onTokenLoginResult(TokenManager.INSTANCE.login(act, requestId), requestId);
            }
        });
    }

    public void logIn(Activity act) {
        // Request id 0 for callers that do not need to match the result.
        logIn(act, 0);
    }

    public void logIn(final Account account, final Activity act, final int requestId) {
        loggingIn = true;
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                onTokenLoginResult(TokenManager.INSTANCE.login(account, act, requestId), requestId);
            }
        });
    }

    public void logIn(final String email, final String password, final int requestId) {
        loggingIn = true;
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // Credentials go straight to the token manager; on success the same server
                // bootstrap runs as for the Google login.
                onTokenLoginResult(TokenManager.INSTANCE.login(email, password), requestId);
            }
        });
    }

    private void onTokenLoginResult(TokenManager.LoginResult result, int requestId) {
        if (result.isSuccess()) {
            // Success goes on to the bootstrap, which clears loggingIn at its own end.
            finishLogin(requestId);
        } else if (result.isFailure()) {
            loggingIn = false;
            // The reason LoginInvalid maps to LOGIN_ERROR_INVALID; every other failure reason maps
            // to LOGIN_ERROR_UNKNOWN.
            broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_FAILED,
                    result.getReason() == TokenManager.LoginResult.Reason.LoginInvalid
                            ? JalmeVioEvents.LOGIN_ERROR_INVALID : JalmeVioEvents.LOGIN_ERROR_UNKNOWN);
        } else {
            // Account chooser or permission screen: the login goes on from there.
            loggingIn = false;
        }
    }

    /**
     * Bootstrap after the token manager accepted the user: the login call gives the active
     * dashboards, pending invitations and phone number; then the push endpoint is registered.
     * Runs on the api thread.
     */
    private void finishLogin(int requestId) {
        // One-element arrays let the anonymous Runnable pass its result back, since it can only
        // capture final locals. The same pattern is used throughout this class.
        final LoginResponse[] response = new LoginResponse[1];
        // Snapshot of the user fields as they stand now; it is the request body of the login call.
        final User user = currentUserAsUser();
        boolean success = executeApiCall(new Runnable() {
            @Override
            public void run() {
                response[0] = api().loginOperations(user);
            }
        });

        // A successful call with a null body also counts as a failed login.
        if (!success || response[0] == null) {
            // As after a refused login: no half-signed-in state without boards.
            logOut();
            // logOut has already cleared loggingIn and, if the token manager had signed the user
            // in, announced the logged-out state. The failed result follows it.
            broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_FAILED,
                    JalmeVioEvents.LOGIN_ERROR_UNKNOWN);
            return;
        }

        LoginResponse loginResponse = response[0];
        setPhoneNumber(loginResponse.phoneNumber);

        // Replaces every board, the local one included. If the server lists none, the local board
        // comes back.
        setActiveDashboards(loginResponse.activeDasboards);

        // A null invitation list empties the cache, so invitations of an earlier account are not
        // kept.
        List<Dashboard> invites = new ArrayList<Dashboard>();
        if (loginResponse.pendingInvitations != null) {
            invites.addAll(loginResponse.pendingInvitations);
        }
        JalmeVioInvitesCache.getInstance().setInvites(invites);

        // Registered before the login is announced. Its failure is only logged, and the login
        // still succeeds.
        registerEndpoint();

        loggingIn = false;
        // The requester gets its result first; then every other listener gets the general status
        // change and the refreshed invitations and alerts.
        broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_OK);
        Intent statusChanged = new Intent(JalmeVioEvents.ACTION_LOGIN_STATUS_CHANGED);
        statusChanged.putExtra(JalmeVioEvents.EXTRA_RESULT_REQUEST_ID, requestId);
        broadcast(statusChanged);
        broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
        broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
        updateWidgetProblems();

        // Pictures drawn by the partners while this device was logged out.
        for (Dashboard d : getActiveDashboards()) {
            // Each download is queued on the executor and ends with its own broadcast.
            // downloadImageFromServer skips the local board.
            downloadImageFromServer(d.getId(), null, 0, false, false, false, null);
        }
    }

    /**
     * Replaces the active dashboards with the given ones (the local board when none), keeping the
     * push tags, members and picture caches in step.
     */
    private void setActiveDashboards(List<Dashboard> dashboards) {
        JalmeVioUserDashboardManager manager = JalmeVioUserDashboardManager.getInstance();
        // Boards are removed from DashboardsManager before the manager's list is cleared, because
        // the ids come from that list.
        for (Dashboard old : manager.getDashboards()) {
            DashboardsManager.removeDashboard(old.getId());
        }
        manager.clearDashboards();
        if (dashboards == null || dashboards.isEmpty()) {
            manager.addDashboard(new Dashboard(DEFAULT_DASHBOARD));
        } else {
            for (Dashboard d : dashboards) {
                // Each board also has its old members cleared and is stored in DashboardsManager
                // through addActiveDashboard.
                addActiveDashboard(d);
            }
        }
        // Picture files for the whole new set are prepared in one pass.
        PictureStorage.setupDashboardImages(context, manager.getDashboards());
    }

    /**
     * Adds or refreshes one active dashboard; the local board gives way to the first real one.
     */
    private void addActiveDashboard(Dashboard dashboard) {
        JalmeVioUserDashboardManager manager = JalmeVioUserDashboardManager.getInstance();
        // Example: joining board X while only the local board exists leaves [X]; then joining Y
        // leaves [X, Y]. Adding the local board itself never removes it.
        if (!DEFAULT_DASHBOARD.equals(dashboard.getId()) && manager.getDashboard(DEFAULT_DASHBOARD) != null) {
            manager.removeDashboard(DEFAULT_DASHBOARD);
        }
        // Old member entries are cleared before the board is stored again, so members who have
        // left do not remain.
        DashboardsManager.clearDashboardMembers(dashboard.getId());
        manager.addDashboard(dashboard);
        DashboardsManager.setDashboard(dashboard);
    }

    private void removeActiveDashboard(String dashboardId) {
        JalmeVioUserDashboardManager manager = JalmeVioUserDashboardManager.getInstance();
        manager.removeDashboard(dashboardId);
        DashboardsManager.removeDashboard(dashboardId);
        DashboardsManager.clearDashboardMembers(dashboardId);
        // The board's pending upload and download rows are deleted, so neither retry service picks
        // the board up again.
        DAO.getInstance().deletePendingUpload(dashboardId);
        DAO.getInstance().deletePendingDownload(dashboardId);
        // isDrawingSessionStarted turns false for the removed board.
        drawingSessions.remove(dashboardId);
        // Removing the last board brings the local one back, so the list is never left empty here.
        if (manager.getDashboards().isEmpty()) {
            manager.addDashboard(new Dashboard(DEFAULT_DASHBOARD));
        }
        PictureStorage.setupDashboardImages(context, manager.getDashboards());
    }

    /**
     * Members of a known dashboard changed: store them and keep the cached image info.
     */
    private void refreshActiveDashboard(Dashboard dashboard) {
        // A missing board or id leaves the stored board as it was. expelUser and
        // onAddDashboardSeen may pass the result of a failed fetch.
        if (dashboard == null || dashboard.getId() == null) {
            return;
        }
        DashboardsManager.clearDashboardMembers(dashboard.getId());
        JalmeVioUserDashboardManager.getInstance().refreshDashboard(dashboard);
        // Members are written after the manager has the new board, so both stores hold the same
        // member list.
        DashboardsManager.setDashboardMembers(dashboard);
    }

    private void registerEndpoint() {
        final String email = currentUser.getEmail();
        // ANDROID_ID identifies this device in the push endpoint.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an e-mail the device id doubles as the endpoint's user key. Otherwise the e-mail
        // is lower-cased, so "A@x" and "a@x" give the same key.
        final UserEndpointDTO endpoint = new UserEndpointDTO(email, UserEndpointDTO.DTOMessagingType.gcm,
                TextUtils.isEmpty(email) ? deviceId : email.toLowerCase(), deviceId);
        executeApiCall(new Runnable() {
            @Override
            public void run() {
                api().registerEndpoint(endpoint);
            }
        });
    }

    /**
     * Safe to call while logged out and from the token managers themselves.
     */
    public void logOut() {
        // A stored e-mail also counts as logged in. If the token is already gone but the cached
        // user remains, the logged-out broadcasts are still sent.
        boolean wasLoggedIn = isLoggedIn() || !TextUtils.isEmpty(currentUser.getEmail());
        loggingIn = false;

        // Tokens go first, so isLoggedIn is false for anything that runs during the cleanup below.
        TokenManager.INSTANCE.logout();
        clearUserData();

        JalmeVioUserDashboardManager manager = JalmeVioUserDashboardManager.getInstance();
        // Both board stores and the stored layer versions are emptied, then the local board is
        // added, so the drawing screen still has a board to show.
        manager.clearDashboards();
        manager.clearImageInfos();
        DashboardsManager.clearDashboards();
        manager.addDashboard(new Dashboard(DEFAULT_DASHBOARD));
        PictureStorage.setupDashboardImages(context, manager.getDashboards());

        JalmeVioInvitesCache.getInstance().setInvites(new ArrayList<Dashboard>());
        // Pending transfer rows of the signed-out account are removed, so the retry services find
        // nothing left to do for it.
        DAO.getInstance().deleteAllPendingUploads();
        DAO.getInstance().deleteAllPendingDownloads();
        drawingSessions.clear();
        // Every drawing session ends at once, so the heartbeat is cancelled directly and no
        // per-board removeDashboardOnlineUsers call is made.
        HeartbeatService.cancelService(context);
        TellFriendHelper.clearCachedReferralId(context);

        // Calling this while already logged out sends nothing, so repeated calls do not make the
        // screens refresh.
        if (wasLoggedIn) {
            broadcast(new Intent(JalmeVioEvents.ACTION_LOGIN_STATUS_CHANGED));
            broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
            broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
            updateWidgetProblems();
        }
    }

    public void checkIfEmailIsAvailable(final String email, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final boolean[] available = new boolean[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        available[0] = api().isEmailAvailable(email);
                    }
                });
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_USER_EMAIL_AVAILABLE, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                // On failure the flag stays false, so a receiver must check EXTRA_RESULT before it
                // trusts the availability.
                intent.putExtra(JalmeVioEvents.EXTRA_EMAIL_AVAILABLE, available[0]);
                broadcast(intent);
            }
        });
    }

    public void createJalmeVioUser(final String email, final String password, final String name, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        // The request body is built from the context inside the call, on the API
                        // thread.
                        api().createJalmeVioUser(new JalmeVioUserAuthWithLocale(email, password, name, context));
                    }
                });
                broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_CREATE, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
            }
        });
    }

    /**
     * The code from the confirmation e-mail; a valid code logs the user in.
     */
    public void confirmJalmeVioUser(final String code, final int requestId) {
        loggingIn = true;
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        response[0] = api().confirmJalmeVioUser(code);
                    }
                });
                // The answer must include a user. A token answer without one counts as a failed
                // confirmation.
                if (success && response[0] != null && response[0].user != null) {
                    // The login type is set to this app's own accounts, and the tokens are stored,
                    // before the same bootstrap as a normal login runs.
                    TokenManager.INSTANCE.forceLoginTypeJalmeVioUser(response[0].user);
                    JalmeVioUserTokenManager.INSTANCE.updateAuthTokens(response[0]);
                    finishLogin(requestId);
                } else {
                    // The walkthrough reads ARUV, the account screens the login result.
                    loggingIn = false;
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_FAILED,
                            JalmeVioEvents.LOGIN_ERROR_UNKNOWN);
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_VALIDATE, requestId, JalmeVioEvents.RESULT_FAILED);
                }
            }
        });
    }

    public void recoverPassword(final String email, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        // The request body is built from the context, like the body used when an
                        // account is created.
                        api().recoverPassword(new RecoverPasswordWithLocale(email, context));
                    }
                });
                broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_PASSWORD_RECEOVER, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
            }
        });
    }

    /**
     * Sets the new password with the code of the reset e-mail, then logs in with it; the server
     * answers with the account's e-mail.
     */
    public void changePasswordLink(final String resetCode, final String newPassword, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final String[] email = new String[1];
                // The inner catch keeps the error, because executeApiCall swallows it and returns
                // only false.
                final Exception[] error = new Exception[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            email[0] = api().changePasswordLink(new JalmeVioCodeRequest(resetCode, newPassword));
                        } catch (RetrofitError e) {
                            error[0] = e;
                            // Rethrown, so executeApiCall still logs it and updates the network
                            // flag.
                            throw e;
                        }
                    }
                });
                // An empty e-mail from a successful call is treated the same as a failed call.
                if (!success || TextUtils.isEmpty(email[0])) {
                    // The server answers a bad code with an error body; no answer means no contact.
                    // The reset screen waits for the login result; errorType 2 tells it the code
                    // was refused.
                    int errorType = (error[0] != null && ((RetrofitError) error[0]).getResponse() != null)
                            ? JalmeVioEvents.PASSWORD_ERROR_CODE_INVALID : JalmeVioEvents.PASSWORD_ERROR_UNKNOWN;
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_FAILED, errorType);
                    return;
                }
                // The change is reported before the login starts, so the reset screen learns the
                // password was changed even if the login after it fails.
                broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_PASSWORD_CHANGE, requestId, JalmeVioEvents.RESULT_OK);
                // loggingIn is set here, on the API thread, only once the server has accepted the
                // new password.
                loggingIn = true;
                // Logs in with the e-mail from the server and the new password; the outcome
                // arrives as a login result with the same request id.
                onTokenLoginResult(TokenManager.INSTANCE.login(email[0], newPassword), requestId);
            }
        });
    }

    public void changePassword(final String oldPassword, final String newPassword, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];
                final Exception[] error = new Exception[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The inner catch keeps the error for the status and errorId checks
                            // below, as in changePasswordLink.
                            response[0] = api().changePassword(new JalmeVioPasswordChangeRequest(oldPassword, newPassword));
                        } catch (RetrofitError e) {
                            error[0] = e;
                            throw e;
                        }
                    }
                });
                if (success && response[0] != null) {
                    // The server answers with new tokens, which replace the stored ones, so the
                    // session goes on under the new password.
                    JalmeVioUserTokenManager.INSTANCE.updateAuthTokens(response[0]);
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_PASSWORD_CHANGE, requestId, JalmeVioEvents.RESULT_OK);
                } else {
                    int status = getStatus(error[0]);
                    // Example: status 401, or an error body with UNAUTHORIZED_ERROR under any
                    // status, reports PASSWORD_ERROR_INVALID. A failure with no answer (status -1,
                    // errorId NETWORK_ERROR) reports PASSWORD_ERROR_UNKNOWN.
                    boolean invalid = status == 401 || getErrorId(error[0]) == ErrorMessageConstants.UNAUTHORIZED_ERROR;
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_USER_PASSWORD_CHANGE, requestId, JalmeVioEvents.RESULT_FAILED,
                            invalid ? JalmeVioEvents.PASSWORD_ERROR_INVALID : JalmeVioEvents.PASSWORD_ERROR_UNKNOWN);
                }
            }
        });
    }

    // Callbacks of JalmeVioApiRequester.updateUserOnly

    public void onUpdateUserOnly(UserResponse userResponse, int requestId) {
        // A null response or the status "NONE" counts as failure.
        boolean ok = userResponse != null && !"NONE".equals(userResponse.status);
        if (ok && userResponse.facebookId != null) {
            getPrefs().edit().putString(PairdConstants.PREFS_CURRENT_USER_FACEBOOK_ID, userResponse.facebookId).apply();
        }
        // The error type is attached in both cases.
        broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, ok ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED,
                JalmeVioEvents.LOGIN_ERROR_UNKNOWN);
    }

    public void onGoogleConnectedError(int requestId) {
        // Any Google connection error is reported to login screens as an unknown login failure.
        broadcastResult(JalmeVioEvents.ACTION_RESULT_LOGIN, requestId, JalmeVioEvents.RESULT_FAILED,
                JalmeVioEvents.LOGIN_ERROR_UNKNOWN);
    }

    // =====================================================================================
    // Facebook and phone number
    // =====================================================================================

    public void linkFacebookAccount(final String facebookUserId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final User user = currentUserAsUser();
                // The id is set only on this snapshot, so the stored Facebook id changes only
                // after the server accepts the link.
                user.facebookId = facebookUserId;
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().linkFacebookAccount(user);
                    }
                });
                // On failure nothing is stored and nothing is broadcast.
                if (success) {
                    getPrefs().edit().putString(PairdConstants.PREFS_CURRENT_USER_FACEBOOK_ID, facebookUserId).apply();
                }
            }
        });
    }

    public void unlinkFacebookAccount() {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final User user = currentUserAsUser();
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().unlinkFacebookAccount(user);
                    }
                });
                if (success) {
                    getPrefs().edit().remove(PairdConstants.PREFS_CURRENT_USER_FACEBOOK_ID).apply();
                    // The contacts taken from Facebook are deleted along with the link.
                    DAO.getInstance().deleteFacebookContacts();
                    // The screens that ask for the unlink update on the Facebook session's close.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FacebookManager.getInstance().logout();
                        }
                    });
                }
            }
        });
    }

    public void linkPhoneNumber(final String phoneNumber) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().linkPhoneNumber(phoneNumber);
                    }
                });
                if (success) {
                    // The number is stored only after the server accepted it.
                    setPhoneNumber(phoneNumber);
                }
                // Broadcast after success and after failure alike, so a waiting screen hears back
                // either way.
                broadcast(new Intent(JalmeVioEvents.ACTION_PHONE_NUMBER_UPDATED));
            }
        });
    }

    public void unlinkPhoneNumber() {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        // The request body is an empty JSON object.
                        api().unlinkPhoneNumber(new JsonObject());
                    }
                });
                if (success) {
                    // The empty string is the state with no linked number.
                    setPhoneNumber("");
                }
                broadcast(new Intent(JalmeVioEvents.ACTION_PHONE_NUMBER_UPDATED));
            }
        });
    }

    /**
     * Stores the device's contact numbers for the phone friends lookup and, when logged in,
     * refreshes the user's own linked number.
     */
    public void refreshPhoneNumberHelper() {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // Works only with a user id while logged in; otherwise only the finished broadcast
                // goes out.
                if (isLoggedIn() && !TextUtils.isEmpty(currentUser.getId())) {
                    // Device contact numbers are stored locally first, even when the device is
                    // offline.
                    Set<String> numbers = PhoneNumberHelper.getDevicePhoneNumbers(context);
                    if (!numbers.isEmpty()) {
                        DAO.getInstance().insertPhoneNumbers(numbers);
                    }
                    if (isConnectedToInternet()) {
                        final String[] phone = new String[1];
                        boolean success = executeApiCall(new Runnable() {
                            @Override
                            public void run() {
                                phone[0] = api().getPhoneNumber(new JsonObject());
                            }
                        });
                        // Only a number that differs from the cached one is stored and announced.
                        // A failed call or a null answer keeps the cached number.
                        if (success && phone[0] != null && !phone[0].equals(currentUser.getPhoneNumber())) {
                            setPhoneNumber(phone[0]);
                            broadcast(new Intent(JalmeVioEvents.ACTION_PHONE_NUMBER_UPDATED));
                        }
                    }
                }
                // Sent whatever happened above, so a waiting contacts task always ends.
                broadcast(new Intent(JalmeVioEvents.ACTION_CONTACTS_TASK_FINISHED));
            }
        });
    }

    // =====================================================================================
    // Friends
    // =====================================================================================

    public void findPhoneFriends(final List<String> numbers) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final FindPhoneFriendsResponse[] response = new FindPhoneFriendsResponse[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        response[0] = api().getPhoneFriends(numbers);
                    }
                });
                // A failed call or a missing body reports a null list, which onPhoneFriendsSuccess
                // passes on as a null extra.
                onPhoneFriendsSuccess((success && response[0] != null) ? response[0].users : null);
            }
        });
    }

    public void onPhoneFriendsSuccess(List<User> users) {
        Intent intent = new Intent(JalmeVioEvents.ACTION_RESULT_FIND_PHONE_FRIENDS);
        intent.putParcelableArrayListExtra(JalmeVioEvents.EXTRA_PHONE_FRIENDS_ARRAY_LIST,
                users == null ? null : new ArrayList<User>(users));
        broadcast(intent);
    }

    /**
     * Asks the server which of the Facebook friends use the app, then fetches their names and
     * pictures from Facebook; the FacebookManager friends listeners get that answer.
     */
    public void getFacebookFriends(final String fbAccessToken) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final FacebookFriendsResponse[] response = new FacebookFriendsResponse[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        response[0] = api().getFacebookFriends(fbAccessToken);
                    }
                });
                if (success && response[0] != null) {
                    // Maps each Facebook id to the friend's e-mail, so that the Facebook answer
                    // can be matched to app accounts.
                    HashMap<String, String> helperMap = new HashMap<String, String>();
                    StringBuilder ids = new StringBuilder();
                    if (response[0].friends != null) {
                        for (FacebookFriendsResponse.FacebookFriend friend : response[0].friends) {
                            // Friends without a Facebook id are skipped, since they cannot be
                            // looked up on Facebook.
                            if (TextUtils.isEmpty(friend.facebookId)) {
                                continue;
                            }
                            helperMap.put(friend.facebookId, friend.email);
                            // Builds a comma-separated id list; ids a and b give "a,b".
                            if (ids.length() > 0) {
                                ids.append(',');
                            }
                            ids.append(friend.facebookId);
                        }
                    }
                    FacebookHelper.getInstance().setHelperMap(helperMap);
                    FacebookManager.getInstance().getFriends(Arrays.asList("id", "name", "picture"), ids.toString());
                }
                // Sent after a failure too, so a waiting screen is not left hanging.
                broadcast(new Intent(JalmeVioEvents.ACTION_FACEBOOK_GET_FRIENDS));
            }
        });
    }

    public void notifyJalmeVioFriends(final ArrayList<JalmeVioFriend> friends) {
        // A null or empty list queues nothing.
        if (friends == null || friends.isEmpty()) {
            return;
        }
        // Copied on the calling thread, so later changes to the caller's list do not reach the
        // queued work.
        final ArrayList<JalmeVioFriend> toNotify = new ArrayList<JalmeVioFriend>(friends);
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // One message per source type, as the message carries a single type.
                HashMap<JalmeVioFriendSourceType, AddFriendsMessage> messages = new HashMap<JalmeVioFriendSourceType, AddFriendsMessage>();
                for (JalmeVioFriend friend : toNotify) {
                    AddFriendsMessage message = messages.get(friend.getType());
                    if (message == null) {
                        message = new AddFriendsMessage();
                        message.sourceType = friend.getType().getValue();
                        messages.put(friend.getType(), message);
                    }
                    // Example: two phone contacts and one Facebook friend give two messages, one
                    // with two ids and one with one id.
                    message.friendIds.add(friend.getId());
                }
                for (final AddFriendsMessage message : messages.values()) {
                    // Each message is sent on its own, so one failure does not stop the others.
                    executeApiCall(new Runnable() {
                        @Override
                        public void run() {
                            api().notifyJalmeVioFriends(message);
                        }
                    });
                }
                for (JalmeVioFriend friend : toNotify) {
                    // Friends are stored locally whether or not the server accepted the
                    // notifications.
                    DAO.getInstance().insertJalmeVioFriend(friend);
                }
            }
        });
    }

    // =====================================================================================
    // Dashboards, invitations, referrals
    // =====================================================================================

    public void requestCreateBoard(final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final Response[] response = new Response[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        // The raw response is kept so that readBody can parse the body here.
                        response[0] = api().createDashboard(new JsonObject());
                    }
                });
                // A missing or unreadable body, or a board without an id, fails the creation.
                Dashboard dashboard = success ? readBody(response[0], Dashboard.class) : null;
                if (dashboard == null || dashboard.getId() == null) {
                    broadcastResult(JalmeVioEvents.ACTION_RESULT_CREATE_BOARD, requestId, JalmeVioEvents.RESULT_FAILED);
                    return;
                }
                addActiveDashboard(dashboard);
                // Picture files for the new board are prepared before any screen hears about it.
                PictureStorage.setupDashboardImages(context, getActiveDashboards());
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_CREATE_BOARD, requestId, JalmeVioEvents.RESULT_OK);
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboard.getId());
                broadcast(intent);
                // The requester gets its result first, then every screen that lists boards gets
                // the join event.
                broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_JOINED, dashboard.getId());
            }
        });
    }

    /**
     * Parses a raw Retrofit body with Gson. A missing body, or any stream or parse error, gives
     * null, which callers treat as a failed request.
     */
    private static <T> T readBody(Response response, Class<T> type) {
        if (response == null || response.getBody() == null) {
            return null;
        }
        try {
            return new Gson().fromJson(new InputStreamReader(response.getBody().in()), type);
        } catch (Exception e) {
            Log.e(TAG, "unreadable response body", e);
            return null;
        }
    }

    public void acceptInvite(final String dashboardId, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().acceptInvitation(dashboardId);
                    }
                });
                Dashboard joined = null;
                if (success) {
                    // The board is read fresh from the server. If that fails, the copy in the
                    // cached invitation is used.
                    joined = fetchDashboard(dashboardId);
                    if (joined == null) {
                        joined = JalmeVioInvitesCache.getInstance().getInvite(dashboardId);
                    }
                    // The invitation leaves the cache once it is accepted, even if no board could
                    // be read.
                    JalmeVioInvitesCache.getInstance().removeInvite(dashboardId);
                    if (joined != null) {
                        addActiveDashboard(joined);
                        PictureStorage.setupDashboardImages(context, getActiveDashboards());
                    }
                }
                // The result reflects only the accept call; an accepted invitation with no
                // readable board still reports RESULT_OK.
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_ACCEPT_DASHBOARD_INVITE, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
                broadcast(intent);
                if (joined != null) {
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_JOINED, dashboardId);
                    // The board's current picture is fetched right after joining.
                    downloadImageFromServer(dashboardId, null, 0, false, false, false, null);
                }
                broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
            }
        });
    }

    /**
     * Blocking; null when the dashboard could not be read.
     */
    private Dashboard fetchDashboard(final String dashboardId) {
        final Dashboard[] dashboard = new Dashboard[1];
        boolean success = executeApiCall(new Runnable() {
            @Override
            public void run() {
                dashboard[0] = api().getDashboard(dashboardId);
            }
        });
        return success ? dashboard[0] : null;
    }

    public void rejectInvite(final String dashboardId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().rejectInvitation(dashboardId);
                    }
                });
                if (success) {
                    // On failure the invitation stays in the cache and is still offered.
                    JalmeVioInvitesCache.getInstance().removeInvite(dashboardId);
                }
                // This result has no request id, unlike most other results.
                Intent intent = new Intent(JalmeVioEvents.ACTION_RESULT_REJECT_DASHBOARD_INVITE);
                intent.putExtra(JalmeVioEvents.EXTRA_RESULT, success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
                broadcast(intent);
                broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
            }
        });
    }

    /**
     * The result comes as ARUE with the current user as the removed member.
     */
    public void leaveDashboard(final String dashboardId, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().exitFromDashboard(dashboardId);
                    }
                });
                if (success) {
                    // Local state is removed only after the server confirms the leave.
                    removeActiveDashboard(dashboardId);
                }
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_USER_EXPELL, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                // The user's own id goes in the username extra; user info "leave" tells it apart
                // from an expulsion.
                intent.putExtra(JalmeVioEvents.EXTRA_USERNAME, currentUser.getId());
                intent.putExtra(JalmeVioEvents.EXTRA_USER_INFO, "leave");
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
                broadcast(intent);
                if (success) {
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_LEFT, dashboardId);
                }
            }
        });
    }

    public void expelUser(final String dashboardId, final String memberId, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final Dashboard[] dashboard = new Dashboard[1];
                final List<DashboardMember> members = new ArrayList<DashboardMember>();
                // The request lists a single member that carries only its id.
                members.add(new DashboardMember().setMemberId(memberId));
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        dashboard[0] = api().removeMembersFromDashboard(dashboardId, members);
                    }
                });
                if (success) {
                    // The server may answer with the updated board. Without a usable one the board
                    // is read again, and if that fails as well, nothing local changes.
                    Dashboard updated = (dashboard[0] != null && dashboard[0].getId() != null) ? dashboard[0] : fetchDashboard(dashboardId);
                    refreshActiveDashboard(updated);
                }
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_USER_EXPELL, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                intent.putExtra(JalmeVioEvents.EXTRA_USERNAME, memberId);
                intent.putExtra(JalmeVioEvents.EXTRA_USER_INFO, "expel");
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
                broadcast(intent);
                if (success) {
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_USERS_UPDATED, dashboardId);
                }
            }
        });
    }

    public void personalInviteFriend(final List<DashboardMember> members, final String dashboardId, final int requestId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final AddMemberResponse[] response = new AddMemberResponse[1];
                final Exception[] error = new Exception[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            response[0] = api().inviteFriend(dashboardId, new MembersWithLocale(members, context));
                        } catch (RetrofitError e) {
                            error[0] = e;
                            throw e;
                        }
                    }
                });
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_USER_INVITE, requestId,
                        success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                intent.putExtra(JalmeVioEvents.EXTRA_INVITE_METHOD, JalmeVioEvents.InviteMethod.EMAIL);
                intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
                if (success && response[0] != null) {
                    // The remaining invite count comes from the server's answer.
                    intent.putExtra(JalmeVioEvents.EXTRA_REMAINING_INVITES, response[0].remainingInvites);
                    refreshActiveDashboard(response[0].dasboard);
                } else if (!success) {
                    // The error type here is the server's errorId (NETWORK_ERROR when there was no
                    // answer), not one of the JalmeVioEvents error codes.
                    intent.putExtra(JalmeVioEvents.EXTRA_RESULT_ERROR_TYPE, getErrorId(error[0]));
                }
                broadcast(intent);
                if (success) {
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_USERS_UPDATED, dashboardId);
                }
            }
        });
    }

    public void requestInvitesUpdate() {
        JalmeVioApiRequester.INSTANCE.getPendingInvitations();
    }

    public void getAndNotifyAboutPendingInvites() {
        JalmeVioApiRequester.INSTANCE.getPendingInvitationsAfterLogin();
    }

    public void onGetPendingInvitations(List<Dashboard> dashboards) {
        // A null list empties the cache; otherwise a copy is stored, so the cache does not share
        // the caller's list.
        JalmeVioInvitesCache.getInstance().setInvites(dashboards == null ? new ArrayList<Dashboard>() : new ArrayList<Dashboard>(dashboards));
        broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
    }

    public void onGetPendingInvitationsAfterLogin(List<Dashboard> dashboards) {
        // Handled exactly like a plain invitations fetch.
        onGetPendingInvitations(dashboards);
    }

    public void onGetPendingInvitationsError() {
        // The screens refresh anyway and show the cached invitations unchanged.
        broadcast(new Intent(JalmeVioEvents.ACTION_INVITES_UPDATED));
    }

    /**
     * A tell-a-friend referral makes the inviter a friend; a group referral joins its board. The
     * inviter comes back as the userInfo extra of ARAR.
     */
    public void acceptReferral(final String referral, final int requestId, final boolean hasSession) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final FriendResponse[] response = new FriendResponse[1];
                final Exception[] error = new Exception[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            response[0] = api().referralAccept(referral);
                        } catch (RetrofitError e) {
                            error[0] = e;
                            throw e;
                        }
                    }
                });
                // OK only when the call succeeded and returned a body.
                Intent intent = resultIntent(JalmeVioEvents.ACTION_RESULT_ACCEPT_REFERRAL, requestId,
                        (success && response[0] != null) ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
                String joinedDashboard = null;
                if (success && response[0] != null) {
                    FriendResponse friend = response[0];
                    // accepted: the link saved for later is done with
                    JalmeVioUriReceiver.removeReferral(context);
                    DashboardMember inviter = new DashboardMember().setMemberId(friend.inviterId)
                            .setName(friend.inviterName).setAvatar(friend.inviterAvatar);
                    intent.putExtra(JalmeVioEvents.EXTRA_USER_INFO, inviter);
                    Dashboard dashboard = friend.dashboard;
                    // A response that names the board only by id is completed by reading the
                    // board.
                    if (dashboard == null && friend.dashboardId != null) {
                        dashboard = fetchDashboard(friend.dashboardId);
                    }
                    // A usable board makes this a group referral, and the board is joined.
                    // Otherwise the inviter is stored as a friend whose source is an invitation.
                    if (dashboard != null && dashboard.getId() != null) {
                        addActiveDashboard(dashboard);
                        PictureStorage.setupDashboardImages(context, getActiveDashboards());
                        joinedDashboard = dashboard.getId();
                        intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, joinedDashboard);
                    } else if (friend.inviterId != null) {
                        DAO.getInstance().insertJalmeVioFriend(new JalmeVioFriend(friend.inviterId, friend.inviterName,
                                friend.inviterAvatar, friend.inviterId, JalmeVioFriendSourceType.INVITE));
                    }
                    // The event is reported only when the caller says a session is open. Its type
                    // is "group" when a board was joined, else "friend".
                    if (hasSession) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("type", joinedDashboard != null ? "group" : "friend");
                        PairdConstants.Analytics.reportEventFlurry("LL_Referral_Accepted", params, false, context);
                    }
                } else {
                    // The error type is the server's errorId, as for personal invitations.
                    intent.putExtra(JalmeVioEvents.EXTRA_RESULT_ERROR_TYPE, getErrorId(error[0]));
                }
                // local only: AcceptReferralDialogFragment registers one receiver both locally and
                // globally and handles a single delivery
                broadcast(intent);
                if (joinedDashboard != null) {
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_JOINED, joinedDashboard);
                    // The board's picture is fetched after joining, as after an accepted
                    // invitation.
                    downloadImageFromServer(joinedDashboard, null, 0, false, false, false, null);
                }
            }
        });
    }

    public void tellAFriend(final TellFriendListener listener) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final FriendResponse[] response = new FriendResponse[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        response[0] = api().tellFriend(currentUser.getId());
                    }
                });
                // A missing referral list counts as an error.
                if (success && response[0] != null && response[0].referralList != null) {
                    onObtainedReferral(response[0].referralList, listener);
                } else {
                    // In both outcomes the listener is called on the UI thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorGettingReferral();
                        }
                    });
                }
            }
        });
    }

    public void oninviteFriendLocallyObtainedReferral(FriendResponse response, TellFriendListener listener) {
        // A response without a referral list calls neither listener method.
        if (response != null && response.referralList != null) {
            onObtainedReferral(response.referralList, listener);
        }
    }

    private void onObtainedReferral(final List<String> referralList, final TellFriendListener listener) {
        // Posted to the UI thread because callers may be on the API executor.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onObtainedReferral(referralList);
            }
        });
    }

    // =====================================================================================
    // Presence
    // =====================================================================================

    public void setDashboardSeen(String dashboardId) {
        // The local board has no server copy and a logged-out user has no session, so nothing is
        // sent.
        if (!isLoggedIn() || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        // The board's stored image info goes along with the request.
        JalmeVioApiRequester.INSTANCE.addDashboardSeen(dashboardId, getDashboardImageInfo(dashboardId));
    }

    public void onAddDashboardSeen(final String dashboardId, Response response) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // The response is not read; the board is reloaded from the server to pick up the
                // new timestamps.
                Dashboard dashboard = fetchDashboard(dashboardId);
                if (dashboard != null) {
                    refreshActiveDashboard(dashboard);
                }
                // Sent even when the reload failed, so screens redraw from what is stored.
                broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_TIMESTAMP_UPDATED, dashboardId);
            }
        });
    }

    public void startOpenBoardSession(final String dashboardId) {
        if (!isLoggedIn() || dashboardId == null || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // The outcome is ignored; only the network flag reacts to a failure.
                executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        api().informDashboardOpened(dashboardId);
                    }
                });
            }
        });
    }

    /**
     * Reloads the board from the server, so "is drawing" and member changes show.
     */
    public void onDashboardOnlineMembersChanged(final String dashboardId) {
        if (!isLoggedIn() || dashboardId == null || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                final Dashboard[] dashboard = new Dashboard[1];
                final Exception[] error = new Exception[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dashboard[0] = api().getDashboard(dashboardId);
                        } catch (RetrofitError e) {
                            error[0] = e;
                            throw e;
                        }
                    }
                });
                // A board the server still returns is either new on this device or an update to a
                // known board.
                if (success && dashboard[0] != null) {
                    if (getDashboard(dashboardId) == null) {
                        // Created on the user's other device (cd): joined here as an accepted invitation is.
                        addActiveDashboard(dashboard[0]);
                        PictureStorage.setupDashboardImages(context, getActiveDashboards());
                        broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_JOINED, dashboardId);
                    } else {
                        refreshActiveDashboard(dashboard[0]);
                        broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_ONLINE_UPDATED, dashboardId);
                        broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_USERS_UPDATED, dashboardId);
                    }
                } else if (getStatus(error[0]) == 404 && getDashboard(dashboardId) != null) {
                    // Removed from the board by another member.
                    removeActiveDashboard(dashboardId);
                    // Screens drop the board after the local state has already been removed.
                    broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_LEFT, dashboardId);
                }
            }
        });
    }

    public void startDrawingSession(String dashboardId) {
        if (!isLoggedIn() || dashboardId == null || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        // add returns false for a board already in a session, so reopening it repeats neither the
        // server call nor the heartbeat setup.
        if (drawingSessions.add(dashboardId)) {
            JalmeVioApiRequester.INSTANCE.addDashboardOnlineUsers(dashboardId);
            // HeartbeatService acts only on a start naming the board ("dashboardId"): the alarm's
            // PendingIntent (an equal intent, so the one scheduleServiceRepeatingIfNeeded reuses)
            // carries it.
            PendingIntent.getService(context, 0, new Intent(context, HeartbeatService.class)
                    .putExtra("dashboardId", dashboardId), PendingIntent.FLAG_UPDATE_CURRENT);
            HeartbeatService.scheduleServiceRepeatingIfNeeded(context);
        }
    }

    public void endDrawingSession(String dashboardId) {
        // Only a started session is ended; remove returning false makes a repeated end do nothing.
        if (dashboardId != null && drawingSessions.remove(dashboardId)) {
            // While logged out the server call is skipped, but the local session still ends.
            if (isLoggedIn()) {
                JalmeVioApiRequester.INSTANCE.removeDashboardOnlineUsers(dashboardId);
            }
            // The heartbeat stops only when no board is left. Ending A while B is still open keeps
            // it running.
            if (drawingSessions.isEmpty()) {
                HeartbeatService.cancelService(context);
            }
        }
    }

    public void onAddDashboardOnlineUsers(Response response) {
        // Reply to addDashboardOnlineUsers; it is only logged.
        Log.d(TAG, "online users added");
    }

    public void onRemoveDashboardOnlineUsers(Response response) {
        // Reply to removeDashboardOnlineUsers; it is only logged.
        Log.d(TAG, "online users removed");
    }

    // =====================================================================================
    // Pictures
    // =====================================================================================

    /**
     * Stores the new picture of a board on this device and tells the screens and the widget.
     */
    public void updateDashboardImageLocally(String dashboardId, byte[] background, byte[] foreground,
                                            boolean changedBackground, boolean changedForeground) {
        // Example: both flags write both layers in one call, and only changedForeground writes
        // just that layer. Neither flag writes nothing, but the broadcast and the widget refresh
        // still happen.
        if (changedBackground && changedForeground) {
            PictureStorage.updatePicture(context, background, foreground, dashboardId);
        } else if (changedForeground) {
            PictureStorage.updateForeground(context, foreground, dashboardId);
        } else if (changedBackground) {
            PictureStorage.updateBackground(context, background, dashboardId);
        }
        broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_IMAGE_UPDATED, dashboardId);
        // The widgets showing this board redraw from the stored files.
        PairdWidgetProvider.refreshWidgets(context, dashboardId);
    }

    /**
     * Stores the picture, then uploads the changed layers. Called on a background thread; a failed
     * upload stays pending for RetryUploadService.
     */
    public void updateAndUploadDashboardImage(String dashboardId, byte[] background, byte[] foreground,
                                              boolean changedBackground, boolean changedForeground) {
        updateDashboardImageLocally(dashboardId, background, foreground, changedBackground, changedForeground);
        // getValue takes the foreground flag first, the reverse of this method's parameter order.
        ImageInfoUpdate type = ImageInfoUpdate.getValue(changedForeground, changedBackground);
        // Nothing is uploaded when no layer changed or when the board is the local one; the local
        // save above has already happened.
        if (type == ImageInfoUpdate.NONE || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        // Layers left from a failed upload are merged in, so a foreground-only change also sends a
        // background that failed to upload earlier.
        uploadImage(dashboardId, mergePendingUpload(dashboardId, type));
    }

    /**
     * Retries the board's pending upload, if any.
     */
    public void updateOrUploadPictureIfNeeded(final String dashboardId) {
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor, which stays busy while the upload holds transferLock.
                PendingUpload pending = DAO.getInstance().getPendingUpload(dashboardId);
                if (pending.isPending()) {
                    uploadImage(dashboardId, pending.getType());
                }
            }
        });
    }

    /**
     * Layers still waiting from an earlier failed upload go along with this one.
     */
    private ImageInfoUpdate mergePendingUpload(String dashboardId, ImageInfoUpdate type) {
        PendingUpload pending = DAO.getInstance().getPendingUpload(dashboardId);
        if (!pending.isPending()) {
            return type;
        }
        // Example: a pending background-only upload plus a new foreground-only change gives both
        // layers.
        boolean fore = ImageInfoUpdate.hasForeground(type) || ImageInfoUpdate.hasForeground(pending.getType());
        boolean back = ImageInfoUpdate.hasBackground(type) || ImageInfoUpdate.hasBackground(pending.getType());
        return ImageInfoUpdate.getValue(fore, back);
    }

    /**
     * Blocking upload of the stored layers named by type. A cleared background is sent as an empty
     * part.
     */
    private void uploadImage(String dashboardId, ImageInfoUpdate type) {
        boolean success = false;
        File foreFile = null;
        File backFile = null;
        // The lock covers the temp files, the request and the pending-row update, so no download
        // of any board runs in between.
        synchronized (transferLock) {
            try {
                // Logged out or offline leaves success false, so the upload becomes pending and a
                // retry is scheduled.
                if (isLoggedIn() && isConnectedToInternet()) {
                    if (ImageInfoUpdate.hasForeground(type)) {
                        // Layers are copied from picture storage into temp files, because the
                        // multipart body is built from files.
                        foreFile = writeTempFile(dashboardId, PictureStorage.getForegroundFileData(context, dashboardId));
                    }
                    if (ImageInfoUpdate.hasBackground(type)) {
                        backFile = writeTempFile(dashboardId, PictureStorage.getBackgroundFileData(context, dashboardId));
                    }
                    final String id = dashboardId;
                    // PNG for the foreground and JPEG for the background. A layer not named by
                    // type is passed as null.
                    final TypedFile fore = (foreFile != null) ? new TypedFile("image/png", foreFile) : null;
                    final TypedFile back = (backFile != null) ? new TypedFile("image/jpeg", backFile) : null;
                    final ImageInfo[] imageInfo = new ImageInfo[1];
                    success = executeApiCall(new Runnable() {
                        @Override
                        public void run() {
                            imageInfo[0] = api().putDashboardImage(id, fore, back);
                        }
                    });
                    if (success && imageInfo[0] != null) {
                        // The server's new versions are stored as the known ones, which later
                        // download requests send.
                        JalmeVioUserDashboardManager.getInstance().updateImageInfo(dashboardId, imageInfo[0], false);
                        // The user's own last drawing time becomes the upload's lastModified.
                        JalmeVioUserDashboardManager.getInstance().updateDashboardMemberTimestamp(dashboardId,
                                currentUser.getId(), imageInfo[0].lastModified);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "upload files could not be written", e);
                // A temp file that cannot be written fails the upload, which then takes the
                // pending and retry path.
                success = false;
            } finally {
                // Temp files are deleted in every case; a layer that was not written passes null.
                ImageDownloadHelper.deleteFile(foreFile);
                ImageDownloadHelper.deleteFile(backFile);
            }

            // The old row is dropped first; on failure a new one holds the merged type and the
            // current delay.
            DAO.getInstance().deletePendingUpload(dashboardId);
            if (success) {
                // A success resets the upload delay to 30 s.
                getPrefs().edit().putLong(PairdConstants.PREF_NAME_UPLOAD_TIMER, RETRY_TIMER_START).apply();
            } else {
                long timer = getPrefs().getLong(PairdConstants.PREF_NAME_UPLOAD_TIMER, RETRY_TIMER_START);
                // Example: with the delay at 60000 the row records 60 s, the alarm fires in 60 s,
                // and scheduleRetry stores 120000 for the next failure.
                DAO.getInstance().updatePendingUpload(dashboardId, type, timer);
                scheduleRetry(RetryUploadService.class, RetryUploadService.ID, PairdConstants.PREF_NAME_UPLOAD_TIMER);
            }
        }

        // Sent after the lock is released, whatever the outcome.
        Intent intent = new Intent(JalmeVioEvents.ACTION_RESULT_UPLOAD_DASHBOARD_IMAGE);
        intent.putExtra(JalmeVioEvents.EXTRA_RESULT, success ? JalmeVioEvents.RESULT_OK : JalmeVioEvents.RESULT_FAILED);
        intent.putExtra(JalmeVioEvents.EXTRA_DASHBOARD, dashboardId);
        broadcast(intent);
        broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
        updateWidgetProblems();
        if (success) {
            // A working upload shows the server is reachable again, so the other pending transfers
            // are restarted.
            retryPendings();
        }
    }

    private static File writeTempFile(String dashboardId, byte[] data) throws IOException {
        // DashboardsManager supplies the per-board temp file.
        File file = DashboardsManager.createTempImageUploadFile(dashboardId);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Null data leaves the file empty.
            if (data != null) {
                out.write(data);
            }
        } finally {
            // Closed in finally, so the stream is released when write fails; the IOException still
            // reaches uploadImage.
            out.close();
        }
        return file;
    }

    /**
     * Fetches the board's newer layers after a corrupt or missing local picture.
     */
    public void downloadImageFromServer(String dashboardId, boolean shouldUploadIfNoDownload,
                                        boolean tryToRecheckOtherPending, boolean fireNotificationOnCompletion) {
        // No sender, timestamp or known image info: the stored versions are used, or none if the
        // local picture is missing.
        downloadImageFromServer(dashboardId, null, 0, shouldUploadIfNoDownload, tryToRecheckOtherPending,
                fireNotificationOnCompletion, null);
    }

    /**
     * Asks the server for the board's image info and downloads each layer newer than the stored
     * one. sender and timestamp (the push's, may be null/0) update that member's last drawing time;
     * knownImageInfo replaces the stored versions in the request when given. A failure leaves a
     * pending download for RetryDownloadService. Ends with ARUDI.
     */
    public void downloadImageFromServer(final String dashboardId, final String sender, final long timestamp,
                                        final boolean shouldUploadIfNoDownload, final boolean tryToRecheckOtherPending,
                                        final boolean fireNotificationOnCompletion, final ImageInfo knownImageInfo) {
        // The local board is never downloaded; the method returns before anything is queued or
        // broadcast.
        if (dashboardId == null || DEFAULT_DASHBOARD.equals(dashboardId)) {
            return;
        }
        // Marked before queuing, so isDownloadingImage is true at once.
        downloadingDashboards.add(dashboardId);
        runOnApiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(dashboardId, sender, timestamp, shouldUploadIfNoDownload, tryToRecheckOtherPending,
                            fireNotificationOnCompletion, knownImageInfo);
                } finally {
                    downloadingDashboards.remove(dashboardId);
                    // The end broadcast goes out after every outcome, errors included.
                    broadcastDashboard(JalmeVioEvents.ACTION_RESULT_UPDATE_DASHBOARD_IMAGE, dashboardId);
                }
            }
        });
    }

    /**
     * UPDATED means a layer or a first picture was stored. NO_UPDATE means nothing newer was
     * fetched or the new layers were gone (404). ERROR means no answer or a failed transfer, which
     * leaves a pending download.
     */
    private enum DownloadResult {
        UPDATED, NO_UPDATE, ERROR
    }

    private void download(final String dashboardId, String sender, long timestamp, boolean shouldUploadIfNoDownload,
                          boolean tryToRecheckOtherPending, boolean fireNotificationOnCompletion, ImageInfo knownImageInfo) {
        if (!isLoggedIn() || getDashboard(dashboardId) == null) {
            // Not (or no longer) a board of this user: nothing to fetch or to retry.
            return;
        }
        DownloadResult result = DownloadResult.ERROR;
        // Under transferLock, so the download never overlaps an upload or another download.
        synchronized (transferLock) {
            if (isConnectedToInternet()) {
                // Without a local picture every layer is needed again.
                final ImageInfo known = !PictureStorage.cacheFileExists(context, dashboardId) ? new ImageInfo()
                        : (knownImageInfo != null ? knownImageInfo : getDashboardImageInfo(dashboardId));
                final ImageInfoMessage[] message = new ImageInfoMessage[1];
                boolean success = executeApiCall(new Runnable() {
                    @Override
                    public void run() {
                        message[0] = api().getDashboardImage(dashboardId, known);
                    }
                });
                // A missing body or missing image info leaves the result at ERROR.
                if (success && message[0] != null && message[0].imageInfo != null) {
                    result = downloadLayers(dashboardId, message[0], known);
                }
            }

            if (result == DownloadResult.ERROR) {
                long timer = getPrefs().getLong(PairdConstants.PREF_NAME_DOWNLOAD_TIMER, RETRY_TIMER_START);
                // The old row is replaced, so the delay and the notification flag come from this
                // attempt.
                DAO.getInstance().deletePendingDownload(dashboardId);
                DAO.getInstance().updatePendingDownload(dashboardId, timer, fireNotificationOnCompletion);
                scheduleRetry(RetryDownloadService.class, REQUEST_RETRY_DOWNLOAD, PairdConstants.PREF_NAME_DOWNLOAD_TIMER);
            } else {
                DAO.getInstance().deletePendingDownload(dashboardId);
                // Any result other than ERROR resets the download delay to 30 s.
                getPrefs().edit().putLong(PairdConstants.PREF_NAME_DOWNLOAD_TIMER, RETRY_TIMER_START).apply();
            }
        }

        // Screens, widgets and the notification react only when something new was stored.
        if (result == DownloadResult.UPDATED) {
            if (sender != null) {
                // The sender's last drawing time becomes the push timestamp.
                JalmeVioUserDashboardManager.getInstance().updateDashboardMemberTimestamp(dashboardId, sender, timestamp);
            }
            broadcastDashboard(JalmeVioEvents.ACTION_DASHBOARD_IMAGE_UPDATED, dashboardId);
            PairdWidgetProvider.refreshWidgets(context, dashboardId);
            if (fireNotificationOnCompletion) {
                notifyNewImage(dashboardId, sender);
            }
        }
        broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
        updateWidgetProblems();

        // With nothing newer on the server, this device's own unsent change is uploaded now, on
        // this thread.
        if (result == DownloadResult.NO_UPDATE && shouldUploadIfNoDownload) {
            PendingUpload pending = DAO.getInstance().getPendingUpload(dashboardId);
            if (pending.isPending()) {
                uploadImage(dashboardId, pending.getType());
            }
        } else if (result != DownloadResult.ERROR && tryToRecheckOtherPending) {
            // When an upload ran above and succeeded, uploadImage has already restarted the other
            // pending transfers itself.
            retryPendings();
        }
    }

    private DownloadResult downloadLayers(String dashboardId, ImageInfoMessage message, ImageInfo known) {
        // A layer is fetched only when the server gives a URL for it and ImageDownloadHelper finds
        // it needed against the known versions.
        boolean needsForeground = !TextUtils.isEmpty(message.foreground) && ImageDownloadHelper.needsForegroundUpdate(message, known);
        boolean needsBackground = !TextUtils.isEmpty(message.background) && ImageDownloadHelper.needsBackgroundUpdate(message, known);
        boolean hasCache = PictureStorage.cacheFileExists(context, dashboardId);

        File foreFile = null;
        File backFile = null;
        try {
            // Nothing to fetch: either the board has no local picture yet, handled below, or the
            // local one is current.
            if (!needsForeground && !needsBackground) {
                if (!hasCache) {
                    // A board without any picture yet: the server's fallback, else the default one.
                    if (!TextUtils.isEmpty(message.fallback) && downloadInto(message.fallback, foreFile = File.createTempFile("fallback", ".tmp")) == 200) {
                        PictureStorage.updatePictureFromFile(context, foreFile, dashboardId);
                    } else {
                        PictureStorage.resetToDefaultPicture(context, dashboardId);
                    }
                    // Both branches count as an update, since the board now has a picture where it
                    // had none.
                    return DownloadResult.UPDATED;
                }
                // The server's image info is stored as known although no layer was fetched.
                JalmeVioUserDashboardManager.getInstance().updateImageInfo(dashboardId, message.imageInfo, true);
                return DownloadResult.NO_UPDATE;
            }

            boolean updateForeground = false;
            boolean updateBackground = false;
            if (needsForeground) {
                foreFile = File.createTempFile("for", ".tmp");
                int status = downloadInto(message.foreground, foreFile);
                // A 404 means the layer is gone on the server, and it is skipped. Any other
                // non-200 status, including -1 for a body that could not be written, fails the
                // whole download.
                if (status == 200) {
                    updateForeground = true;
                } else if (status != 404) {
                    return DownloadResult.ERROR;
                }
            }
            if (needsBackground) {
                backFile = File.createTempFile("bac", ".tmp");
                int status = downloadInto(message.background, backFile);
                if (status == 200) {
                    updateBackground = true;
                } else if (status != 404) {
                    return DownloadResult.ERROR;
                }
            }
            // Example: both layers needed but both answer 404 gives NO_UPDATE, and nothing is
            // written.
            if (!updateForeground && !updateBackground) {
                return DownloadResult.NO_UPDATE;
            }
            // Both layers are written in one call; a layer that was not downloaded keeps its local
            // file.
            PictureStorage.updatePictureFromFiles(context, foreFile, backFile, dashboardId, updateForeground, updateBackground);
            ImageInfo received = message.imageInfo;
            // A layer that was not updated is stored with version 0, so the server's version is
            // never recorded for a layer that was not fetched. E.g. foreground 5 fetched and
            // background 404 gives (5, 0, lastModified).
            ImageInfo stored = new ImageInfo(updateForeground ? received.foregroundVersion : 0,
                    updateBackground ? received.backgroundVersion : 0, received.lastModified);
            JalmeVioUserDashboardManager.getInstance().updateImageInfo(dashboardId, stored, false);
            return DownloadResult.UPDATED;
        } catch (IOException e) {
            Log.e(TAG, "image download failed", e);
            return DownloadResult.ERROR;
        } finally {
            // Temp files are deleted after they have been copied into storage; the early returns
            // also pass through here.
            ImageDownloadHelper.deleteFile(foreFile);
            ImageDownloadHelper.deleteFile(backFile);
        }
    }

    /**
     * "New drawing by ..." while drawing notifications are on; it opens the board in the editor.
     * Id 1002 is the app notification the main activity clears when it starts.
     */
    private void notifyNewImage(String dashboardId, String sender) {
        // Off unless the setting was stored as true.
        if (!getPrefs().getBoolean(PairdConstants.PREFS_DRAW_NOTIFICATION_STATUS, false)) {
            return;
        }
        // Without a sender the name is empty and is filled into the text as a blank.
        String name = (sender != null) ? DashboardsManager.getDashboardMemberName(dashboardId, sender) : "";
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 1002 with FLAG_UPDATE_CURRENT updates one PendingIntent, so the
        // notification opens the latest board.
        PendingIntent open = PendingIntent.getActivity(context, 1002,
                JalmeVioActivity.getDrawingStartIntent(context, dashboardId), flags);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_title_new_image))
                .setContentText(context.getString(R.string.notification_text_new_image_by, name))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id each time, so a new drawing replaces the earlier notification instead of
        // adding one.
        nm.notify(1002, notification);
    }

    /**
     * The HTTP status; the body is written to file only on 200.
     */
    private int downloadInto(String url, File file) throws IOException {
        Response response = ImageDownloadHelper.downloadImage(url);
        int status = response.getStatus();
        // A 200 whose body cannot be written to the file returns -1, which downloadLayers treats
        // as an error, not as a missing layer.
        if (status == 200 && !ImageDownloadHelper.extractImageFromResponseIntoFile(response, file)) {
            return -1;
        }
        return status;
    }

    // =====================================================================================
    // Network changes and retries
    // =====================================================================================

    public void onInternetConnectionStateChanged() {
        // Every connectivity change goes through the same re-check.
        manageUploadAndDownloadOnNetworkChanges();
    }

    /**
     * Re-evaluates the connection (the Wi-Fi-only setting may have changed) and, when transfers are
     * allowed, resumes pending uploads and downloads.
     */
    public void manageUploadAndDownloadOnNetworkChanges() {
        boolean connected = isConnectedToInternet();
        // Offline clears the bad-network mark; being offline is reported through the network
        // status broadcast instead.
        if (!connected) {
            setBadConnection(false);
        }
        broadcast(new Intent(JalmeVioEvents.ACTION_NETWORK_STATUS_CHANGED));
        broadcast(new Intent(JalmeVioEvents.ACTION_ALERTS_UPDATED));
        updateWidgetProblems();
        // Back online while logged in: both delays go back to 30 s, and the pending transfers
        // start at once instead of waiting for their alarms.
        if (connected && isLoggedIn()) {
            getPrefs().edit().putLong(PairdConstants.PREF_NAME_UPLOAD_TIMER, RETRY_TIMER_START)
                    .putLong(PairdConstants.PREF_NAME_DOWNLOAD_TIMER, RETRY_TIMER_START).apply();
            retryPendings();
        }
    }

    /**
     * Starts the retry services for boards that still have a pending upload or download; each
     * handles the first such board, and a success comes back here for the next.
     */
    private void retryPendings() {
        boolean uploads = false;
        boolean downloads = false;
        DAO dao = DAO.getInstance();
        for (Dashboard d : getActiveDashboards()) {
            // One pending row of either kind on any active board is enough to start that service.
            uploads |= dao.getPendingUpload(d.getId()).isPending();
            downloads |= dao.getPendingDownload(d.getId()).isPending();
        }
        if (uploads) {
            // startService on a service that is already running delivers one more start to it.
            context.startService(new Intent(context, RetryUploadService.class));
        }
        if (downloads) {
            context.startService(new Intent(context, RetryDownloadService.class));
        }
    }

    /**
     * Starts the retry service after the stored delay, then doubles that delay up to 15 minutes.
     */
    private void scheduleRetry(Class<?> service, int requestCode, String timerPref) {
        // The delay stored by the last failure, or 30 s if none is stored.
        long timer = getPrefs().getLong(timerPref, RETRY_TIMER_START);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, new Intent(context, service),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An RTC alarm does not wake the device. Because the PendingIntent is equal each time, a
        // new call replaces the earlier alarm for the same service.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timer, pendingIntent);
        // Example: 480000 doubles to 960000 and is capped at 900000, so the stored delay stops
        // growing there.
        getPrefs().edit().putLong(timerPref, Math.min(timer * 2, RETRY_TIMER_MAX)).apply();
    }
}
