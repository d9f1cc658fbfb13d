/*
 * A delayed interstitial check that reads the shared helper's record.
 */
package com.zeus.sdk.ad.plugin;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdType;

/**
 * Posted by scheduleInterstitialCheck: tries the next interstitial channel unless the
 * interstitial was closed.
 */
public class InterstitialRetryTask implements Runnable {
    private final AdPluginManager manager;

    public InterstitialRetryTask(AdPluginManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Only the INTERSTITIAL entry counts, so a CLOSE_AD recorded under INTERSTITIAL_VIDEO
        // doesn't stop it; null or SHOW_AD lets it run.
        if (ChannelCallbackHelper.getInstance().getCurrentCallbackType(AdType.INTERSTITIAL) != AdCallbackType.CLOSE_AD) {
            manager.requestNextInterstitial();
        }
    }
}
