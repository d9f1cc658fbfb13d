/*
 * One is built per manager and reached through ChannelCallbackHelper. For each callback it first
 * updates the manager's fallback state, then forwards everything unchanged to manager.eventSink,
 * so the sink sees an error only after the next channel has been asked.
 */
package com.zeus.sdk.ad.plugin;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;

/**
 * Turns the plug-ins' callbacks into the manager's fallbacks, then passes them to its event sink.
 */
public class InnerCallbackListener {
    private final AdPluginManager manager;

    public InnerCallbackListener(AdPluginManager manager) {
        this.manager = manager;
    }

    public void onAdCallback(AdChannel channel, AdCallbackType type, int code, String msg, AdType adType,
                             String placementId, boolean isForeground) {
        // A null adType skips both branches and is only forwarded.
        if (type == AdCallbackType.SHOW_AD && adType != null) {
            // The ad showed: its type's fallbacks are no longer needed.
            manager.resetCache(adType);
        } else if (type == AdCallbackType.ERROR_AD && adType != null) {
            // INTERSTITIAL_VIDEO shares the interstitial queue; errors of other types are only
            // forwarded.
            switch (adType) {
                case BANNER:
                    manager.requestNextBanner();
                    break;
                case INTERSTITIAL:
                case INTERSTITIAL_VIDEO:
                    manager.requestNextInterstitial();
                    break;
                case NATIVE:
                    manager.requestNextNative();
                    break;
                default:
                    break;
            }
        }
        // With a null sink the event is dropped.
        if (manager.eventSink != null) {
            manager.eventSink.onAdEvent(channel, type, code, msg, adType, placementId, isForeground);
        }
    }
}
