package com.lanviza.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from sequential integer ids to property maps.
 */
public class ObjectRegistry {

    private static ObjectRegistry instance;
    private final Map<Integer, Map<String, Object>> localRegistry = Collections.synchronizedMap(new HashMap<Integer, Map<String, Object>>());
    private int nextId = 0;

    /**
     * Double-checked lazy creation of the single instance.
     */
    public static ObjectRegistry getInstance() {
        if (instance == null) {
            synchronized (ObjectRegistry.class) {
                if (instance == null) {
                    instance = new ObjectRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Ids start at 0 and grow by one. The lock covers the counter and the map locks itself; removed
     * ids are never handed out again.
     */
    public int register(Map<String, Object> properties) {
        int id;

        synchronized (this) {
            id = nextId;
            this.nextId++;
        }

        localRegistry.put(id, properties);

        return id;
    }

    public Map<String, Object> get(Integer id) {
        return localRegistry.get(id);
    }

    public void remove(Integer id) {
        localRegistry.remove(id);
    }

    public int size() {
        return localRegistry.size();
    }

}
