/*
 * Signs the user in with a device Google account. It keeps the chosen account name in shared
 * preferences, fetches a profile-scope token to read the user's name and picture from the userinfo
 * endpoint, then fetches an audience-scoped token that is handed out as the access token. init
 * must be called first, since it sets the context and account manager and restores the saved
 * account. When no account is known, loginGoogle shows ChooseAccountFragment; the pick comes back
 * through onChooseAccount, or through the AccountManager callback for a new account, and both
 * re-enter login via JalmeVioCore.logIn.
 */
package co.jalmevio.auth.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.auth.TokenManager;
import co.jalmevio.core.JalmeVioCore;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.gdata.util.common.base.StringUtil;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selected device account and two tokens. mGoogleToken carries the profile scope, and
 * mJalmevioToken is the audience token returned as the access token.
 */
public enum GoogleTokenManager {

    INSTANCE;

    private Context mContext;
    private String mGoogleToken;
    private String mJalmevioToken;
    /**
     * isLoggedIn reads only this field, so a user counts as logged in as soon as an account is
     * selected, before any token is fetched.
     */
    private static Account mAccount;
    private static GoogleAccountManager mGoogleAccountManager;

    private final static String GOOGLE_OAUTH2_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
    /**
     * The oauth2: prefix makes GoogleAuthUtil return an OAuth2 access token for these scopes;
     * createAccount also passes this string as the token type.
     */
    private static final String GOOGLE_TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.google.com/m8/feeds/ ";
    /**
     * An audience:server:client_id: scope makes GoogleAuthUtil return an ID token issued for that
     * web client instead of an access token.
     */
    private static final String JALMEVIO_TOKEN_SCOPE = "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String TAG = GoogleTokenManager.class.getSimpleName();

    public void init(Context context) {
        Log.d(TAG, "inititalizing Token Manager");
        // The context is captured once, as the application context, so passing an activity does
        // not keep that activity alive; the account manager is rebuilt on every call.
        if(mContext == null) {
            mContext = context.getApplicationContext();
        }
        mGoogleAccountManager = new GoogleAccountManager(mContext);
        loadStoredAccount();
    }

    /**
     * Matches the saved name against the device accounts; if none matches, mAccount keeps whatever
     * value it already had.
     */
    private void loadStoredAccount(){
        if (mGoogleAccountManager == null) {
            Log.e(TAG, "initAccount, Google Account Manager is Null... init missed?");
        } else {
            // Get all accounts defined on device
            Account[] accounts = mGoogleAccountManager.getAccounts();

            // Determine stored account name
            String name = getPersistedAccountName();

            // Search accounts for stored account name
            for (Account account : accounts) {
                if (name.equals(account.name)) {
                    mAccount = account;
                    // Also aims push notifications at this account by setting the push alias to
                    // its lowercased name.
                    PushManager.shared().setAlias(TextUtils.isEmpty(mAccount.name) ? mAccount.name : mAccount.name.toLowerCase());
                }
            }
        }
    }

    /**
     * Tries the persisted account first. If none matches, the chooser is shown and
     * ResultSelectAccount returned, and the chosen account re-enters login through
     * JalmeVioCore.logIn.
     */
    public TokenManager.LoginResult loginGoogle(Activity act, int requestId) {
    	// Tries the saved account once more before falling back to the chooser.
    	if(mAccount == null) {
    		loadStoredAccount();
    	}
    	if(mAccount == null) {
    		showAccountChooserDialog(act, requestId);
    		return TokenManager.LoginResult.ResultSelectAccount;
    	} else {
    		return refreshToken(act, requestId);
    	}
    }

    public void logoutGoogle(){
    	logout();
    }

