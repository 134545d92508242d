/*
 * Keeps the one signed-in Google account and two tokens for the app: a profile-scope token and a
 * server-audience token. init must run first to set the context and the Google account manager.
 * loginGoogle restores the account whose name is saved in shared preferences, or shows
 * ChooseAccountFragment, whose choice returns through onChooseAccount. That call either sets the
 * account and calls JalmeVioCore.logIn, or starts AccountManager.addAccount, which ends in
 * accountCreated. refreshToken fetches the profile token, loads userinfo JSON, hands name and
 * picture to JalmeVioCore and then fetches the audience token. logout clears the saved name, the
 * account and both tokens.
 */
package co.jalmevio.core.auth.google;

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

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.TokenManager.LoginResult;
import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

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

public enum GoogleTokenManager {
	INSTANCE;

	public static final String SENDER_ID = "YOUR_SENDER_ID";	

	private static final String TAG = GoogleTokenManager.class.getSimpleName();

	private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * The audience scope makes GoogleAuthUtil.getToken return an ID token for the given web client
	 * id rather than an OAuth access token.
	 */
	private static final String JALMEVIO_TOKEN_SCOPE = "audience:server:client_id:" + WEB_CLIENT_ID;
    /**
     * Two space-separated OAuth scopes; the same string is also passed as the authTokenType when
     * adding a new account.
     */
    private static final String GOOGLE_TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.google.com/m8/feeds/ ";
	private static final String GOOGLE_OAUTH2_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";    
	

	/**
	 * Holds the application context, not the caller's activity, so the enum singleton does not
	 * keep an activity alive.
	 */
	private Context mContext;
	private static GoogleAccountManager mGoogleAccountManager;
	/**
	 * Static and shared by every path; null means no account is selected, and isLoggedIn and both
	 * loginGoogle overloads branch on it.
	 */
	private static Account mAccount;


	private String mGoogleToken;
	private String mJalmevioToken;

	public void init(Context context) {
		Log.d(TAG, "inititalizing Token Manager");

		// Only the first context is kept; later init calls reuse it but still rebuild the account
		// manager and reload the stored account.
		if(mContext == null)
		{
			mContext = context.getApplicationContext();
		}

		mGoogleAccountManager = new GoogleAccountManager(mContext);
		loadStoredAccount();
	}
	
	private void loadStoredAccount() {
		if (mGoogleAccountManager == null) {
			Log.e(TAG, "initAccount, Google Account Manager is Null... init missed?");    		
		} else {
			Account[] accounts = mGoogleAccountManager.getAccounts();
    		String storedAccountName = getPersistedAccountName();
            // Matches on exact account name; an empty stored name (after logout) matches no named
            // account, so mAccount keeps whatever value it had.
            for(Account ac: accounts) {
	    		if (storedAccountName.equals(ac.name)) {
	    			mAccount = ac;
	    			UrbanAirshipIntentReceiver.setAlias(TextUtils.isEmpty(mAccount.name)? mAccount.name : mAccount.name.toLowerCase());
	    		}    			
    		}    		
		}
	}	
	
	/**
	 * When no account is found, the dialog is shown and SelectAccount is returned at once; the
	 * login then continues later via onChooseAccount and JalmeVioCore.logIn.
	 */
	public LoginResult loginGoogle(Activity act, int requestId) {		
		if(mAccount == null) {
			loadStoredAccount();
		}
		
		LoginResult ret = null;
		if (mAccount == null) {
			showAccountChooserDialog(act, requestId);
			ret = LoginResult.createSelectAccount();
		} else {
			ret = refreshToken(act, requestId);
		}
		
		return ret;
	}
		
	/**
	 * Takes effect only when no account is set yet; an already selected account is not replaced,
	 * and both that case and a null account return failure.
	 */
	public LoginResult loginGoogle(Account account, Activity act, int requestId) {		
		if (mAccount == null) {
			mAccount = account;
			if (mAccount != null) {
				persistAccountName(mAccount.name);
				return refreshToken(act, requestId);
			}
		}
		
		return LoginResult.createFailure(LoginResult.Reason.Unknown); 
	}

