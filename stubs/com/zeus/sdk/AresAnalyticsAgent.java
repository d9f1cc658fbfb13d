/*
 * Stand-in for the analytics service's agent: it only logs each event id.
 */
package com.zeus.sdk;

import com.zeus.core.utils.LogUtils;

public class AresAnalyticsAgent {
    private static final String TAG = "AresAnalyticsAgent";

    public static void onEvent(String eventId) {
        LogUtils.d(TAG, "[event] " + eventId);
    }
}
