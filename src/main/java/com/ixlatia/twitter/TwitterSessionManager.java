/*
 * Keeps one process-wide Twitter session: a twitter4j client configured from TwitterKeys, the
 * OAuth request token, the signed-in user and an authenticated flag. login first verifies the
 * stored token in the background and, only if that fails, fetches a request token and starts
 * OAuthActivity for a result. The returned verifier is exchanged through getAccessToken, which
 * saves the token to default shared preferences for load to restore. Listeners inherited from
 * TwitterEventNotifier are cast to TwitterSessionManagerListener and told of login, failure,
 * logout and granted permissions.
 */
package com.ixlatia.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixlatia.twitter.entities.TwitterUser;
import com.ixlatia.twitter.listeners.TwitterEventListener;
import com.ixlatia.twitter.listeners.TwitterSessionManagerListener;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class TwitterSessionManager extends TwitterEventNotifier
{

	/**
	 * Built during class initialization, so TwitterKeys must already hold the consumer values;
	 * logout swaps in a fresh object.
	 */
	static TwitterSessionManager instance = new TwitterSessionManager();

	private RequestToken requestToken = null;

	private TwitterFactory twitterFactory = null;

	private Twitter twitter = null;

	/**
	 * Set from verifyCredentials results and by setAccessGranted; cleared on each TwitterException
	 * caught here.
	 */
	private boolean authenticated = false;

	private TwitterUser twitterUser = null;

	private TwitterSessionManager()
	{
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(TwitterKeys.consumerKey);
		cb.setOAuthConsumerSecret(TwitterKeys.consumerSecret);
		Configuration configuration = cb.build();
		twitterFactory = new TwitterFactory(configuration);
		// This client has no access token until load or setTwitterFactory replaces it.
		twitter = twitterFactory.getInstance();
	}

	public Twitter getTwitter()
	{
		return twitter;
	}

	public RequestToken getRequestToken()
	{
		Log.d("KW", "Getting request token");
		// Cached: a successful fetch is reused by later calls, while a failure leaves null so the
		// next call tries again.
		if (requestToken == null)
		{
			try
			{
				// Fetched through a new factory client, not the twitter field.
				requestToken = twitterFactory.getInstance().getOAuthRequestToken(ConstantValues.TWITTER_CALLBACK_URL);
			} catch (TwitterException e)
			{
				e.printStackTrace();
				authenticated = false;
			}
		}
		Log.d("KW", "Finished getting request token");
		return requestToken;
	}

	public AccessToken setTwitterFactory(String accessToken, String accessTokenSecret)
	{
		AccessToken mAccessToken = new AccessToken(accessToken, accessTokenSecret);
		// Replaces the shared client with one signed by this token; nothing is persisted here.
		twitter = twitterFactory.getInstance(mAccessToken);

		return mAccessToken;
	}
	public TwitterFactory getTwitterFactory()
	{
		return twitterFactory;
	}

	public static TwitterSessionManager getInstance()
	{
		return instance;
	}

	public AccessToken getAccessToken(String oauthVerifier, Context context)
	{
		RequestToken rt = getRequestToken();
		AccessToken mAccessToken = null;
		try
		{
			// Uses the cached request token from getRequestToken; on failure nothing is saved and
			// null is returned.
			mAccessToken = twitter.getOAuthAccessToken(rt, oauthVerifier);
			save(context, mAccessToken.getToken(), mAccessToken.getTokenSecret());
		} catch (TwitterException e)
		{
			e.printStackTrace();
			authenticated = false;
		}

		return mAccessToken;
	}

	private void save(Context context, String token, String secret)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, token);
		editor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, secret);
		// apply writes to disk asynchronously but updates the in-memory preferences at once, so a
		// following load sees the new values.
		editor.apply();
	}

	public void setTwitterUser(AccessToken mAccessToken)
	{
		twitterUser = new TwitterUser();
		try
		{
			twitterUser.initUser(twitter.showUser(mAccessToken.getUserId()));
			// Every registered listener must be a TwitterSessionManagerListener, or the cast
			// throws ClassCastException.
			for (TwitterEventListener listener : _listeners)
				((TwitterSessionManagerListener) listener).onTwitterUserLoggedIn(twitterUser.getName());
		} catch (TwitterException e)
		{
			for (TwitterEventListener listener : _listeners)
				((TwitterSessionManagerListener) listener).onTwitterUserLoginRequestFailed();
			authenticated = false;
		}
	}

	public AccessToken load(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String token = prefs.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
		String secret = prefs.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");

		// Missing entries default to empty strings; a token object is still returned, so validity
		// is known only through verifyCredentials.
		return setTwitterFactory(token, secret);
	}

	public boolean isLoggedIn()
	{
		return authenticated;
	}

	public void logout(Context context)
	{
		save(context, "", "");
		// Only the static reference changes: this object keeps its listeners and notifies them
		// below, while the new instance starts with none.
		instance = new TwitterSessionManager();
		for (TwitterEventListener listener : _listeners)
			((TwitterSessionManagerListener) listener).onTwitterUserLoggedOut();
	}

	public void verifyCredentials(final TwitterCredentialsCallback callback)
	{
		new VerifyCredentialTask(new TwitterCredentialsCallback()
		{
			@Override
			public void onCredentialsVerified(boolean hasValidCredentials)
			{
				// Recorded before forwarding, so isLoggedIn is current when the caller's callback
				// runs.
				authenticated = hasValidCredentials;
				callback.onCredentialsVerified(hasValidCredentials);
			}
		}).execute();
	}

	private class VerifyCredentialTask extends AsyncTask<Void, Void, Void>
	{
		private TwitterCredentialsCallback callback;

		public VerifyCredentialTask(TwitterCredentialsCallback callback)
		{
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("KC", "verifying credentials");
			boolean valid = true;
			try
			{
				// Any exception, not only TwitterException, counts as invalid credentials.
				twitter.verifyCredentials();
			} catch (Exception e)
			{
				valid = false;
			}
			// Runs on the AsyncTask worker thread, so every callback in this chain runs off the
			// main thread.
			callback.onCredentialsVerified(valid);

			return null;
		}
	}

	public void login(final Activity activity, final int requestCode)
	{
		// When already authenticated there is no network call; listeners are renotified only if a
		// user is known.
		if (!authenticated)
			verifyCredentials(new TwitterCredentialsCallback()
			{
				@Override
				public void onCredentialsVerified(boolean hasValidCredentials)
				{
					// Failed credentials start the browser flow; valid ones renotify listeners
					// only when twitterUser is set.
					if (!hasValidCredentials)
						new TwitterAuthenticateTask(activity, requestCode).execute();
					else if (twitterUser != null)
						for (TwitterEventListener listener : _listeners)
							((TwitterSessionManagerListener) listener).onTwitterUserLoggedIn(twitterUser.getName());
				}
			});
		else if (twitterUser != null)
			for (TwitterEventListener listener : _listeners)
				((TwitterSessionManagerListener) listener).onTwitterUserLoggedIn(twitterUser.getName());

	}

	private class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken>
	{
		private Activity activity;
		private int requestCode;

		public TwitterAuthenticateTask(Activity activity, int requestCode)
		{
			this.activity = activity;
			this.requestCode = requestCode;
		}

		@Override
		protected RequestToken doInBackground(String... params)
		{
			// getInstance may return a different object than the outer one after logout, while
			// onPostExecute still notifies the outer listeners.
			return getInstance().getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken)
		{
			// Null means the request-token fetch failed, so listeners get a failure instead of the
			// browser flow.
			if (requestToken != null)
			{
				Intent intent = new Intent(activity, OAuthActivity.class);
				intent.putExtra(ConstantValues.STRING_EXTRA_AUTHENCATION_URL, requestToken.getAuthenticationURL());
				intent.putExtra(ConstantValues.STRING_EXTRA_REQUEST_CODE, requestCode);
				activity.startActivityForResult(intent, requestCode);
			} else
			{
				for (TwitterEventListener listener : _listeners)
				{
					((TwitterSessionManagerListener) listener).onTwitterUserLoginRequestFailed();
				}
			}
		}
	}

	public TwitterUser getTwitterUser()
	{
		return twitterUser;
	}

	public void setAccessGranted()
	{
		// A failed user lookup in setTwitterUser sets authenticated back to false.
		authenticated = true;
		for (TwitterEventListener listener : _listeners)
			((TwitterSessionManagerListener) listener).onTwitterPostPermissionsGranted();
	}

}
