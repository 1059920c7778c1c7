/*
 * Turns battery state broadcasts into session events. Once session data is ready, a receiver for
 * battery changes is registered on the application context. Each broadcast it receives is read
 * into a map of extras and added to the owner's event sink. Nothing is added while the owner has
 * no session store. Activity pause and resume callbacks do nothing.
 */
package com.lanviza.monitors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.events.Event;
import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

// reports battery state changes as session events
public class BatteryMonitor extends SessionListener {

    private static final String EXTRA_HEALTH = "health";
    private static final String EXTRA_LEVEL = "level";
    private static final String EXTRA_PLUGGED = "plugged";
    private static final String EXTRA_SCALE = "scale";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_TEMPERATURE = "temperature";
    private static final String EXTRA_VOLTAGE = "voltage";
    private static final String EXTRA_PRESENT = "present";
    private static final String EXTRA_TECHNOLOGY = "technology";
    /**
     * Receives battery change broadcasts and adds each one as an event to the owner's current
     * event queue, while a session report exists.
     */
    final SessionInfo owner;
    /**
     * Keyed by application context, so at most one registration is made per application context;
     * WeakHashMap keys do not keep that context from being collected.
     */
    WeakHashMap<Context, BroadcastReceiver> registeredReceivers = new WeakHashMap<>();
    /**
     * Because the battery change broadcast is sticky, registering this receiver also delivers the
     * current battery state at once, so the first event follows registration right away.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryStatus) {
            if (owner.getSessionStore() == null)
                return;

            Map<String, Object> state = readBatteryExtras(batteryStatus);
            Event event = new Event(7, state);
            owner.getEventSink().add(event);
        }
    };

    public BatteryMonitor(SessionInfo sessionInfo) {
        super();
        this.owner = sessionInfo;
    }

    private void registerBatteryReceiver(Context context) {
        try {
            // Registration is skipped when monitoring is disabled or the application context is
            // already in the map. Any failure is swallowed.
            if (owner.getOptions().isBatteryEnabled() && !registeredReceivers.containsKey(context.getApplicationContext())) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // The receiver is registered on the application context, which is also the map key.
                context.getApplicationContext().registerReceiver(batteryReceiver, ifilter);
                registeredReceivers.put(context.getApplicationContext(), batteryReceiver);
                Log.d(Constants.LOG_TAG, "Registered battery receiver " + this + " on " + context);
            }
        } catch (Throwable ignored) {}
    }

    private Map<String, Object> readBatteryExtras(Intent batteryIntent) {
        // Every int extra falls back to 0 when absent, so a missing level and a real level of 0
        // look the same. Level and scale are stored raw: level 57 with scale 100 is not turned
        // into a percentage.
        Map<String, Object> state = new HashMap<String, Object>(16);

        state.put(EXTRA_HEALTH, batteryIntent.getIntExtra(EXTRA_HEALTH, 0));
        state.put(EXTRA_LEVEL, batteryIntent.getIntExtra(EXTRA_LEVEL, 0));
        state.put(EXTRA_PLUGGED, batteryIntent.getIntExtra(EXTRA_PLUGGED, 0));
        state.put(EXTRA_SCALE, batteryIntent.getIntExtra(EXTRA_SCALE, 0));
        state.put(EXTRA_STATUS, batteryIntent.getIntExtra(EXTRA_STATUS, 0));
        state.put(EXTRA_TEMPERATURE, batteryIntent.getIntExtra(EXTRA_TEMPERATURE, 0));
        state.put(EXTRA_VOLTAGE, batteryIntent.getIntExtra(EXTRA_VOLTAGE, 0));

        Bundle extras = batteryIntent.getExtras();
        // present and technology are added only when the intent has an extras bundle; if the
        // bundle exists but lacks a key, present reads as false and technology as null.
        if (extras != null) {
            state.put(EXTRA_PRESENT, extras.getBoolean(EXTRA_PRESENT));
            state.put(EXTRA_TECHNOLOGY, extras.getString(EXTRA_TECHNOLOGY));
        }

        return state;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onSessionDataReady(Context context, JSONObject sessionData) {
        // Called on each session data update; the map check in registerBatteryReceiver stops
        // repeated calls from registering again.
        registerBatteryReceiver(context);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }
}
