/*
 * When a broadcast arrives, restarts the lock screen with an empty argument if the private
 * "pairdPrefs" flag says it was active; a missing flag counts as inactive.
 */
package co.jalmevio.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.jalmevio.JalmeVioActivity;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
		final boolean active = prefs.getBoolean("jalmevioLockScreenActive", false);
		if (active) {
			JalmeVioActivity.startLockscreen(context, "");
		}
	}
}
