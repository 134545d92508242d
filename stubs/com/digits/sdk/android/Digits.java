// Stand-in for com.digits.sdk.android.Digits (Digits phone sign-in kit): a Fabric kit that holds
// the session of the phone number last verified through DigitsAuthButton.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    /** The session of the last verified phone number; null when signed out. */
    static DigitsSession activeSession;

    final int themeResId;

    Digits(int themeResId) {
        this.themeResId = themeResId;
    }

    public static void logout() {
        activeSession = null;
    }

    public static class Builder {

        private int themeResId;

        public Builder withTheme(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public Digits build() {
            return new Digits(themeResId);
        }
    }
}
