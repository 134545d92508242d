// Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics v3): the
// process-wide tracker with activity start/stop hooks; nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker implements Tracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    private EasyTracker() {
    }

    /**
     * The context is ignored here, unlike the library, which reads its tracking settings from the
     * app's resources.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    @Override
    public void send(Map<String, String> params) {
        Log.d(TAG, "hit " + params);
    }
}
