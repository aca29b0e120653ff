package com.lordevel.checkcapture.util;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * The parameters of one capture session that go with every analytics hit.
 */
public class CheckCaptureSessionData {
    /** Tracker field of the caller's id (user id) */
    public static final String FIELD_ID = "&uid";
    /** Tracker field of the device model (first custom dimension) */
    public static final String FIELD_DEVICE_MODEL = "&cd1";

    private final String id;

    public CheckCaptureSessionData(Context context, String id) {
        this.id = id;
    }

    public HashMap<String, String> getAnalyticsSessionParameters() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(FIELD_ID, id);
        parameters.put(FIELD_DEVICE_MODEL, Build.MODEL);
        return parameters;
    }
}
