/*
 * Routes each auth call to one of two singleton token managers, chosen by the useGoogle flag. init
 * must run first: it stores the context, initializes both managers and restores the flag from
 * shared preferences, so later calls reach the manager used in the last session. Each login path
 * sets the flag and persists it before delegating, and logout, refresh, isLoggedIn and
 * getAccessToken read it to pick their target.
 */
package co.jalmevio.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.jalmevio.auth.google.GoogleTokenManager;
import co.jalmevio.auth.jalmevio.JalmeVioUserTokenManager;
import co.jalmevio.models.User;

public enum TokenManager {

    INSTANCE;

    private Context mContext;
    /**
     * Defaults to the Google path; init overwrites it with the stored value, which is also true
     * when nothing has been saved.
     */
    private boolean useGoogle = true;

    private static final String accessTypeGoogle = "Google";
    private static final String accessTypeJalmeVio = "JalmeVioUser";


    /**
     * ResultSelectAccount and ResultRequestPermission mean the Google flow is waiting on the user
     * (a chooser dialog or a permission screen) and will finish later.
     */
    public enum LoginResult {
        ResultSuccess,
        ResultFailed,
        ResultRequestPermission,
        ResultSelectAccount
    }

    public void init(Context context) {
        mContext = context;
        GoogleTokenManager.INSTANCE.init(context);
        JalmeVioUserTokenManager.INSTANCE.init(context);
        loadCurrentAccessType();
    }

    public void logout() {
        if (useGoogle) {
            GoogleTokenManager.INSTANCE.logoutGoogle();
        } else
            JalmeVioUserTokenManager.INSTANCE.logout();
    }

    public LoginResult login(Activity act, int requestId) {
        useGoogle = true;
        // Persisted before delegating, so the chosen path survives a restart even if this login
        // then fails.
        saveCurrentAccessType();
        return GoogleTokenManager.INSTANCE.loginGoogle(act, requestId);
    }

    public LoginResult login(String emailOrUsername, String password) {
        useGoogle = false;
        saveCurrentAccessType();
        return JalmeVioUserTokenManager.INSTANCE.login(emailOrUsername, password);
    }

    public void refreshAccessToken() {
        if (useGoogle) {
            GoogleTokenManager.INSTANCE.refreshJalmeVioToken();
        } else {
            JalmeVioUserTokenManager.INSTANCE.refreshJalmeVioToken();
        }
    }

    public boolean isLoggedIn() {
        return (useGoogle) ? GoogleTokenManager.INSTANCE.isLoggedIn() : JalmeVioUserTokenManager.INSTANCE.isLoggedIn();
    }

    public String getAccessToken() {
        return (useGoogle) ? GoogleTokenManager.INSTANCE.getJalmeVioAccessToken() : JalmeVioUserTokenManager.INSTANCE.getJalmeVioAccessToken();
    }

    public String getAccessType() {
        return (useGoogle) ? accessTypeGoogle:accessTypeJalmeVio;
    }

    /**
     * Does no credential check: it switches to the username path, persists that, hands the user
     * straight to the user manager and always reports success.
     */
    public LoginResult forceLoginTypeJalmeVioUser(User user) {
        useGoogle = false;
        saveCurrentAccessType();
        JalmeVioUserTokenManager.INSTANCE.setUser(user);
        return LoginResult.ResultSuccess;
    }


    private void loadCurrentAccessType() {
        SharedPreferences preferences = mContext.getSharedPreferences("pairdPrefs", 0);
        useGoogle = preferences.getBoolean("accountTypeGoogle",true);

    }

    private void saveCurrentAccessType() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("pairdPrefs", 0).edit();

        editor.putBoolean("accountTypeGoogle", useGoogle);

        // commit writes synchronously, so the flag is stored before the caller continues.
        editor.commit();
    }
}
