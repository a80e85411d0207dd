package com.belrazo.sdk.common.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The controllers the host created, by the id of what they control (a binder, a meet) and a key
 * naming the kind ("ChatController", "MeetSessionController"), so SDK screens can reach the
 * host's listeners.
 */
public class ActionListenerManager {
    private static ActionListenerManager sInstance;

    private final Map<String, Object> objects = new HashMap<>();

    public static synchronized ActionListenerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActionListenerManager();
        }
        return sInstance;
    }

    public synchronized void putObject(String id, String key, Object object) {
        objects.put(key + "/" + id, object);
    }

    public synchronized Object getObject(String id, String key) {
        return objects.get(key + "/" + id);
    }

    /** Removes the entry only while it still holds object. */
    public synchronized void removeObject(String id, String key, Object object) {
        objects.remove(key + "/" + id, object);
    }
}
