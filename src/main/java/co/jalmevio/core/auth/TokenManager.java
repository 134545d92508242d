/*
 * Routes login, logout, token refresh, login checks and token lookup to either the Google token
 * manager or the JalmeVio user token manager, according to curAccessType. Each login call sets
 * that type and writes it to shared preferences before delegating. On startup, init restores the
 * saved type, so later calls keep going to the manager that handled the last login. LoginResult
 * carries a result type and a failure reason back to callers.
 */
package co.jalmevio.core.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.jalmevio.core.auth.google.GoogleTokenManager;
import co.jalmevio.core.auth.jalmevio.JalmeVioUserTokenManager;
import co.jalmevio.core.models.User;

/**
 * Enum singleton that picks the Google or JalmeVio token manager by the persisted access type. init
 * must run before any other call, because saving the type uses the stored context.
 */
public enum TokenManager
{
    INSTANCE;
    /**
     * The reason stays Unknown unless the result is built with a Reason, as createFailure does, so
     * only a Failed result carries a meaningful reason.
     */
    public static class LoginResult
    {
        public static enum Type
        {
            Success, Failed, RequestPermission, SelectAccount
        }
        public static enum Reason
        {
            LoginInvalid, Unknown
        }
        public static LoginResult createSuccess()
        {
            return new LoginResult(Type.Success);
        }

        public static LoginResult createFailure(Reason r)
        {
            return new LoginResult(Type.Failed, r);
        }

        public static LoginResult createRequestPermission()
        {
            return new LoginResult(Type.RequestPermission);
        }
        public static LoginResult createSelectAccount()
        {
            return new LoginResult(Type.SelectAccount);
        }

        private Type type;
        private Reason reason = Reason.Unknown;

        public LoginResult(Type type)
        {
            this.type = type;
            this.reason = Reason.Unknown;
        }

        public LoginResult(Type type, Reason r)
        {
            this.type = type;
            this.reason = r;
        }

        public Type getType()
        {
            return type;
        }

        public Reason getReason()
        {
            return reason;
        }

        public boolean isSuccess()
        {
            return type == Type.Success;
        }

        public boolean isFailure()
        {
            return type == Type.Failed;
        }

        public boolean isRequestPermission()
        {
            return type == Type.RequestPermission;
        }

        public boolean isSelectAccount()
        {
            // type.SelectAccount names the static enum constant through the field, so this is the
            // same comparison as Type.SelectAccount.
            return type == type.SelectAccount;
        }
    }
    /**
     * Stays None until init loads the saved value. While it is None, isLoggedIn returns false and
     * getAccessToken returns null.
     */
    private AccessType curAccessType = AccessType.None;

    public static final String accessTypeGoogle = "Google";
    public static final String accessTypeJalmeVio = "JalmeVioUser";


    public static enum AccessType
    {
        /**
         * Not set, no value saved
         */
        None(0, null),
        /**
         * Google account
         */
        Google(1001, accessTypeGoogle),
        /**
         * Normal JalmeVio user credentials
         */
        JalmeVio(1002, accessTypeJalmeVio);


        /**
         * permanentId is the number written to preferences and is kept apart from the ordinal, so
         * reordering the constants does not change what saved values mean. None has a null name.
         */
        final public int permanentId;
        final public String accessTypeName;

        AccessType(int permId, String name)
        {
            permanentId = permId;
            accessTypeName = name;
        }

        /**
         * Scans the constants in order and falls back to None for an unknown id. For example, 1002
         * gives JalmeVio and 7 gives None.
         */
        public static AccessType getAccessType(int id)
        {
            AccessType at = AccessType.None;
            for (int i = 0; i < AccessType.values().length; ++i) {
                if (id == AccessType.values()[i].permanentId) {
                    at = AccessType.values()[i];
                    break;
                }
            }
            return at;
        }
    }

    private Context mContext;

    /**
     * mContext must be set before loadCurrentAccessType runs, because that method reads
     * preferences through it. Both sub-managers are initialised before the load, so whichever type
     * is loaded has a ready manager.
     */
    public void init(Context context)
    {
        mContext = context;

        GoogleTokenManager.INSTANCE.init(context);
        JalmeVioUserTokenManager.INSTANCE.init(context);

        loadCurrentAccessType();
    }

    /**
     * Switches to JalmeVio, persists the type, hands the user to the JalmeVio manager and reports
     * success without checking any credentials.
     */
    public LoginResult forceLoginTypeJalmeVioUser(User user)
    {
        curAccessType = AccessType.JalmeVio;
        saveCurrentAccessType();
        JalmeVioUserTokenManager.INSTANCE.setUser(user);
        return new LoginResult(LoginResult.Type.Success);
    }

    public void logout() {
        // Every type except Google, including None, logs out through the JalmeVio manager.
        if (curAccessType == AccessType.Google) {
            GoogleTokenManager.INSTANCE.logoutGoogle();
        }
        else {
            JalmeVioUserTokenManager.INSTANCE.logout();
        }
    }



    public LoginResult login(Activity act, int loginForDashboardRequest)
    {
        // The type is saved before delegating, so it stays Google even when the returned result is
        // a failure or a permission request.
        curAccessType = AccessType.Google;
        saveCurrentAccessType();
        return GoogleTokenManager.INSTANCE.loginGoogle(act, loginForDashboardRequest);
    }


    public LoginResult login(Account account, Activity act, int loginForDashboardRequest)
    {
        curAccessType = AccessType.Google;
        saveCurrentAccessType();
        return GoogleTokenManager.INSTANCE.loginGoogle(account, act, loginForDashboardRequest);
    }

    public LoginResult login(String usernameOrEmail, String password) {
        curAccessType = AccessType.JalmeVio;
        saveCurrentAccessType();
        return JalmeVioUserTokenManager.INSTANCE.login(usernameOrEmail, password);
    }

    // Refreshes the token through the Google manager for Google logins,
    // otherwise through the JalmeVio user manager.
    public void refreshAccessToken() {
        if (curAccessType == AccessType.Google)
        {
            GoogleTokenManager.INSTANCE.refreshJalmeVioToken();
        }
        else
        {
            JalmeVioUserTokenManager.INSTANCE.refreshJalmeVioToken();
        }
    }

    /**
     * Unlike logout and refreshAccessToken, this method does not send None to the JalmeVio
     * manager; None simply yields false.
     */
    public boolean isLoggedIn()
    {
        if (curAccessType == AccessType.Google)
        {
            return GoogleTokenManager.INSTANCE.isLoggedIn();
        }
        else if (curAccessType == AccessType.JalmeVio)
        {
            return JalmeVioUserTokenManager.INSTANCE.isLoggedIn();
        }

        return false;
    }

    public String getAccessToken() {

        String ret = null;

        if (curAccessType == AccessType.Google)
        {
            ret = GoogleTokenManager.INSTANCE.getJalmeVioAccessToken();
        }
        else if (curAccessType == AccessType.JalmeVio)
        {
            ret = JalmeVioUserTokenManager.INSTANCE.getJalmeVioAccessToken();
        }

        return ret;
    }

    public AccessType getAccessType() {
        return curAccessType;
    }


    private void loadCurrentAccessType()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", 0);
        // With nothing saved, the default id is Google's, so a fresh install reads as Google
        // rather than None. None comes back only for an unrecognised stored id.
        int savedId = prefs.getInt("accountType", AccessType.Google.permanentId);
        curAccessType = AccessType.getAccessType(savedId);
    }

    private void saveCurrentAccessType() {
        SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("accountType", curAccessType.permanentId);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later load in the same process sees the new type.
        editor.apply();
    }
}
