/*
 * Holds the signed-in user's auth token, revalidation token and email in one process-wide enum
 * singleton, mirrors them into private shared preferences and keeps the push alias in step with
 * the email. init must run first, because it stores the Context that loading and saving need and
 * then loads the saved values. login and refreshJalmeVioToken run their network call through
 * JalmeVioCore.executeApiCall, which reports success as a boolean, and then pass the response
 * through updateAuthTokens. A failed or skipped call makes JalmeVioCore log out. logout clears all
 * three fields and persists that empty state.
 */
package co.jalmevio.auth.jalmevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.jalmevio.auth.TokenManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.models.JalmeVioTokenResponse;
import co.jalmevio.models.JalmeVioUserAuthWithLocale;
import co.jalmevio.models.User;
import co.jalmevio.network.api.JalmeVioApiHelper;

import com.urbanairship.push.PushManager;

public enum JalmeVioUserTokenManager {
	INSTANCE;
	
	private String authToken = null;
	private String revalidationToken = null;
	
	private String email = null;
	
	public String getJalmeVioAccessToken(){
		return authToken;
	}
	
	/**
	 * The user counts as signed in when either token is non-empty, so a cleared auth token with a
	 * saved revalidation token still passes.
	 */
	public boolean isLoggedIn(){
		return !TextUtils.isEmpty(authToken) || !TextUtils.isEmpty(revalidationToken);
	}
	
	private Context mContext;
	
	public void logout(){
		authToken = null;
		revalidationToken = null;
		email = null;
		saveAccessTokens();
	}
	
	public void refreshJalmeVioToken(){
		// A one-element array lets the anonymous Runnable hand its result back, since captured
		// locals must be final; it is read only when success is true.
		final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];
		boolean success = false;
		// With no revalidation token the call is skipped, success stays false and the else branch
		// logs out.
		if(!TextUtils.isEmpty(revalidationToken)){
			success = JalmeVioCore.getInstance().executeApiCall(new Runnable() {
				
				@Override
				public void run() {
					response[0] = 
							JalmeVioApiHelper.INSTANCE
							.getService()
							.revalidateJalmeVioToken(revalidationToken);
					
				}
			});	
		}
		
		if(success){
			updateAuthTokens(response[0]);
			saveAccessTokens();
		}
		else{
			JalmeVioCore.getInstance().logOut();
		}
		
		
	}

	/**
	 * response.user must be non-null, since the email is taken from it.
	 */
	public void updateAuthTokens(JalmeVioTokenResponse response){
		authToken = response.authToken;
		revalidationToken = response.revalidationToken;
		email = response.user.getEmail();
		saveAccessTokens();
	}
	
	public TokenManager.LoginResult login(final String email, final String password){
		final JalmeVioTokenResponse[] response = new JalmeVioTokenResponse[1];
		boolean success = JalmeVioCore.getInstance().executeApiCall(new Runnable() {
			
			@Override
			public void run() {
				JalmeVioUserAuthWithLocale auth = 
						new JalmeVioUserAuthWithLocale(email, password, mContext);
				response[0] = 
						JalmeVioApiHelper.INSTANCE.getService().loginJalmeVioUser(auth);
				
			}
		});	
		
		TokenManager.LoginResult result;
		if(success){
			// Pushes the returned profile into JalmeVioCore before the tokens are stored.
			JalmeVioCore.getInstance().updateUserData(response[0].user.getName(), response[0].user.getAvatar(), response[0].user.getEmail());
			updateAuthTokens(response[0]);
			saveAccessTokens();
			result = TokenManager.LoginResult.ResultSuccess;
		}
		else{
			JalmeVioCore.getInstance().logOut();
			result = TokenManager.LoginResult.ResultFailed;
		}
		return result;
	}
	public void init(Context context){
		mContext = context;
		loadAccessTokens();
	}
	
	private void loadAccessTokens(){
		SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		// Missing keys load as empty strings rather than null; TextUtils.isEmpty treats both the
		// same in isLoggedIn and saveAccessTokens.
		authToken = prefs.getString("authToken", "");
		revalidationToken = prefs.getString("revalidateToken", "");
		email = prefs.getString("accountEmail", "");
		PushManager.shared().setAlias(email);
	}
	
	private void saveAccessTokens(){
		// Update user email in Urban Airship push notifications system.
		if (TextUtils.isEmpty(email)) {
			PushManager.shared().setAlias(null);
		} else {
			PushManager.shared().setAlias(email.toLowerCase());
		}
		
		SharedPreferences prefs = mContext.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		
		// Empty tokens are removed rather than written, so a later load returns empty strings for
		// them.
		if(TextUtils.isEmpty(authToken)){
			editor.remove("authToken");
		}
		else{
			editor.putString("authToken", authToken);
		}
		
		if(TextUtils.isEmpty(revalidationToken)){
			editor.remove("revalidateToken");
		}
		else{
			editor.putString("revalidateToken", revalidationToken);
		}
		
		editor.putString("accountEmail", email);
		
		// commit writes synchronously and blocks the caller until the preferences are stored.
		editor.commit();
	}
	
	/**
	 * Only forwards the profile to JalmeVioCore; tokens and the stored email are left unchanged.
	 */
	public void setUser(User user){
		JalmeVioCore.getInstance().updateUserData(user.getName(), user.getAvatar(), user.getEmail());
	}
}
