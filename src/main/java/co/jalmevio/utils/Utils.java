package co.jalmevio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.jalmevio.R;

/**
 * Small helpers shared by the account, settings and walkthrough screens.
 */
public class Utils {

	/**
	 * True for null, "" and text made only of white space.
	 */
	public static boolean isEmptyOrWhitespace(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tells the user that signing in with Google needs a Google account on the device. A plain
	 * dialog, since the account screens are plain activities.
	 */
	public static void showGoogleAccountAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.google_account_required)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
