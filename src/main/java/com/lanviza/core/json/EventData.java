package com.lanviza.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose string put throws no checked exception. A null key is ignored and a null
 * value removes the key, as JSONObject.put does.
 */
public class EventData extends JSONObject {

    public EventData() {
        super();
    }

    /**
     * Returns this so calls chain, for example new EventData().put("a", "1").put("b", "2").
     */
    public EventData put(String key, String value) {
        if (key == null) return this;
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // cannot happen for a non-null key and a String value
        }
        return this;
    }
}
