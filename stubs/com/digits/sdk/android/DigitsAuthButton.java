// Stand-in for com.digits.sdk.android.DigitsAuthButton (Digits phone sign-in button). A click
// verifies the phone number that the run supplies in the system property jalmevio.digits.phone
// (E.164): the callback gets a session for it, or a DigitsException when the property is unset.
// As with the SDK's verification screen, the callback comes later on the main looper.
package com.digits.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button {

    public static final String PHONE_PROPERTY = "jalmevio.digits.phone";

    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        super(context);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsAuthButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhoneNumber();
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    private void verifyPhoneNumber() {
        final AuthCallback target = callback;
        final String phoneNumber = System.getProperty(PHONE_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    Digits.activeSession = null;
                    target.failure(new DigitsException("Phone number verification cancelled"));
                } else {
                    Digits.activeSession = new DigitsSession(phoneNumber);
                    target.success(Digits.activeSession, phoneNumber);
                }
            }
        });
    }
}
