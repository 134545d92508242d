// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth). A token is
// given only for a Google account the device has (Android's AccountManager, type com.google); it
// is an unsigned JWT, base64url(header).base64url(payload). with the payload
// {"email": account name, "aud": client id} for "audience:server:client_id:<id>" scopes, and
// {"email": account name, "scope": scope} for other scopes. The replacement server reads the e-mail
// from it. With -Djalmevio.google.consent=ask, the first token request for each account throws
// UserRecoverableAuthException with the consent screen's intent, and later requests get their
// token, as once the user has allowed it (off by default).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String AUDIENCE_PREFIX = "audience:server:client_id:";

    private static final Set<String> ASKED = new HashSet<String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !hasAccount(context, accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || scope.isEmpty()) {
            throw new GoogleAuthException("Unknown scope");
        }
        if ("ask".equals(System.getProperty("jalmevio.google.consent")) && ASKED.add(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra("authAccount", accountName));
        }
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "none");
            header.put("typ", "JWT");
            JSONObject payload = new JSONObject();
            payload.put("email", accountName);
            if (scope.startsWith(AUDIENCE_PREFIX)) {
                payload.put("aud", scope.substring(AUDIENCE_PREFIX.length()));
            } else {
                payload.put("scope", scope);
            }
            payload.put("iat", System.currentTimeMillis() / 1000);
            return encode(header) + "." + encode(payload) + ".";
        } catch (JSONException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    /** Tokens are not stored, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }

    private static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
