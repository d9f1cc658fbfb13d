/*
 * A holder, filled through its setters, for one queued native attempt. It keeps the caller's
 * container and listener, so a fallback channel shows into the same container and reports to the
 * same listener; unset fields stay null or false.
 */
package com.zeus.sdk.ad.plugin.request;

import android.view.ViewGroup;

import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.INativeAdListener;

/**
 * A queued native request for a fallback channel, with the caller's container and listener.
 */
public class NativeRequest {
    private AdChannel channel;
    private String placementId;
    private boolean foreground;
    /**
     * The tests expect the fallback's ad to appear in this same container after the first
     * channel's error, with that error's 1000 already given to the listener.
     */
    private ViewGroup container;
    private INativeAdListener listener;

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

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public INativeAdListener getListener() {
        return listener;
    }

    public void setListener(INativeAdListener listener) {
        this.listener = listener;
    }
}
