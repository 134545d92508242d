/*
 * Posts a status text with a photo, taken either from an in-memory Bitmap or from a File. Each
 * post method returns silently on a null image. When no network is available, it reports a
 * connectivity error to every registered listener. Otherwise it asks the session manager to verify
 * credentials and, only if they are valid, starts a PostPhotoRequestTask. That task uploads in the
 * background and notifies the same listeners.
 */
package com.ixlatia.twitter.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixlatia.twitter.TwitterCredentialsCallback;
import com.ixlatia.twitter.TwitterManager;
import com.ixlatia.twitter.TwitterSessionManager;
import com.ixlatia.twitter.listeners.PostOnTwitterRequestListener;
import com.ixlatia.twitter.listeners.TwitterEventListener;
import com.ixlatia.twitter.task.PostPhotoRequestTask;
import com.ixlatia.twitter.util.Utils;

import java.io.File;

public class PostPhotoRequest extends PostRequest {
	
	private static final String TAG = String.format("[%s] ", PostPhotoRequest.class.getSimpleName());

	public PostPhotoRequest(Context context, TwitterSessionManager sessionManager) {
		super(context, sessionManager);
	}
	
	public void post(final Bitmap image, final String description) {
		
		if (image == null) {
			return;
		}

		if (!Utils.isNetworkAvailable(_context)) {
			// Every registered listener must implement PostOnTwitterRequestListener, or this cast
			// throws ClassCastException.
			for (TwitterEventListener listener : _listeners) {
				((PostOnTwitterRequestListener) listener).onPostOnTwitterConnectiviyError();
			}
			return;
		}

		// The upload starts inside the callback, so it runs only once the credential check reports
		// back.
		_sessionManager.verifyCredentials(new TwitterCredentialsCallback() {
			
			@Override
			public void onCredentialsVerified(boolean hasValidCredentials) {
				if (!hasValidCredentials) {
					Log.i(TwitterManager.TAG, TAG + "User is not logged in");
					// An invalid session ends here; no listener is notified.
					return ;
				}
				
				// A null file makes the task take its bitmap branch, and the task keeps this same
				// listener list rather than a copy.
				PostPhotoRequestTask requestTask = new PostPhotoRequestTask(_sessionManager.getTwitter(), description, null, image, _listeners);
				requestTask.execute();
			}
		});
		
	}
	
	public void post(final File file, final String description) {
		
		if (file == null) {
			return;
		}
		
		if (!Utils.isNetworkAvailable(_context)) {
			for (TwitterEventListener listener : _listeners) {
				((PostOnTwitterRequestListener) listener).onPostOnTwitterConnectiviyError();
			}
			return;
		}
		
		_sessionManager.verifyCredentials(new TwitterCredentialsCallback() {
			
			@Override
			public void onCredentialsVerified(boolean hasValidCredentials) {
				if (!hasValidCredentials) {
					Log.i(TwitterManager.TAG, TAG + "User is not logged in");
					return ;
				}
				// A null bitmap makes the task attach the file directly.
				PostPhotoRequestTask requestTask = new PostPhotoRequestTask(_sessionManager.getTwitter(), description, file, null, _listeners);
				requestTask.execute();
			}
		});
		
	}
	
}
