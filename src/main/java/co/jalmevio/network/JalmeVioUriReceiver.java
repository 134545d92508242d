/*
 * Handles an incoming deep-link URI and sorts it by its path segments. A group or join link stores
 * the referral id and starts the main activity. A password link opens password reset, and a user
 * link confirms the account with its code. The activity always finishes without showing UI. The
 * static helpers keep one pending referral in "pairdPrefs" under three keys. acceptOrSaveReferral
 * saves the referral and accepts it at once when logged in. acceptPendingReferral replays it
 * later, once first-install is over or when forced.
 */
package co.jalmevio.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.account.AccountActivity;
import co.jalmevio.core.JalmeVioCore;

import java.util.List;

public class JalmeVioUriReceiver extends FragmentActivity {

	private static final String TAG = JalmeVioUriReceiver.class.getSimpleName();

	private static final String REFERRAL_INFO = "jalmevioReferral";

	private static final String REFERRAL_INFO_TYPE = "jalmevioType";

	public static final int REFERRAL_TYPE_GROUP = 1;

	public static final int REFERRAL_TYPE_TELL_A_FRIEND = 2;

	/**
	 * A stored empty string counts as pending here, while acceptPendingReferral skips an empty
	 * value.
	 */
	public static boolean hasPendingReferral(Context context) {
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		return settings.getString(REFERRAL_INFO, null) != null;
	}


	public static void acceptPendingReferral(Context context, boolean forceAccept) {
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		// The flag defaults to true, so with nothing stored the referral stays deferred unless
		// forceAccept is set.
		boolean startingOOBE = settings.getBoolean("jalmevioFirstInstall", true);

		if (startingOOBE && forceAccept == false) {
			Log.d(TAG, "OOBE not finished. skipping");
			return;
		}

		Log.d(TAG, "acceptPendingReferral");

		String referralInfo = settings.getString(REFERRAL_INFO, "");
		if (!referralInfo.isEmpty()) {
			// A missing type reads as tell-a-friend, so only a stored 1 marks a group referral.
			boolean isGroup = settings.getInt(REFERRAL_INFO_TYPE, REFERRAL_TYPE_TELL_A_FRIEND) == REFERRAL_TYPE_GROUP;
			acceptOrSaveReferral(context, referralInfo, isGroup);
		}
	}


	public static void acceptOrSaveReferral(Context context, String referralInfo, boolean isGroup) {

		// The referral is saved first whether or not the user is logged in, and accepting does not
		// remove it. Only removeReferral clears it. The group flag is not passed to
		// acceptReferral; the third argument only says whether an analytics session is running.
		saveReferralForLater(context, referralInfo, isGroup);

		if (JalmeVioCore.getInstance().isLoggedIn()) {
			Log.d(TAG, "acceptOrSaveReferral");
			boolean recordingInProgress = PairdConstants.Analytics.isSessionRunning();
			JalmeVioCore.getInstance().acceptReferral(referralInfo, 0, recordingInProgress);
		}
	}


	public static void saveReferralForLater(Context context, String referralInfo, boolean isGroup) {
		Log.d(TAG, "Save Referral for later");
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(REFERRAL_INFO, referralInfo);
		editor.putInt(REFERRAL_INFO_TYPE, (isGroup) ? REFERRAL_TYPE_GROUP : REFERRAL_TYPE_TELL_A_FRIEND);
		editor.putBoolean("jalmevioReferralCallNotificationOnSuccess", true);
		// commit writes synchronously, so hasPendingReferral sees the new value as soon as this
		// returns.
		editor.commit();
	}


	public static void removeReferral(Context context) {
		Log.d(TAG, "Remove Referral");
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(REFERRAL_INFO);
		editor.remove(REFERRAL_INFO_TYPE);
		editor.remove("jalmevioReferralCallNotificationOnSuccess");
		editor.commit();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reads the launch intent on every resume. Because finish runs at the end, each launch is
		// handled once and the activity never stays visible.
		Intent intent = getIntent();
		Context context = getApplicationContext();
		if (intent != null && context != null) {

			String dataString = intent.getDataString();

			if (dataString != null) {
				Uri data = Uri.parse(dataString);

				List<String> paths = data.getPathSegments();

				UriType type = UriType.UNKNOWN;

				// "group" stops the scan at once, but the other matches keep scanning, so a later
				// segment wins. For example, /join/user gives CREATE_USER_CODE, while /group/user
				// gives GROUP.
				for (String path : paths) {
					if (path.equalsIgnoreCase("group")) {
						type = UriType.GROUP;
						break;

					} else if (path.equalsIgnoreCase("join")) {
						type = UriType.JOIN;
					} else if (path.equalsIgnoreCase("password")) {
						type = UriType.PASS_CODE;
					} else if (path.equalsIgnoreCase("user")) {
						type = UriType.CREATE_USER_CODE;
					}
				}

				if (type == UriType.GROUP || type == UriType.JOIN) {

					String id = data.getQueryParameter("id");
					Log.d(TAG, "referral=" + id);

					saveReferralForLater(context, id, (type == UriType.GROUP) ? true : false);

					// The same choice is passed as an int: 1 for a group link and 0 for a join
					// link.
					Intent targetIntent = JalmeVioActivity.getHandleReferralStartIntent(getApplicationContext(), id,
							(type == UriType.GROUP) ? 1 : 0);
					startActivity(targetIntent);
				} else if (type == UriType.PASS_CODE) {
					String code = data.getQueryParameter("code");
					// A missing or empty code is ignored, and the activity simply finishes.
					if (!TextUtils.isEmpty(code)) {
						startActivity(AccountActivity.getShowPasswordResetIntent(getApplicationContext(), code));
					}
				} else if (type == UriType.CREATE_USER_CODE) {
					String code = data.getQueryParameter("code");
					if (!TextUtils.isEmpty(code)) {
						JalmeVioCore.getInstance().confirmJalmeVioUser(code);
					}
				}
			}
		}
		// Reached on every path, including unknown types and intents with no data.
		finish();
	}

	private static enum UriType {
		UNKNOWN, JOIN, GROUP, PASS_CODE, CREATE_USER_CODE
	}
}
