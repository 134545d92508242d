/*
 * Runs one status update with attached media off the main thread. A non-null file is attached
 * directly; otherwise the bitmap is encoded to PNG in memory and attached as a stream. After the
 * update returns, every listener is told of success, or of failure with the TwitterException. Both
 * callbacks run on the background thread, not the UI thread.
 */
package com.ixlatia.twitter.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlatia.twitter.listeners.PostOnTwitterRequestListener;
import com.ixlatia.twitter.listeners.TwitterEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class PostPhotoRequestTask extends AsyncTask<Void, String, Void> {
	
	private String statusString;
	private Twitter twitter = null;
	private File imageFile = null;
	private android.graphics.Bitmap bitmap = null;
	private List<TwitterEventListener> listeners = null;
	
	public PostPhotoRequestTask(Twitter twitter, String statusString, File imageFile, android.graphics.Bitmap bitmap, List<TwitterEventListener> listeners) {
		this.twitter = twitter;
		this.statusString = statusString;
		this.imageFile = imageFile;
		this.bitmap = bitmap;
		this.listeners = listeners;
	}
	
	// Automatically call in background thread when 'execute()' is called.
	@Override
	protected Void doInBackground(Void... params) {
		try {
			StatusUpdate statusUpdate = new StatusUpdate(statusString);
			// If both file and bitmap are null, the compress call throws NullPointerException,
			// which this catch does not handle.
			if(imageFile != null) {
				statusUpdate.media(imageFile);
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 0 has no effect, and the full encoding is
				// held in memory in both bos and bitmapdata.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
				byte[] bitmapdata = bos.toByteArray();
				ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
				// The first argument is the file name sent with the streamed media.
				statusUpdate.media("jalmevioShare", bs);
			}
			twitter.updateStatus(statusUpdate);
			
			for (TwitterEventListener listener : listeners) {
				((PostOnTwitterRequestListener) listener).onPostOnTwitterRequestSucceeded();
			}
		} catch (TwitterException e) {
			for (TwitterEventListener listener : listeners) {
				((PostOnTwitterRequestListener) listener).onPostOnTwitterRequestFailed(e);
			}
		}
		
		return null;
	}
}
