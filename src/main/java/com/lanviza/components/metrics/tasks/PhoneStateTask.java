/*
 * Polls TelephonyManager on each tick. ChangeTask adds a type 33 event when the operator name,
 * network type, data state or signal level changes.
 */
package com.lanviza.components.metrics.tasks;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the cellular state: operator, network type, data state and (API 28+) signal level 0-4.
 * Created only when READ_PHONE_STATE is granted.
 */
public class PhoneStateTask extends ChangeTask {
    public static final int TYPE = 33;

    private final TelephonyManager telephonyManager;

    public PhoneStateTask(EventSink eventSink, TelephonyManager telephonyManager) {
        super(eventSink, TYPE);
        this.telephonyManager = telephonyManager;
    }

    /**
     * SuppressLint only silences the lint permission check. It grants nothing, so read relies on
     * the permission already being held.
     */
    @SuppressLint("MissingPermission")
    @Override
    Map<String, Object> read() {
        // A null manager gives no reading and therefore no event.
        if (telephonyManager == null)
            return null;

        Map<String, Object> values = new HashMap<String, Object>(4);
        values.put("operator", telephonyManager.getNetworkOperatorName());
        values.put("networkType", telephonyManager.getNetworkType());
        values.put("dataState", telephonyManager.getDataState());

        // getSignalStrength exists from API 28. On older releases, or when it returns null, the
        // signal key is left out rather than guessed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength signal = telephonyManager.getSignalStrength();
            if (signal != null) {
                values.put("signal", signal.getLevel());
            }
        }
        return values;
    }
}
