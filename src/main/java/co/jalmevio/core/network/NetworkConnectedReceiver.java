/*
 * Handles connectivity broadcasts by comparing the active network with the last state stored under
 * internetAvailable in pairdPrefs. It updates that flag and notifies JalmeVioCore when the state
 * changes, or when the wifi-only setting makes the network type matter.
 */
package co.jalmevio.core.network;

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
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        boolean connected_or_connecting = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        final SharedPreferences pairdSettings = context.getSharedPreferences("pairdPrefs", 0);
        boolean previousInternetConnection = pairdSettings.getBoolean("internetAvailable", false);
        boolean isWifiOnlyActive = pairdSettings.getBoolean("jalmevioWifiOnlyActive", false);
        // Notifies when a connection appears after none was recorded. With wifi-only on, it also
        // notifies whenever a wifi network is up, even if a connection was already recorded.
        if (connected_or_connecting && (! previousInternetConnection || (isWifiOnlyActive && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI))) {
            SharedPreferences.Editor ed = pairdSettings.edit();
            ed.putBoolean("internetAvailable", true);
            ed.apply();

            JalmeVioCore.getInstance().onInternetConnectionStateChanged();
        } else if ((! connected_or_connecting && previousInternetConnection)
                    || (connected_or_connecting && isWifiOnlyActive && activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)) {
            // Reached on a loss of connection after one was recorded, or when wifi-only is on and
            // a non-wifi link was already recorded as connected. Only a loss clears the flag, but
            // both cases notify JalmeVioCore.
            if (! connected_or_connecting && previousInternetConnection) {
                SharedPreferences.Editor ed = pairdSettings.edit();
                ed.putBoolean("internetAvailable", false);
                ed.apply();
            }
            JalmeVioCore.getInstance().onInternetConnectionStateChanged();
        }
    }
}
