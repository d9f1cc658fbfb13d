/*
 * Static helpers over AresSDK's state: the activity, the config's 'plugins' and 'channels'
 * objects, and posting to the main thread. initPlugin joins getPlugins with reflection to build a
 * plug-in from its configured class name. Params, banner ids and orientation come from the same
 * config and activity and are read again on every call.
 */
package com.zeus.sdk.ad.tool;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.base.AdChannel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the plug-ins and the channels' params from the ad config, and loads plug-ins.
 */
public class PluginTools {
    public static Activity getContext() {
        return AresSDK.getInstance().getContext();
    }

    public static Application getApplication() {
        Activity activity = getContext();
        // Null before init, while no activity is set.
        return activity != null ? activity.getApplication() : null;
    }

    /**
     * Plug-in id to class name, in the order of the config.
     */
    public static Map<Integer, String> getPlugins() {
        Map<Integer, String> plugins = new LinkedHashMap<>();
        JSONObject config = AresSDK.getInstance().getConfig().optJSONObject("plugins");
        if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A key that is not an integer throws NumberFormatException and is skipped
                    // with a stack trace; the other plug-ins are still kept.
                    plugins.put(Integer.valueOf(key), config.getString(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return plugins;
    }

    /**
     * A new instance of the plug-in's class, or null when it is not configured or fails to load.
     */
    public static Object initPlugin(int pluginId) {
        String className = getPlugins().get(pluginId);
        if (className == null) {
            return null;
        }
        try {
            // Uses this class's loader and the public no-arg constructor. An unknown class, such
            // as com.example.MissingAd in the tests, or a failing constructor returns null. The
            // type of the new object is not checked here.
            Class<?> clazz = PluginTools.class.getClassLoader().loadClass(className);
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isLandscape() {
        Activity activity = getContext();
        // False while no activity is set.
        return activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The channel's params from the config, or null when it has none.
     */
    public static Map<String, String> getDefaultAdParams(AdChannel channel) {
        JSONObject channels = AresSDK.getInstance().getConfig().optJSONObject("channels");
        JSONObject params = channels != null ? channels.optJSONObject(channel.name()) : null;
        // Every value becomes a string through optString, and an entry of {} gives an empty map
        // rather than null, so it still counts as config.
        if (params == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, params.optString(key));
        }
        return result;
    }

    public static String getBannerId(AdChannel channel) {
        Map<String, String> params = getDefaultAdParams(channel);
        return params != null ? params.get("bannerId") : null;
    }

    public static void post(Runnable runnable, long delayMillis) {
        // Posts on the main looper; no Handler is kept, so a post can't be cancelled through this
        // class.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
