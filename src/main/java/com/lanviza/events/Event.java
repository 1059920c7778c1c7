package com.lanviza.events;

import android.util.Base64;

import com.lanviza.utils.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One recorded event: a type number, a time stamp in seconds and a map of values. It goes to the
 * server as {"type":int,"ts":double,"values":{...}}; type 16 is a meta event whose kind is
 * values.type.
 */
public class Event {

    protected final int type;
    protected final Map values;
    /**
     * Epoch ms divided by 1000 keeps the ms as a fraction. For example, 1500 ms becomes 1.5.
     */
    protected double ts = System.currentTimeMillis() / 1000.0;

    public Event(int type) {
        this(type, null);
    }

    public Event(int type, Map values) {
        this.type = type;
        // A null map becomes an empty one, so toJson always writes "values" and encodedValues can
        // read it.
        this.values = values != null ? values : new HashMap();
    }

    /**
     * Replaces the construction time. The value is in seconds, like the default.
     */
    public void setTimestamp(double ts) {
        this.ts = ts;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("ts", ts);
            // encodedValues works on a copy, so the stored map keeps its byte arrays.
            json.put("values", JsonConverter.toJsonObject(encodedValues()));
        } catch (JSONException e) {
            // a non-finite timestamp leaves "ts" out
        }
        return json;
    }

    /** The values with byte arrays (encrypted data) as Base64 text, which JSON can carry. */
    private Map<String, Object> encodedValues() {
        Map<String, Object> copy = new HashMap<String, Object>(values.size());
        for (Object o : values.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            if (value instanceof byte[])
                value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
            // Keys go through String.valueOf, so an Integer key 3 becomes "3" and a null key
            // becomes "null".
            copy.put(String.valueOf(entry.getKey()), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", ts=" + ts + ", values=" + values + "}";
    }
}