	public void logoutGoogle() {
		logout();
	}

    /**
     * Yields success, failure or request-permission; the calls to GoogleAuthUtil.getToken block on
     * the network.
     */
    private LoginResult refreshToken(Activity act, int requestId) {
    	Log.d(TAG,"Login");		

        if (mAccount != null) {
        	try {
        		Log.d("KW","tokenManager.login");
	            // Profile data must load before the JalmeVio token is requested. A false result
	            // means no token is fetched.
	            if(!refreshGoogleInfo()) { 
        			Log.d("KW","tokenManager.refreshGoogleInfo Failed");
	            	return LoginResult.createFailure(LoginResult.Reason.Unknown);
	            } 
	            if (mAccount != null) {
	        		Log.d("KW","tokenManager.retrieving token");
	            	mJalmevioToken = GoogleAuthUtil.getToken(mContext, mAccount.name, JALMEVIO_TOKEN_SCOPE);
	        		Log.d("KW","tokenManager.retriecing token failed");
	            	return LoginResult.createSuccess();
				} else {
					return LoginResult.createFailure(LoginResult.Reason.Unknown);					
				}	           
    		} catch (final UserRecoverableAuthException e){
	        	//Requested Permission
	        	if (act != null) {
	        		// The consent screen from the exception is launched so its result comes back
	        		// to act under request code 111.
	        		act.startActivityForResult(e.getIntent(), 111);    			
	        		return LoginResult.createRequestPermission();
	        	} else {
					return LoginResult.createFailure(LoginResult.Reason.Unknown);
	        	}
	        } catch (Exception ex) {
	            // Any other error, such as an I/O or auth failure, ends in the generic failure
	            // below.
	            ex.printStackTrace();
	        }
        } 
        return LoginResult.createFailure(LoginResult.Reason.Unknown);
    }  

	/**
	 * Runs in the AccountManager callback once the add-account flow ends; it looks the new account
	 * name up among current accounts, logs in on a match, and logs out on cancellation, error or
	 * no match.
	 */
	private void accountCreated(AccountManagerFuture< Bundle > future, Activity act, int requestId) {
		try {
			//Save the created user
			String newAccount = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);			
			
			Account[] accounts = mGoogleAccountManager.getAccounts();
			for (Account account: accounts){
				if (account.name.equals(newAccount)) {					
					mAccount = account;
					persistAccountName(mAccount.name);
					JalmeVioCore.getInstance().logIn(act, requestId);
					return;
				}
			}

			Log.e(TAG, "No account created");
		} catch (final OperationCanceledException | AuthenticatorException | IOException  e) {
			Log.e(TAG, e.getMessage(), e);
		}		
		
