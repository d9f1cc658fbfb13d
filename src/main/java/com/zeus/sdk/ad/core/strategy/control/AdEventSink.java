/*
 * It has one method, so callers pass a lambda. InnerCallbackListener calls it last, with the
 * plug-in's arguments unchanged, after any fallback request the event caused.
 */
package com.zeus.sdk.ad.core.strategy.control;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;

/**
 * Handed in by AdPluginManager's caller: receives every ad event of the plug-ins.
 */
public interface AdEventSink {
    void onAdEvent(AdChannel channel, AdCallbackType type, int code, String msg, AdType adType,
                   String placementId, boolean isForeground);
}
