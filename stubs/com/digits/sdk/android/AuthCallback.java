// Stand-in for com.digits.sdk.android.AuthCallback (Digits phone sign-in): the outcome of a phone
// verification.
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
