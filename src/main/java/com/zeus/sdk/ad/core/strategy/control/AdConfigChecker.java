/*
 * Tells whether channels have params, by checking the config's 'channels' entries through
 * PluginTools.getDefaultAdParams.
 */
package com.zeus.sdk.ad.core.strategy.control;

import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.tool.PluginTools;

/**
 * Tells whether the ad config has params for a channel.
 */
public class AdConfigChecker {
    public static boolean hasAdConfig(AdChannel channel) {
        return PluginTools.getDefaultAdParams(channel) != null;
    }

    /**
     * True when one of the loaded channels has params.
     */
    public static boolean hasAdConfig() {
        // Reads the static list that ChannelState.addChannel fills, so this is false before any
        // channel is added. An empty entry such as {} still counts as config.
        for (AdChannel channel : ChannelState.getChannels()) {
            if (hasAdConfig(channel)) {
                return true;
            }
        }
        return false;
    }
}
