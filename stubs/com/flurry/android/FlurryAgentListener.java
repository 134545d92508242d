// Stand-in for com.flurry.android.FlurryAgentListener (Flurry analytics): told when a session
// starts.
package com.flurry.android;

public interface FlurryAgentListener {

    void onSessionStarted();
}
