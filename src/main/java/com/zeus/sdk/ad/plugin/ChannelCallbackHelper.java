/*
 * A single hub between the plug-ins and the current manager. Each callback is recorded for its ad
 * type and then forwarded to the InnerCallbackListener that was set last. The retry tasks read
 * this record when they fire, and the setters let callers record a type without sending an event.
 */
package com.zeus.sdk.ad.plugin;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the callbacks of every plug-in, keeps the latest callback type of each ad type and hands
 * the callbacks on to the manager's listener.
 */
public class ChannelCallbackHelper {
    private static final ChannelCallbackHelper INSTANCE = new ChannelCallbackHelper();

    /**
     * There is only one listener: setting a new one replaces the old, so every plug-in's callbacks
     * go to the newest.
     */
    private InnerCallbackListener listener;
    private final Map<AdType, AdCallbackType> currentCallbackTypes = new HashMap<>();

    private ChannelCallbackHelper() {
    }

    public static ChannelCallbackHelper getInstance() {
        return INSTANCE;
    }

    public void setAdInnerCallbackListener(InnerCallbackListener listener) {
        this.listener = listener;
    }

    public void onAdCallback(AdChannel channel, AdCallbackType type, int code, String msg, AdType adType,
                             String placementId, boolean isForeground) {
        // The type is recorded before forwarding, so a fallback started inside the listener
        // already sees it; a null adType is stored under the null key.
        currentCallbackTypes.put(adType, type);
        if (listener != null) {
            listener.onAdCallback(channel, type, code, msg, adType, placementId, isForeground);
        }
    }

    public void setCurrentCallbackType(AdType adType, AdCallbackType type) {
        currentCallbackTypes.put(adType, type);
    }

    /**
     * Sets the same callback type for every ad type.
     */
    public void setCurrentCallbackType(AdCallbackType type) {
        for (AdType adType : AdType.values()) {
            currentCallbackTypes.put(adType, type);
        }
    }

    public AdCallbackType getCurrentCallbackType(AdType adType) {
        // Null for a type that was never recorded.
        return currentCallbackTypes.get(adType);
    }
}
