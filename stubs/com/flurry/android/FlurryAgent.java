// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics): starts and ends sessions and
// takes events; nothing is sent and nothing is kept for the app to read back.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;
    /**
     * Starts false here, so events log nothing until setLogEvents(true), unlike Flurry, where
     * event capture defaults to on.
     */
    private static boolean logEvents;

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onEndSession(Context context) {
        // Here this only switches event logging off, unlike Flurry, which ends the session.
        logEvents = false;
    }

    public static void logEvent(String eventId) {
        log(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        log(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        log(eventId, parameters, timed);
    }

    public static void endTimedEvent(String eventId) {
        if (logEnabled) {
            Log.d(TAG, "end " + eventId);
        }
    }

    private static void log(String eventId, Map<String, String> parameters, boolean timed) {
        if (logEnabled && logEvents) {
            Log.d(TAG, eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
        }
    }

    public static class Builder {

        private boolean logEnabled;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /** Starts the session; the listener hears of it at once. */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
