/*
 * Two stateless static checks: whether the device has a connected active network, and whether a
 * string has no text besides white space.
 */
package com.ixlatia.twitter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service there is no way to ask, so the answer is no network.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which also counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True for null, "" and text made only of white space.
	 */
	public static boolean isNullOrWhitespace(String text)
	{
		return text == null || text.trim().isEmpty();
	}
}