		logout();
	}

	private void showAccountChooserDialog(Activity act, final int requestId) {
		// Without a live activity the fragment cannot be shown, so the caller still gets
		// SelectAccount but no dialog appears.
		if (act == null || act.isFinishing()) {
			return;
		}
		
		if (mGoogleAccountManager == null) {
			Log.e(TAG, "showAccountChooserDialog, Google Account Manager is Null... init missed?");    		
		} else {
			try {
				DialogFragment dialog = ChooseAccountFragment.createChoseAccountFragment(requestId);
				
				dialog.show(act.getFragmentManager(), "chooseAccountDialog");
		   } catch (Exception ex) {
		            ex.printStackTrace();
			}
		}		
	}
	
	/**
	 * Synchronized on the enum instance, as is refreshGoogleInfo, so a logout cannot interleave
	 * with a profile refresh.
	 */
	private synchronized void logout() {
		persistAccountName("");
		mAccount = null;
		invalidateToken();
	}
	
	private boolean persistAccountName(String name) {
		if (name == null) {
			name = "";
		}    		
		
		// The push alias is cleared first and set again only for a non-empty name; saving ""
		// therefore both clears the alias and forgets the account.
		UrbanAirshipIntentReceiver.setAlias(null);
		if (!TextUtils.isEmpty(name)) {
			UrbanAirshipIntentReceiver.setAlias(name.toLowerCase());
		}

		// Same preferences file and key as getPersistedAccountName; commit() writes synchronously
		// and its boolean tells whether the write succeeded.
		SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("accountEmail", name);
		return editor.commit();
	}
		
	private String getPersistedAccountName() {
		
		SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);		
		// Defaults to "" so loadStoredAccount can call equals without a null check.
		String storedAccountName = prefs.getString("accountEmail", "");
		
		return storedAccountName;		
	}

	private void invalidateToken() {
		invalidateGoogleToken();
		invalidateJalmeVioToken();
	}

	private void invalidateGoogleToken() {
		// The token is dropped from both AccountManager's and GoogleAuthUtil's caches; only the
		// second call's errors are caught, and the field is nulled either way.
		AccountManager accountManager = AccountManager.get(mContext);    	
		accountManager.invalidateAuthToken("com.google", mGoogleToken);
		try {
			GoogleAuthUtil.invalidateToken(mContext, mGoogleToken);
		} catch (Exception e) {
			Log.e(TAG, "****** Exception invalidating Google TOKEN ", e);
		}
		
		mGoogleToken = null;		
	}

	private void invalidateJalmeVioToken() {
		try {
			GoogleAuthUtil.invalidateToken(mContext, mJalmevioToken);
		} catch (Exception e) {
			Log.e(TAG, "****** Exception invalidating TOKEN ", e);
		}
		
		mJalmevioToken = null;		
	}

	/**
	 * Public so callers can get a fresh server token without re-reading the profile; getToken
	 * blocks, so this must not run on the main thread.
	 */
	public void refreshJalmeVioToken() {
		Log.d(TAG,"refreshing JalmeVio Token....:" + ((mAccount == null)? "Account is Null" :mAccount.name));
		
		// The old token is dropped first. If fetching fails, mJalmevioToken stays null rather than
		// stale.
		invalidateJalmeVioToken();		
		if (mAccount != null) {
			try {	            
				if (!TextUtils.isEmpty(mAccount.name)) {
					mJalmevioToken = GoogleAuthUtil.getToken(mContext, mAccount.name, JALMEVIO_TOKEN_SCOPE);
				} else {
					Log.e(TAG, "Account name is empty....");
				}
			} catch (final GoogleAuthException e){
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e(TAG, "**** Error refreshing jalmevio token", ex);
			}			
		}
	}	

	/*
	 * Token refreshing methods
	 */
	private synchronized boolean refreshGoogleInfo() throws UserRecoverableAuthException, IOException, GoogleAuthException {
		Log.d("KW","tokenManager.refreshGoogleInfo");
	
		// True only when the userinfo JSON was fetched and parsed and the user data was pushed to
		// JalmeVioCore.
		boolean ret = false;
		if (mAccount != null && !TextUtils.isEmpty(mAccount.name)) {
			String accountDetails = null;
    		mGoogleToken = null;
    		mGoogleToken = GoogleAuthUtil.getToken(mContext, mAccount.name, GOOGLE_TOKEN_SCOPE);
    		// Offline, the endpoint is not called, accountDetails stays null and the method
    		// returns false.
    		if (mGoogleToken != null && JalmeVioCore.getInstance().isConnectedToInternet()) {
    			accountDetails = requestGoogleAccountDetails();
    			// An empty reply is taken as a stale cached token: it is invalidated, a new one
    			// fetched and the request retried once.
    			if (TextUtils.isEmpty(accountDetails)) {
    				// refresh the google token
    				invalidateGoogleToken();
    				mGoogleToken = GoogleAuthUtil.getToken(mContext, mAccount.name, GOOGLE_TOKEN_SCOPE);           
		            if (!TextUtils.isEmpty(mGoogleToken)) {
		            	accountDetails = requestGoogleAccountDetails();
		            }
    			}    			
    		}
    		
    		if (TextUtils.isEmpty(accountDetails)) {
    			Log.e(TAG,"refreshGoogleInfo Could not get Google Token and User info....");    			
    		} else {
    			try {
    				JSONObject jsonObject = new JSONObject(accountDetails);
					// getString throws JSONException if "picture" or "name" is absent, which
					// leaves ret false.
					String userImage = jsonObject.getString("picture");
					String userName = jsonObject.getString("name");
					String userEmail = mAccount.name;
					// Rewrites the size parameter, so a URL ending "?sz=50" becomes "?sz=128"; a
					// URL without it is unchanged.
					userImage = userImage.replace("sz=50", "sz=128");                
					JalmeVioCore.getInstance().updateUserData(userName, userImage, userEmail);
                    ret = true;
				} catch (JSONException e) {
					Log.e(TAG,"refreshGoogleInfo Could not get Google Token and User info, JsonException....");
					e.printStackTrace();
				}    			
    		}
                    			    		
		} else {
			Log.e(TAG,"refreshGoogleInfo Account not defined....");			
		}
		
		return ret;
	}

	/**
	 * Returns the response body, or null on a non-200 status or any exception; the connection
	 * manager is shut down in every case.
	 */
	private String requestGoogleAccountDetails() {
		String retVal = null;
		Log.d("KW","tokenManager.requestGoogleAccountDetails");
		StringBuilder strBuilder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		// The host is a setting (jalmevio.google.endpoint, e.g. the replacement server), Google's by default.
		HttpGet httpGet = new HttpGet(GOOGLE_OAUTH2_URL.replace("https://www.googleapis.com/", System.getProperty("jalmevio.google.endpoint", "https://www.googleapis.com/")) + mGoogleToken);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine strips line breaks, so the body is joined into one line, which
				// JSONObject still parses.
				while ((line = reader.readLine()) != null) {
					strBuilder.append(line);
				}
				content.close();
			} else {
				Log.e(TAG,"Failed to Get Google User Details");
				return retVal;
			}
		} catch (Exception e) {
			Log.e(TAG,"Failed requestGoogleAccountDetails", e);
			return retVal;
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		retVal = strBuilder.toString();
		
		return retVal;
	}

	/**
	 * With two accounts, which 0 or 1 selects that account, 2 (the create row) starts account
	 * creation, and -1 logs out.
	 */
	public void onChooseAccount(int which, final int requestId, final Activity act) {
	
		Account items[] = mGoogleAccountManager.getAccounts();
		if (which == -1) {
			logout();
		} else if (which < items.length) {
			Log.d(TAG,"Selecting existing account");
			mAccount = items[which];
			persistAccountName(mAccount.name);
			JalmeVioCore.getInstance().logIn(act, requestId);
		} else {
			createAccount(act, requestId);
		}		
	}
	
	private void createAccount(final Activity act, final int requestId) {
		Log.d(TAG,"Creating a new account");
		
		// create a new account
		AccountManager accountMgr = AccountManager.get(mContext);
		
		// The activity lets AccountManager launch its add-account screen; a null handler means the
		// callback runs on the main thread.
		accountMgr.addAccount("com.google", GOOGLE_TOKEN_SCOPE, null, new Bundle(), act, new AccountManagerCallback<Bundle>() {
			
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				accountCreated(future, act, requestId);
			}
		}, null);
	}

	public Account[] getAccounts() {
		return mGoogleAccountManager.getAccounts();		
	}

	/**
	 * Only the account is checked; a null JalmeVio token can still count as logged in.
	 */
	public boolean isLoggedIn()
	{
		return mAccount!=null && !TextUtils.isEmpty(mAccount.name);
	}

	/**
	 * Null before any login, after logout, or after a failed refresh.
	 */
	public String getJalmeVioAccessToken() {
		return mJalmevioToken;
	} 
	

}
