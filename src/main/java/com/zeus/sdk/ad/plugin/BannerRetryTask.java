/*
 * A delayed banner check that reads the banner's last recorded callback type from the shared
 * ChannelCallbackHelper.
 */
package com.zeus.sdk.ad.plugin;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdType;

/**
 * Posted by scheduleBannerCheck: tries the next banner channel unless the banner was closed.
 */
public class BannerRetryTask implements Runnable {
    private final AdPluginManager manager;

    public BannerRetryTask(AdPluginManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // A null or SHOW_AD type also passes the check, but after SHOW_AD the banner cache has
        // already been reset.
        if (ChannelCallbackHelper.getInstance().getCurrentCallbackType(AdType.BANNER) != AdCallbackType.CLOSE_AD) {
            manager.requestNextBanner();
        }
    }
}
