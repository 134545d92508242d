// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting kit): reported
// exceptions go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
