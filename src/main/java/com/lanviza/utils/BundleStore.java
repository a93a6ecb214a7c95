/*
 * Hands out increasing integer ids for bundles from one process-wide instance and keeps each
 * bundle until it is removed by its id.
 */
package com.lanviza.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps feedback bundles by id, so the feedback screen can load one from its intent's extra.
 */
public class BundleStore {

    private static final BundleStore INSTANCE = new BundleStore();

    private final Map<Integer, HashMap<String, Object>> bundles = new ConcurrentHashMap<>();
    /**
     * Ids start at 1; getAndIncrement gives each concurrent store call a distinct id.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static BundleStore getInstance() {
        return INSTANCE;
    }

    public int store(HashMap<String, Object> bundle) {
        int id = nextId.getAndIncrement();
        bundles.put(id, bundle);
        return id;
    }

    public HashMap<String, Object> get(int id) {
        // Returns null for an unknown or removed id; reading does not remove the bundle.
        return bundles.get(id);
    }

    public void remove(Integer id) {
        // The null check matters because ConcurrentHashMap throws on a null key.
        if (id != null) {
            bundles.remove(id);
        }
    }
}
