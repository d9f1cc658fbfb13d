/*
 * Combines per-instance load flags, which choose the strategy, with static state that every
 * instance shares: the loaded channel list and the config switches read through AresSDK.
 */
package com.zeus.sdk.ad.core.strategy.control;

import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.core.strategy.AdStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Which channels loaded, and the strategy that follows from it.
 */
public class ChannelState {
    /**
     * Static, so it outlives a manager and keeps growing across starts in one process; addChannel
     * keeps the first-added order without duplicates.
     */
    private static final List<AdChannel> channels = new ArrayList<>();

    private boolean hermesAdLoaded;
    private boolean channelAdLoaded;

    public void setHermesAdLoaded(boolean hermesAdLoaded) {
        this.hermesAdLoaded = hermesAdLoaded;
    }

    public void setChannelAdLoaded(boolean channelAdLoaded) {
        this.channelAdLoaded = channelAdLoaded;
    }

    /**
     * Hermes is chosen only when no other channel loaded.
     */
    public AdStrategy getStrategy() {
        // Example: Hermes alone gives NON_PROFITABILITY, while Hermes with another channel, or
        // nothing loaded, gives PROFITABILITY.
        if (hermesAdLoaded && !channelAdLoaded) {
            return AdStrategy.NON_PROFITABILITY;
        }
        return AdStrategy.PROFITABILITY;
    }

    public static boolean isHermesAdEnabled() {
        // An absent key reads as false.
        return AresSDK.getInstance().getConfig().optBoolean("hermesAd", false);
    }

    public static boolean isFallbackEnabled() {
        return AresSDK.getInstance().getConfig().optBoolean("fallback", false);
    }

    public static void addChannel(AdChannel channel) {
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    public static List<AdChannel> getChannels() {
        return channels;
    }
}
