/*
 * Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.TagManager), whose library is
 * not served and whose container server can't be had: a container's values are the data layer's
 * variables, and loading a container answers at once.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;

public class TagManager {
    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private boolean verboseLogging;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verboseLogging = enabled;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        if (verboseLogging) {
            android.util.Log.v("GoogleTagManager", "Loading container " + containerId);
        }
        return PendingResults.immediatePendingResult(new ContainerHolder(new Container(dataLayer)));
    }
}
