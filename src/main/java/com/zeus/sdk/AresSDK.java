/*
 * One process-wide instance holds the activity and JSON config given to init, and the other
 * classes read both from it. Before init the activity is null and the config is an empty object,
 * so every opt lookup returns its default.
 */
package com.zeus.sdk;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The SDK's start: keeps the activity and the ad config.
 */
public class AresSDK {
    private static final AresSDK INSTANCE = new AresSDK();

    private Activity activity;
    private JSONObject config = new JSONObject();

    private AresSDK() {
    }

    public static AresSDK getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, JSONObject config) {
        this.activity = activity;
        this.config = config;
    }

    public Activity getContext() {
        return activity;
    }

    public JSONObject getConfig() {
        return config;
    }
}
