/*
 * Turns a 401 whose JSON body carries error id 400 into a token refresh followed by a retry that
 * the subclass supplies, and sends every other failure to onError. The retry count is kept in the
 * instance, so the limit only holds if subclasses pass this same callback into the retried call.
 */
package co.jalmevio.core.network.api;

import android.util.Log;

import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.core.models.ErrorMessage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class JalmeVioApiCallback<T> implements Callback<T>  {
	private static String TAG = JalmeVioApiCallback.class.getSimpleName();
	private static final int MAX_RETRIES = 2;
	private int currentRetries = 0;
	
	@Override
	public void failure(RetrofitError error) {
		Response response = error.getResponse();
		if(response != null && response.getReason() != null)
			Log.e(TAG, "Status:" + response.getStatus() + " Reason:" + response.getReason());
		// The count is checked before it is incremented, so retries run at counts 0, 1 and 2, and
		// a fourth failure (count 3) goes to onError.
		if(currentRetries > MAX_RETRIES){
			onError(error);
		}
		else{
			if(response == null) onError(error);
			else if(response.getStatus() == 401){
				// A 401 carrying error id 400 means the token is invalid: refresh it and retry the call
				Log.d(TAG, "Got 401 from JalmeVio Api");
				Gson gson  = new Gson();
				BufferedReader r = null;
				try {
					 r = new BufferedReader(new InputStreamReader(response.getBody().in()));
						try{
							ErrorMessage msg = gson.fromJson(r, ErrorMessage.class);
							// Gson returns null for an empty body, and that case falls through to
							// onError just like a non-400 id.
							if (msg != null && msg.errorId == 400){
								Log.d(TAG, "Got 401 Token not valid, retrying....");
								// The refresh is requested before retry() so that the interceptor
								// can put the new token on the repeated request.
								TokenManager.INSTANCE.refreshAccessToken();
								currentRetries++;
								retry();
							}
							else {
								onError(error);
								Log.d(TAG, "Got 401 with No Token error msg...");
							}
						}catch(JsonParseException e){
							onError(error);
							Log.d(TAG, "Got 401 with No Token error msg...");
						}
				} catch (IOException e) {
					onError(error);
					return;
				}
			}
			else{
				onError(error);
			}
		}
	}
	
	protected abstract void retry();
	
	/**
	 * By default this only logs; the requester's overrides call it first and then add their own
	 * handling.
	 */
	public void onError(RetrofitError error){
		Log.e(TAG, "unable to perform action", error);
	}
}
