// Stand-in for com.facebook.UiLifecycleHelper (Facebook Android SDK 3.x): ties an activity's
// status callback to the active session while the activity lives. The stand-in's login needs no
// login screen, so no activity result carries a session result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        attach();
    }

    public void onResume() {
        attach();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** dialogCallback: the SDK's share-dialog callback; the app passes none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Object dialogCallback) {
    }

    private void attach() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }
}
