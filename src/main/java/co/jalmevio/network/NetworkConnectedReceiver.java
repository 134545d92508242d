/*
 * Reacts to connectivity broadcasts. It compares the active network with the last known state kept
 * as "internetAvailable" in "pairdPrefs", taking the "jalmevioWifiOnlyActive" setting into
 * account. When the change matters, it calls the core's onInternetConnectionStateChanged.
 */
package co.jalmevio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.jalmevio.core.JalmeVioCore;

public class NetworkConnectedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// A network that is still connecting already counts as connected.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			connected = true;
		}

		SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);

		// Before we call the state changed method, we should check if the internet available state has changed
		boolean stateChanged = false;
		boolean internetAvailable = settings.getBoolean("internetAvailable", false);

		boolean wifiOnlyActive = settings.getBoolean("jalmevioWifiOnlyActive", false);

		// Notifies when going from unavailable to connected. It also notifies on every Wi-Fi
		// broadcast while wifi-only is on, even when the state is already true. activeNetwork is
		// non-null here, because connected implies it.
		if (connected && (internetAvailable == false || (wifiOnlyActive && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI))) {
			stateChanged = true;

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("internetAvailable", true);
			editor.commit();
		} else if ((!connected && internetAvailable == true)
				|| (connected && wifiOnlyActive && activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)) {
			// Covers losing the connection while marked available, and connecting over a non-Wi-Fi
			// network while wifi-only is on. Only the first case sets "internetAvailable" to
			// false; in the second it stays true.
			stateChanged = true;
			if (!connected && internetAvailable == true) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("internetAvailable", false);
				editor.commit();
			}

		}

		if (stateChanged) {
			JalmeVioCore.getInstance().onInternetConnectionStateChanged();
		}
	}
}
