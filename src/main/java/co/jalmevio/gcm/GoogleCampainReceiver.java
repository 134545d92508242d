/*
 * A broadcast receiver whose onReceive returns at once, without reading the context or the intent
 * it is given.
 */
package co.jalmevio.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GoogleCampainReceiver extends BroadcastReceiver {

    private static final String TAG = "GoogleCampainReceiver";

    private static final String PLAY_STORE_REFERRER_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
