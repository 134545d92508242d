// Stand-in for com.google.analytics.tracking.android.Tracker (Google Analytics v3): takes hits;
// nothing is sent.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {

    void send(Map<String, String> params);
}
