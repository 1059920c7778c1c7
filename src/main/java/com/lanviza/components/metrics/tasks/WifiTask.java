package com.lanviza.components.metrics.tasks;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports whether Wi-Fi is on and, while associated, its signal level 0-4 and link speed in Mbps.
 * Created only when ACCESS_WIFI_STATE is granted.
 */
public class WifiTask extends ChangeTask {
    public static final int TYPE = 34;
    /**
     * Five levels make calculateSignalLevel return 0 to 4.
     */
    private static final int SIGNAL_LEVELS = 5;

    private final WifiManager wifiManager;

    public WifiTask(EventSink eventSink, WifiManager wifiManager) {
        super(eventSink, TYPE);
        this.wifiManager = wifiManager;
    }

    @Override
    Map<String, Object> read() {
        // Without a WifiManager no event is added.
        if (wifiManager == null)
            return null;

        Map<String, Object> values = new HashMap<String, Object>(3);
        boolean enabled = wifiManager.isWifiEnabled();
        values.put("enabled", enabled);

        // Connection info is only read while Wi-Fi is on. When it is off the map holds just
        // "enabled" false.
        WifiInfo info = enabled ? wifiManager.getConnectionInfo() : null;
        // A network id of -1 means not associated with any network.
        if (info != null && info.getNetworkId() != -1) {
            values.put("signal", WifiManager.calculateSignalLevel(info.getRssi(), SIGNAL_LEVELS));
            // Link speed is in Mbps, as WifiInfo reports it. Both this key and "signal" are absent
            // while not associated.
            values.put("linkSpeed", info.getLinkSpeed());
        }
        return values;
    }
}
