// Stand-in for com.digits.sdk.android.DigitsException (Digits phone sign-in): why a phone
// verification failed.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
