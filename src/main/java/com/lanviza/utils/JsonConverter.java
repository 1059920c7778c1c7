package com.lanviza.utils;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConverter {

    public static JSONArray toJsonArray(Set extraMeta) {
        // A null set gives null. Elements are put as they are, without nested conversion.
        if (extraMeta == null) return null;

        JSONArray array = new JSONArray();
        for (Object key : extraMeta) {
            array.put(key);
        }

        return array;
    }

    public static JSONArray toJsonArray(List disabledTrackers) {
        // List elements are not converted, so a Map or Bundle inside the list is put as a raw
        // object.
        JSONArray array = new JSONArray();
        for (Object key : disabledTrackers) {
            array.put(key);
        }

        return array;
    }

    public static JSONObject toJsonObject(Map<String, Object> properties) {
        JSONObject o = new JSONObject();

        Set<String> keys = properties.keySet();
        for (String key : keys) {
            Object object = properties.get(key);
            // Lists, Maps and Bundles are converted recursively. Other values go to JSONObject.put
            // unchanged. A nested Map is assumed to have String keys.
            if (object instanceof List) {
                object = JsonConverter.toJsonArray((List) object);
            } else if (object instanceof Map) {
                object = JsonConverter.toJsonObject((Map<String, Object>) object);
            } else if (object instanceof Bundle) {
                object = JsonConverter.toJsonObject((Bundle) object);
            }

            // A value that put rejects, such as a non-finite double, is dropped and the remaining
            // keys still go in. A null value leaves the key out.
            try {
                o.put(key, object);
            } catch (Throwable t) {
                // no prob
            }
        }

        return o;
    }

    public static JSONObject toJsonObject(Bundle bundle) {
        // A null bundle gives null. Its values get the same handling as in the Map overload.
        if (null == bundle) return null;

        JSONObject o = new JSONObject();

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object object = bundle.get(key);
            if (object instanceof List) {
                object = JsonConverter.toJsonArray((List) object);
            } else if (object instanceof Map) {
                object = JsonConverter.toJsonObject((Map<String, Object>) object);
            } else if (object instanceof Bundle) {
                object = JsonConverter.toJsonObject((Bundle) object);
            }

            try {
                o.put(key, object);
            } catch (Throwable t) {
                // no prob
            }
        }

        return o;
    }
}