    /**
     * Performs the whole sign-in: profile info first, then the audience token. It returns
     * ResultSuccess once the profile refresh succeeded and the audience-token call returned
     * without throwing.
     */
    private TokenManager.LoginResult refreshToken(Activity recoveryActivity, int requestId) {
        Log.d(TAG, "Login");
        if (mAccount != null) {
            try {
                Log.d("KW", "tokenManager.login");
                if(!refreshGoogleInfo()) {
                    Log.d("KW", "tokenManager.refreshGoogleInfo Failed");
                    return TokenManager.LoginResult.ResultFailed;
                }

                if (mAccount != null) {
                    Log.d("KW", "tokenManager.retrieving token");
                    mJalmevioToken = GoogleAuthUtil.getToken(mContext, mAccount.name, JALMEVIO_TOKEN_SCOPE);
                    Log.d("KW", "tokenManager.retriecing token failed");
                } else {
                    return TokenManager.LoginResult.ResultFailed;
                }
                return TokenManager.LoginResult.ResultSuccess;
            } catch (UserRecoverableAuthException ura) {
                // Recover
                if (recoveryActivity != null) {
                    // The permission screen is started with request code 111, not requestId, so
                    // the caller's onActivityResult has to expect that code.
                    recoveryActivity.startActivityForResult(ura.getIntent(), 111);
                    return TokenManager.LoginResult.ResultRequestPermission;
                }
                return TokenManager.LoginResult.ResultFailed;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return TokenManager.LoginResult.ResultFailed;
    }

    /**
     * AccountManager callback after createAccount: finds the new account by the returned name,
     * selects and saves it, and restarts login. If the name is not found, or the flow fails or is
     * cancelled, it logs out.
     */
    private void accountCreated(AccountManagerFuture<Bundle> future, Activity recoveryActivity, int requestId) {
        try {
            String accountName =  future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
            for(Account account: mGoogleAccountManager.getAccounts()){
                if(account.name.equals(accountName)) {
                    mAccount = account;
                    persistAccountName(account.name);
                    JalmeVioCore.getInstance().logIn(recoveryActivity, requestId);
                    return;
                }
            }
            Log.e(TAG, "No account created");
        } catch (OperationCanceledException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (AuthenticatorException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        logout();
    }

    private void showAccountChooserDialog(Activity act, int requestId){
        if(act != null) {
            if (mGoogleAccountManager == null) {
                Log.e(TAG, "showAccountChooserDialog, Google Account Manager is Null... init missed?");
            } else {
                DialogFragment chooseAccountDialog = ChooseAccountFragment.createChoseAccountFragment(requestId);
                chooseAccountDialog.show(act.getFragmentManager(), "chooseAccountDialog");
            }
        }
    }

    /**
     * Clears the saved name first, which also removes the push alias, then the account, then
     * invalidates both tokens in the caches.
     */
    private synchronized void logout() {
        persistAccountName("");
        mAccount = null;
        invalidateToken();
    }


    /**
     * A null name is stored as empty. The push alias is always cleared first and set again only
     * for a non-empty name, so saving an empty name leaves no alias.
     */
    private boolean persistAccountName(String name){

        if (name == null)
            name = "";

        PushManager.shared().setAlias(null);
        if(!TextUtils.isEmpty(name))
            PushManager.shared().setAlias(name.toLowerCase());

        SharedPreferences.Editor editor = mContext.getSharedPreferences("pairdPrefs", 0).edit();

        editor.putString("accountEmail", name);

        return editor.commit();
    }
    private String getPersistedAccountName(){
        SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", 0);
        String name = prefs.getString("accountEmail", "");
        return name;
    }

    private void invalidateToken() {
        invalidateGoogleToken();
        invalidateJalmeVioToken();
    }

    /**
     * Invalidates the profile token in both the platform AccountManager cache and the Play
     * services cache, so the next getToken fetches a new token instead of returning the cached
     * one.
     */
    private void invalidateGoogleToken() {
        AccountManager accountManager = AccountManager.get(mContext);
        accountManager.invalidateAuthToken("com.google", mGoogleToken);
        GoogleAuthUtil.invalidateToken(mContext, mGoogleToken);
        mGoogleToken = null;
    }

    private void invalidateJalmeVioToken() {
        GoogleAuthUtil.invalidateToken(mContext, mJalmevioToken);
        mJalmevioToken = null;
    }

    /**
     * The current server token is dropped first. If there is no account, the name is empty or the
     * fetch throws, getJalmeVioAccessToken then returns null. Exceptions are only logged.
     */
    public void refreshJalmeVioToken() {
        Log.d(TAG,"refreshing JalmeVio Token....:" + ((mAccount==null)?"Account is Null":mAccount.name));
        invalidateJalmeVioToken();
        if(mAccount!=null) {
            try {
                if(!StringUtil.isEmpty(mAccount.name)) {
                    mJalmevioToken = GoogleAuthUtil.getToken(mContext, mAccount.name, JALMEVIO_TOKEN_SCOPE);
                } else Log.e(TAG,"Account name is empty....");
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches the profile token and reads userinfo. If the first request returns nothing, the
     * token is treated as stale: it is invalidated, fetched again, and the request is retried
     * once. When offline no request is made and the result is false. On success, name and picture
     * go to JalmeVioCore.updateUserData, with the account name used as the email.
     */
    private synchronized boolean refreshGoogleInfo() throws UserRecoverableAuthException, IOException, GoogleAuthException {
        boolean success = false;
        Log.d("KW", "tokenManager.refreshGoogleInfo");
        if(mAccount != null && !TextUtils.isEmpty(mAccount.name)) {
            String result = null;

            // will set mGoogleToken if google token is valid.
            mGoogleToken = null;
            // A UserRecoverableAuthException thrown here propagates to refreshToken, which starts
            // the permission screen.
            mGoogleToken = GoogleAuthUtil.getToken(mContext, mAccount.name, GOOGLE_TOKEN_SCOPE);
            if(mGoogleToken != null && JalmeVioCore.getInstance().isConnectedToInternet()) {
                result = requestGoogleAccountDetails();
                if(TextUtils.isEmpty(result)) {
                    invalidateGoogleToken();
                    mGoogleToken = GoogleAuthUtil.getToken(mContext, mAccount.name, GOOGLE_TOKEN_SCOPE);
                    if(!TextUtils.isEmpty(mGoogleToken)) {
                        result = requestGoogleAccountDetails();
                    }
                }
            }
            if(TextUtils.isEmpty(result)) {
                Log.e(TAG,"refreshGoogleInfo Could not get Google Token and User info....");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String picPath = jsonObject.getString("picture");
                    String name = jsonObject.getString("name");
                    String email = mAccount.name;
                    // Asks for a larger picture: a URL ending in ?sz=50 becomes ?sz=128, and URLs
                    // without sz=50 pass through unchanged.
                    String avatar = picPath.replace("sz=50", "sz=128");

                    JalmeVioCore.getInstance().updateUserData(name, avatar, email);
                    success = true;
                } catch (JSONException e) {
                    Log.e(TAG,"refreshGoogleInfo Could not get Google Token and User info, JsonException....");
                    e.printStackTrace();
                }
            }
        } else{
            Log.e(TAG,"refreshGoogleInfo Account not defined....");
        }
        return success;
    }

    /**
     * Sends a GET to the userinfo endpoint with the profile token as a query parameter. It returns
     * the body joined line by line without newlines, or null on any non-200 status or exception.
     * The HTTP client is shut down in every case.
     */
    private String requestGoogleAccountDetails() {
        String details = null;
        Log.d("KW", "tokenManager.requestGoogleAccountDetails");
        StringBuilder stringBuilder = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(GOOGLE_OAUTH2_URL + mGoogleToken);
        InputStream inputStream = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                details = stringBuilder.toString();
            } else {
                Log.e(TAG, "Failed to Get Google User Details");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed requestGoogleAccountDetails", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed closing response stream", e);
                }
            }
            httpClient.getConnectionManager().shutdown();
        }
        return details;
    }

    /**
     * which is a row index from ChooseAccountFragment. A value of -1 logs out, an index below the
     * account count selects that account, and anything else, the trailing create row, starts
     * account creation.
     */
    public void onChooseAccount(int which, int requestId, Activity recoveryActivity) {
        Account[] accounts = mGoogleAccountManager.getAccounts();
        if (which == -1)             {
            logout();
        } else if (which < accounts.length) {
            Log.d(TAG, "Selecting existing account");
            // The choice is an existing account; select that account.
            mAccount = accounts[which];
            persistAccountName(mAccount.name);
            JalmeVioCore.getInstance().logIn(recoveryActivity, requestId);
        } else {
            createAccount(recoveryActivity, requestId);
        }
    }

    private void createAccount(final Activity recoveryActivity, final int requestId){
        Log.d(TAG, "Creating a new account");
        // The tokenType is the scope used for the Google Account's getAuthToken()
        // method.
        AccountManager acctMgr = AccountManager.get(mContext);
        // Launches the system add-account flow from the activity; the result arrives later in the
        // callback, not in this method.
        acctMgr.addAccount("com.google", GOOGLE_TOKEN_SCOPE, null, new Bundle(), recoveryActivity,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        accountCreated(future, recoveryActivity, requestId);
                    }}, null);

    }

    public Account[] getAccounts() {
        return mGoogleAccountManager.getAccounts();
    }

    public boolean isLoggedIn() { return mAccount != null && !TextUtils.isEmpty(mAccount.name); }

    /**
     * Null before the first successful token fetch, after logout, and after a refresh that could
     * not get a new token.
     */
    public String getJalmeVioAccessToken() {
        return mJalmevioToken;
    }
}
