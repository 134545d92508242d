package com.ixlatia.twitter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlatia.twitter.entities.TwitterUser;
import com.ixlatia.twitter.listeners.TwitterEventListener;
import com.ixlatia.twitter.requests.PostPhotoRequest;
import com.ixlatia.twitter.util.Utils;

import java.io.File;

import twitter4j.auth.AccessToken;

public class TwitterManager
{
	public static final String TAG = TwitterManager.class.getSimpleName();

	/**
	 * The singleton instance of the TwitterManager.
	 */
	private static TwitterManager _instance = null;

	/**
	 * The {@link Context} of the application.
	 */
	private Context context;

	/**
	 * The {@link TwitterSessionManager} that handles various Twitter sessions.
	 */
	private TwitterSessionManager _sessionManager;

	/**
	 * The {@link PostPhotoRequest} instance that handles posting photos.
	 */
	private PostPhotoRequest _postPhotoRequest;

	/**
	 * Initializes the {@link TwitterManager} and its components.
	 *
	 * @param context The {@link Context} of the application.
	 */
	public static void init(Context context, String consumerKey, String consumerSecret)
	{
		// Replaces any previous manager; getInstance() returns null until this runs.
		_instance = new TwitterManager(context, consumerKey, consumerSecret);
	}

	/**
	 * Obtains the Twitter manager singleton.
	 *
	 * @return Returns the {@link TwitterManager} instance.
	 */
	public static TwitterManager getInstance()
	{
		return _instance;
	}

	/**
	 * Constructor of the {@link TwitterManager} that obtains the {@link TwitterSessionManager} instance.
	 *
	 * @param context The {@link Context} of the application.
	 */
	private TwitterManager(Context context, final String consumerKey, final String consumerSecret)
	{

		this.context = context;
		// Keys must be stored before TwitterSessionManager is first touched: its static instance
		// is built on class initialization and reads them in its constructor.
		TwitterKeys.consumerKey = consumerKey;
		TwitterKeys.consumerSecret = consumerSecret;
		_sessionManager = TwitterSessionManager.getInstance();
		// Binds the client to the stored token, or to empty strings when none is saved; validity
		// is then checked asynchronously.
		final AccessToken accessToken = _sessionManager.load(context);
		_sessionManager.verifyCredentials(new TwitterCredentialsCallback()
		{
			@Override
			public void onCredentialsVerified(boolean hasValidCredentials)
			{
				// Runs on the background thread, so the network lookup in setTwitterUser stays off
				// the main thread. onAccessGranted(null) then loads the stored token again and
				// notifies listeners.
				if (hasValidCredentials)
				{
					_sessionManager.setTwitterUser(accessToken);
					onAccessGranted(null);
				}
			}
		});
	}

	/**
	 * Verifies the stored Twitter credentials.
	 *
	 * @param callback Receives whether the credentials are valid.
	 */
	public void verifyCredentials(TwitterCredentialsCallback callback)
	{
		_sessionManager.verifyCredentials(callback);
	}

	/**
	 * Checks whether the <code>TwitterManager</code> is currently logged in or not.
	 *
	 * @return Returns true if the TwitterManager is currently logged in and gained access, otherwise false.
	 */
	public boolean isLoggedIn()
	{
		return _sessionManager.isLoggedIn();
	}

	/**
	 * Logs in to Twitter using the {@link TwitterSessionManager}.
	 *
	 * @param activity    Required for starting the OAuth activity for the user to enter Twitter data.
	 * @param requestCode The unique request code for calling {@link Activity#startActivityForResult(android.content.Intent, int)}.
	 */
	public void login(Activity activity, int requestCode)
	{
		_sessionManager.login(activity, requestCode);
	}

	/**
	 * Logs out from the Twitter account of the user.
	 */
	public void logout()
	{

		_sessionManager.logout(context);
		// logout replaces the static session manager, so the new one is fetched here; listeners
		// registered on the old one are not carried over.
		_sessionManager = TwitterSessionManager.getInstance();
	}

	/**
	 * Gets the current Twitter user.
	 *
	 * @return Returns the {@link TwitterUser} that is in session and the user credentials and details.
	 */
	public TwitterUser getTwitterUser()
	{
		return _sessionManager.getTwitterUser();
	}

	/**
	 * Creates the {@link PostPhotoRequest} to post a photo to Twitter.
	 *
	 * @param activity      Required to display user authentication if user is not logged in.
	 * @param image       The image to post.
	 * @param description The description to post along with the image.
	 */
	public void postPhoto(Activity activity, Bitmap image, String description)
	{
		// Created once; the activity passed on later calls is not used.
		if (_postPhotoRequest == null)
			_postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);

		_postPhotoRequest.post(image, description);
	}

	public void postPhoto(Activity activity, File file, String description)
	{
		if (_postPhotoRequest == null)
			_postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);

		_postPhotoRequest.post(file, description);
	}

	/**
	 * Registers a {@link TwitterEventListener} to the {@link TwitterSessionManager}.
	 *
	 * @param listener The listener to register.
	 */
	public void registerSessionManagerListener(TwitterEventListener listener)
	{
		if (_sessionManager != null)
			_sessionManager.registerListener(listener);
	}

	/**
	 * Registers a {@link TwitterEventListener} to the {@link PostPhotoRequest}.
	 *
	 * @param listener The listener to register.
	 */
	public void registerPostPhotoRequestListener(Activity activity, TwitterEventListener listener)
	{
		if (_postPhotoRequest == null)
			_postPhotoRequest = new PostPhotoRequest(activity, _sessionManager);

		_postPhotoRequest.registerListener(listener);
	}

	/**
	 * Unregisters a {@link TwitterEventListener} from the {@link TwitterSessionManager}.
	 *
	 * @param listener The listener to unregister.
	 */
	public void unregisterSessionManagerListener(TwitterEventListener listener)
	{
		if (_sessionManager != null)
			_sessionManager.unregisterListener(listener);
	}
	public void onAccessGranted(Uri uri)
	{
		// Only a callback url yields a verifier to exchange; anything else passes an empty string,
		// which makes the task fall back to the stored token.
		if (uri != null && uri.toString().startsWith(ConstantValues.TWITTER_CALLBACK_URL))
		{
			String verifier = uri.getQueryParameter(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
			new TwitterGetAccessTokenTask().execute(verifier);
		} else
			new TwitterGetAccessTokenTask().execute("");
	}
	private class TwitterGetAccessTokenTask extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... params)
		{
			AccessToken accessToken = null;
			if (!Utils.isNullOrWhitespace(params[0]))
				accessToken = TwitterSessionManager.getInstance().getAccessToken(params[0], context);
			else
				accessToken = TwitterSessionManager.getInstance().load(context);
			if (accessToken == null)
				return null;
			// Listeners get onTwitterPostPermissionsGranted before the user lookup, so before
			// onTwitterUserLoggedIn or the failure event.
			TwitterSessionManager.getInstance().setAccessGranted();
			TwitterSessionManager.getInstance().setTwitterUser(accessToken);
			return null;
		}
	}

	/**
	 * Unregisters a {@link TwitterEventListener} from the {@link PostPhotoRequest}.
	 *
	 * @param listener The listener to unregister.
	 */
	public void unregisterPostPhotoRequestListener(TwitterEventListener listener)
	{
		if (_postPhotoRequest != null)
			_postPhotoRequest.unregisterListener(listener);
	}
}
