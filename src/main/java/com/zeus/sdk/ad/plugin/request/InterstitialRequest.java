/*
 * A holder, filled through its setters, for one queued interstitial attempt: the channel to try
 * plus the caller's placement id and foreground flag. Unlike BannerRequest it has no position, and
 * unset fields stay null or false.
 */
package com.zeus.sdk.ad.plugin.request;

import com.zeus.sdk.ad.base.AdChannel;

/**
 * A queued interstitial request for a fallback channel.
 */
public class InterstitialRequest {
    private AdChannel channel;
    private String placementId;
    private boolean foreground;

    public AdChannel getChannel() {
        return channel;
    }

    public void setChannel(AdChannel channel) {
        this.channel = channel;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
