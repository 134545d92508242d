/*
 * Receives intents that carry a data URI and sorts them by path segment. Group and join links
 * become a stored referral and then start the main activity. Password and user links are sent out
 * as ordered broadcasts, and the final result decides whether an account screen opens. The static
 * methods keep a pending referral in the pairdPrefs preferences under three keys: the referral
 * string, its type and a notify-on-success flag. This lets the referral be accepted later, once
 * the user is logged in and jalmevioFirstInstall has been set to false.
 */
package co.jalmevio.core.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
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

/**
 * Handles incoming uri's.
 */
public class JalmeVioUriReceiver extends FragmentActivity {

    private static final String TAG = JalmeVioUriReceiver.class.getSimpleName();

    /**
     * UNKNOWN remains when no recognised path segment appears, and such URIs are ignored.
     */
    private enum UriType {
        UNKNOWN,
        JOIN,
        GROUP,
        PASS_CODE,
        CREATE_USER_CODE
    }


    private static final String REFERRAL_INFO = "jalmevioReferral";
    private static final String REFERRAL_INFO_TYPE = "jalmevioType";
    /**
     * These values are stored under REFERRAL_INFO_TYPE: GROUP when the link asked for group
     * selection, and TELL_A_FRIEND otherwise.
     */
    public static final int REFERRAL_TYPE_GROUP = 1;
    public static final int REFERRAL_TYPE_TELL_A_FRIEND = 2;

    /**
     * An empty stored string counts as pending here, whereas acceptPendingReferral ignores it.
     */
    public static boolean hasPendingReferral(Context context) {
        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        String referral = pairdPrefs.getString(REFERRAL_INFO, null);
        return referral != null;
    }

    /**
     * While jalmevioFirstInstall is still true, which is also its value when unset, nothing
     * happens unless forceAccept is set. Otherwise a non-empty stored referral goes to
     * acceptOrSaveReferral with showGroupSelection false, which rewrites the stored type as
     * TELL_A_FRIEND.
     */
    public static void acceptPendingReferral(Context context, boolean forceAccept) {
        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        boolean firstInstall = pairdPrefs.getBoolean("jalmevioFirstInstall", true);

        if (firstInstall && !forceAccept) {
            Log.d(TAG,"OOBE not finished. skipping");
        } else {
            Log.d(TAG,"acceptPendingReferral");
            String referral = pairdPrefs.getString(REFERRAL_INFO, "");

            if(!referral.isEmpty()) {
                acceptOrSaveReferral(context, referral, false);
            }
        }
    }

    /**
     * Always stores the referral first, so it survives when the user is not logged in. When logged
     * in, it is also passed to JalmeVioCore with 0 and a flag saying whether an analytics session
     * is running. The stored copy is not removed here.
     */
    public static void acceptOrSaveReferral(Context context, String referral, boolean showGroupSelection) {

        saveReferralForLater(context, referral, showGroupSelection);

        if (JalmeVioCore.getInstance().isLoggedIn()) {
            Log.d(TAG,"acceptOrSaveReferral");
            boolean hasSession = PairdConstants.Analytics.isSessionRunning();

            JalmeVioCore.getInstance().acceptReferral(referral, 0, hasSession);
         }
    }

    /**
     * Overwrites any earlier referral. apply makes the values visible at once to later reads of
     * the same preferences but writes them to disk asynchronously.
     */
    public static void saveReferralForLater(Context context, String referral, boolean showGroupSelection) {

        Log.d(TAG,"Save Referral for later");

        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor pairdEditor = pairdPrefs.edit();
        pairdEditor.putString(REFERRAL_INFO, referral);
        pairdEditor.putInt(REFERRAL_INFO_TYPE, showGroupSelection ? REFERRAL_TYPE_GROUP : REFERRAL_TYPE_TELL_A_FRIEND);

        pairdEditor.putBoolean("jalmevioReferralCallNotificationOnSuccess", true);
        pairdEditor.apply();
    }

