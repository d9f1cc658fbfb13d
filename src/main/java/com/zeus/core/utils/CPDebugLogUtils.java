/*
 * Sends debug and error lines to android.util.Log under the one fixed tag CPDebug.
 */
package com.zeus.core.utils;

import android.util.Log;

/**
 * Debug log of the channel plug-ins, under one tag.
 */
public class CPDebugLogUtils {
    private static final String TAG = "CPDebug";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
