/*
 * ChannelState.getStrategy derives this from which kinds of plug-in loaded.
 */
package com.zeus.sdk.ad.core.strategy;

/**
 * PROFITABILITY selects the ad-network channels first, NON_PROFITABILITY the Hermes channel.
 */
public enum AdStrategy {
    PROFITABILITY, NON_PROFITABILITY
}
