/*
 * Stand-in for Google Tag Manager's data layer (com.google.android.gms.tagmanager.DataLayer):
 * the variables pushed so far.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataLayer {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void push(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }
}
