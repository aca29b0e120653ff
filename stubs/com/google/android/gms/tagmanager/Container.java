/*
 * Stand-in for a Google Tag Manager container (com.google.android.gms.tagmanager.Container): its
 * values are the data layer's variables, "" and false when unset.
 */
package com.google.android.gms.tagmanager;

public class Container {
    private final DataLayer dataLayer;

    Container(DataLayer dataLayer) {
        this.dataLayer = dataLayer;
    }

    public String getString(String key) {
        Object value = dataLayer.get(key);
        return value == null ? "" : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = dataLayer.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
