/*
 * Answers connectivity questions through Android system services. init stores a
 * ConnectivityManager and a WifiManager in static fields that isWifiEnabled and isWifiConnected
 * read. isNetworkConnected looks up its own ConnectivityManager from the Context it is given.
 * Every check turns exceptions into false.
 */
package com.lanviza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    // Set by init when a session starts; until then the Wi-Fi checks report false.
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    /**
     * Each call replaces both managers; passing null makes the Wi-Fi checks report false again.
     */
    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    /** Whether the Wi-Fi radio is on. */
    public static boolean isWifiEnabled() {
        try {
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether the active network is Wi-Fi and connected. */
    public static boolean isWifiConnected() {
        try {
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            // All three conditions are required, so an active mobile network, or Wi-Fi that is
            // still connecting, gives false.
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            // Does not use the stored manager, so this works before init; a connected network of
            // any type counts.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo == null)
                return false;

            return networkInfo.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }
}
