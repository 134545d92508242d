// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth): a
// token request that was refused.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