    /**
     * Clears all three keys written by saveReferralForLater, after which hasPendingReferral
     * returns false.
     */
    public static void removeReferral(Context context) {
        Log.d(TAG,"Remove Referral");

        final SharedPreferences pairdPrefs = context.getSharedPreferences("pairdPrefs", 0);
        SharedPreferences.Editor pairdEditor = pairdPrefs.edit();
        pairdEditor.remove(REFERRAL_INFO);
        pairdEditor.remove(REFERRAL_INFO_TYPE);
        pairdEditor.remove("jalmevioReferralCallNotificationOnSuccess");
        pairdEditor.apply();
    }

    @Override
    protected void onResume() {
        // The whole dispatch runs on every resume, and the activity then finishes, so it never
        // stays on screen.
        super.onResume();

        Intent intent = getIntent();
        Context context = getApplicationContext();

        if (intent != null && context != null) {

            String uri_data = intent.getDataString();

            if (uri_data != null) {

                Uri uri = Uri.parse(uri_data);

                List<String> pathSegments = uri.getPathSegments();

                UriType uriType = UriType.UNKNOWN;
                // Every segment is scanned: "group" ends the scan, while a later join, password or
                // user segment replaces an earlier one. For example, /join/user yields
                // CREATE_USER_CODE and /group/user yields GROUP.
                for (String pathSegment : pathSegments) {
                    if (pathSegment.equalsIgnoreCase("group")) {
                        uriType = UriType.GROUP;
                        break;
                    } else if (pathSegment.equalsIgnoreCase("join")) {
                        uriType = UriType.JOIN;
                    } else if (pathSegment.equalsIgnoreCase("password")) {
                        uriType = UriType.PASS_CODE;
                    } else if (pathSegment.equalsIgnoreCase("user")) {
                        uriType = UriType.CREATE_USER_CODE;
                    }
                }

                if ((uriType == UriType.GROUP) || (uriType == UriType.JOIN)) {
                    // The id parameter may be null. Storing null through putString removes the
                    // key, so no referral is then pending.
                    String referral = uri.getQueryParameter("id");

                    Log.d(TAG,"referral=" + referral);

                    saveReferralForLater(context, referral, uriType == UriType.GROUP);

                    // Passes 1 for a group link and 0 for a join link.
                    Intent startIntent = (JalmeVioActivity.getHandleReferralStartIntent(getApplicationContext(), referral, uriType == UriType.GROUP ? 1 : 0));
                    startActivity(startIntent);
                } else if (uriType == UriType.PASS_CODE) {
                    final String resetCode = uri.getQueryParameter("code");
                    // Without a code, nothing is sent and the activity just finishes.
                    if (! TextUtils.isEmpty(resetCode)) {
                        Log.d("KW", "URI receiver recceived password reset code");
                        // The broadcast is limited to this app's package and sent ordered with an
                        // initial result of RESULT_OK. Receivers may change that result, and the
                        // final receiver below opens the password-reset screen only if the result
                        // is still RESULT_OK after all of them have run.
                        Intent broadcastIntent = new Intent("AUPRCR");
                        broadcastIntent.setPackage(getApplicationContext().getPackageName());
                        broadcastIntent.putExtra("resetCode", resetCode);
                        sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Log.d("KW", "URI receiver recceived intent, result is " + getResultCode());
                                if (getResultCode() == Activity.RESULT_OK) {
                                    Intent showActivityIntent = AccountActivity.getShowPasswordResetIntent(context, resetCode);
                                    startActivity(showActivityIntent);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                } else if (uriType == UriType.CREATE_USER_CODE) {
                    final String validationCode = uri.getQueryParameter("code");
                    if (! TextUtils.isEmpty(validationCode)) {
                        // Follows the same ordered-broadcast pattern as the password case,
                        // carrying the code as validationCode. It opens the account-validation
                        // screen when the result stays RESULT_OK.
                        Intent broadcastIntent = new Intent("AAVCR");
                        broadcastIntent.setPackage(getApplicationContext().getPackageName());
                        broadcastIntent.putExtra("validationCode", validationCode);
                        sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (getResultCode() == Activity.RESULT_OK) {
                                    Intent showActivityIntent = AccountActivity.getShowAccountValidationIntent(context, validationCode);
                                    startActivity(showActivityIntent);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                }
            }
        }

        // Reached on every path, including when the intent or its data string is missing.
        finish();
    }
}
