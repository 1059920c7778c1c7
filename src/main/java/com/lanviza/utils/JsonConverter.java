/*
 * Converts Java collections and Android Bundles into org.json values. The Map and Bundle
 * converters walk their keys, recursively turn nested List, Map and Bundle values into JSONArray
 * or JSONObject, and put everything else in unchanged. A value that JSONObject.put rejects is
 * dropped without affecting the other keys.
 */
package com.lanviza.utils;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConverter {

    public static JSONArray toJsonArray(Set set) {
        // A null set gives null, while the List overload below dereferences its argument directly.
        if (set == null) return null;

        JSONArray array = new JSONArray();
        for (Object element : set) {
            // Elements are added as they are; nested collections inside a set or list are not
            // converted.
            array.put(element);
        }

        return array;
    }

    public static JSONArray toJsonArray(List list) {
        JSONArray array = new JSONArray();
        for (Object element : list) {
            array.put(element);
        }

        return array;
    }

    public static JSONObject toJsonObject(Map<String, Object> properties) {
        JSONObject json = new JSONObject();

        Set<String> keys = properties.keySet();
        for (String key : keys) {
            Object value = properties.get(key);
            // Only List, Map and Bundle are converted, so a Set value reaches put unchanged.
            if (value instanceof List) {
                value = JsonConverter.toJsonArray((List) value);
            } else if (value instanceof Map) {
                value = JsonConverter.toJsonObject((Map<String, Object>) value);
            } else if (value instanceof Bundle) {
                value = JsonConverter.toJsonObject((Bundle) value);
            }

            try {
                // On Android, put with a null value removes the key, so null entries end up absent
                // from the result.
                json.put(key, value);
            } catch (Throwable t) {
                // no prob
            }
        }

        return json;
    }

    public static JSONObject toJsonObject(Bundle bundle) {
        // Returns null for a null Bundle; this is also what a nested null value produces through
        // the recursive call.
        if (null == bundle) return null;

        JSONObject json = new JSONObject();

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof List) {
                value = JsonConverter.toJsonArray((List) value);
            } else if (value instanceof Map) {
                value = JsonConverter.toJsonObject((Map<String, Object>) value);
            } else if (value instanceof Bundle) {
                value = JsonConverter.toJsonObject((Bundle) value);
            }

            try {
                json.put(key, value);
            } catch (Throwable t) {
                // no prob
            }
        }

        return json;
    }
}
