/*
 * Checks the active network through ConnectivityManager on each tick. ChangeTask adds a type 37
 * event when the connected flag, type or subtype changes, as on a switch from Wi-Fi to mobile
 * data.
 */
package com.lanviza.components.metrics.tasks;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the active network: whether it is connected, its ConnectivityManager type (-1 for none)
 * and its subtype.
 */
public class NetworkTask extends ChangeTask {
    public static final int TYPE = 37;

    private final ConnectivityManager connectivityManager;

    public NetworkTask(EventSink eventSink, ConnectivityManager connectivityManager) {
        super(eventSink, TYPE);
        this.connectivityManager = connectivityManager;
    }

    @SuppressLint("MissingPermission")
    @Override
    Map<String, Object> read() {
        // With no manager there is no reading, so ChangeTask adds nothing rather than a
        // disconnected state.
        if (connectivityManager == null)
            return null;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Map<String, Object> values = new HashMap<String, Object>(3);
        // With no active network all three keys are still put, as false, -1 and null, so losing
        // the network is itself a reported change.
        values.put("connected", info != null && info.isConnected());
        values.put("networkType", info != null ? info.getType() : -1);
        values.put("subtype", info != null ? info.getSubtypeName() : null);
        return values;
    }
}
