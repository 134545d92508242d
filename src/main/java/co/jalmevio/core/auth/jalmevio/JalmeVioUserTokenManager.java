/*
 * Keeps the signed-in user's auth token, revalidation token and email in one shared instance and
 * mirrors them into the private "pairdPrefs" preferences. init must run first, because it stores
 * the Context that loading, saving and building login data all need. login and
 * refreshJalmeVioToken run their API calls through JalmeVioCore.executeApiCall and get results
 * back through one-element arrays. On success they store and save the new tokens; on failure they
 * call JalmeVioCore's logOut. Each save also passes the email to
 * UrbanAirshipIntentReceiver.setAlias.
 */
package co.jalmevio.core.auth.jalmevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.gcm.UrbanAirshipIntentReceiver;
import co.jalmevio.core.models.JalmeVioTokenResponse;
import co.jalmevio.core.models.JalmeVioUserAuthWithLocale;
import co.jalmevio.core.models.User;
import co.jalmevio.core.network.api.JalmeVioApiHelper;

import retrofit.RetrofitError;

public enum JalmeVioUserTokenManager {

	INSTANCE;

	private String authToken         = null;
	private String revalidationToken = null;
	private String email             = null;

	private Context mContext;

	public String getJalmeVioAccessToken() {
		return authToken;
	}

    public boolean isLoggedIn() {
        // True when either token is non-empty, so holding only a revalidation token still counts
        // as logged in.
        return !(TextUtils.isEmpty(authToken) && TextUtils.isEmpty(revalidationToken));
    }

	public void logout() {

		authToken            = null;
		revalidationToken    = null;
		email                = null;

		saveAccessTokens();
	}

	public void refreshJalmeVioToken() {

		// A one-element array lets the anonymous Runnable hand its result back, since captured
		// locals must be final.
		final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];

		// With no revalidation token no call is made and success is false, so the else branch logs
		// out.
		final boolean success = (TextUtils.isEmpty(revalidationToken) == false) ? JalmeVioCore.getInstance().executeApiCall(new Runnable() {
			@Override
			public void run() {
				response[0] = JalmeVioApiHelper.INSTANCE.getService().revalidateJalmeVioToken(revalidationToken);
			}
		}) : false;

		if (success) {
			updateAuthTokens(response[0]);
			saveAccessTokens();
		} else {
			JalmeVioCore.getInstance().logOut();
		}
	}

	public void updateAuthTokens(JalmeVioTokenResponse loginResponse) {
		// loginResponse and its user must be non-null; all three fields are overwritten before
		// saving.
		authToken         = loginResponse.authToken;
		revalidationToken = loginResponse.revalidationToken;
		email             = loginResponse.user.getEmail();

		saveAccessTokens();
	}

	public TokenManager.LoginResult login(final String email, final String password) {

		final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];
		final RetrofitError[]       error    = new RetrofitError[1];

		boolean success = JalmeVioCore.getInstance().executeApiCall(new Runnable() {
			@Override
			public void run() {
				try {
					JalmeVioUserAuthWithLocale loginData = new JalmeVioUserAuthWithLocale(email, password, mContext);
					response[0] = JalmeVioApiHelper.INSTANCE.getService().loginJalmeVioUser(loginData);

				} catch (RetrofitError e) {
					// The error is kept before rethrowing so that the failure branch can read its
					// HTTP status after executeApiCall returns.
					error[0] = e;
					throw e;
				}
			}
		});

		if (success) {
			JalmeVioCore.getInstance().updateUserData(response[0].user.getName(), response[0].user.getAvatar(), response[0].user.getEmail());
			updateAuthTokens(response[0]);
			saveAccessTokens();

			return TokenManager.LoginResult.createSuccess();

		} else {
			JalmeVioCore.getInstance().logOut();

			// Only a RetrofitError that has a response with status 401 maps to LoginInvalid; an
			// error with no response, any other status, or no recorded error gives Unknown.
			return (error[0] != null) && (error[0].getResponse() != null) && (error[0].getResponse().getStatus() == 401) ? TokenManager.LoginResult.createFailure(TokenManager.LoginResult.Reason.LoginInvalid) : TokenManager.LoginResult.createFailure(TokenManager.LoginResult.Reason.Unknown);
		}
	}

	// Helpers

	public void init(Context context) {
		mContext = context;

		loadAccessTokens();
	}

	// Persistence

	private void loadAccessTokens() {
		SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);

		// Missing keys load as empty strings, not null, and TextUtils.isEmpty treats the two alike
		// elsewhere.
		authToken         = prefs.getString("authToken",         "");
		revalidationToken = prefs.getString("revalidateToken",   "");
		email             = prefs.getString("accountEmail",      "");

		UrbanAirshipIntentReceiver.setAlias(email);
	}

	private void saveAccessTokens() {

		// An empty or null email clears the alias; otherwise the alias is the lowercased email.
		if (TextUtils.isEmpty(email)){
			UrbanAirshipIntentReceiver.setAlias(null);
		} else{
			UrbanAirshipIntentReceiver.setAlias(email.toLowerCase());
		}

		SharedPreferences.Editor editor = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).edit();

		// Empty tokens remove their keys instead of storing empty strings, so a later load reads
		// them back as "".
		if (TextUtils.isEmpty(authToken)) {
			editor.remove("authToken");
		} else {
			editor.putString("authToken", authToken);
		}

		if (TextUtils.isEmpty(revalidationToken)) {
			editor.remove("revalidateToken");
		} else {
			editor.putString("revalidateToken", revalidationToken);
		}

		editor.putString("accountEmail", email);
		// apply writes in the background; the in-memory fields are already current, so reads do
		// not wait on it.
		editor.apply();
	}

    public void setUser(User user) {
        JalmeVioCore.getInstance().updateUserData(user.getName(), user.getAvatar(), user.getEmail());
    }
}
