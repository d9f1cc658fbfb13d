/*
 * Native requests report failures here as a code and a message.
 */
package com.zeus.sdk.ad.base;

public interface INativeAdListener {
    void onAdError(int code, String msg);
}
