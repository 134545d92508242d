// Stand-in for com.digits.sdk.android.DigitsSession (Digits phone sign-in): the session of a
// verified phone number.
package com.digits.sdk.android;

public class DigitsSession {

    final String phoneNumber;

    DigitsSession(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
