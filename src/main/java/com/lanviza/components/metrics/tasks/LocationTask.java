package com.lanviza.components.metrics.tasks;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.Event;
import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the location the host passes in and adds it as an event on send(). The host owns the
 * location updates; the LocationManager is not queried.
 */
public class LocationTask {
    public static final int TYPE = 38;

    private final EventSink eventSink;
    private Location location;

    /**
     * The LocationManager is not kept. Only the sink is used.
     */
    public LocationTask(EventSink eventSink, LocationManager locationManager) {
        this.eventSink = eventSink;
    }

    /**
     * Passing null clears the location, and send then adds nothing. The lock pairs this with send
     * so it never reads a half-set location.
     */
    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Every call adds an event, even for an unchanged location, because unlike ChangeTask nothing
     * is compared here.
     */
    public synchronized void send() {
        if (location == null)
            return;

        Map<String, Object> values = new HashMap<String, Object>(5);
        values.put("lat", location.getLatitude());
        values.put("lon", location.getLongitude());
        // The "accuracy" key is left out when the fix has none, so the map holds four or five
        // entries.
        if (location.hasAccuracy()) {
            values.put("accuracy", location.getAccuracy());
        }
        values.put("provider", location.getProvider());
        values.put("time", location.getTime());
        eventSink.add(new Event(TYPE, values));
    }
}
