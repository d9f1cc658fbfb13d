/*
 * Native icon requests report failures here as a code and a message.
 */
package com.zeus.sdk.ad.base;

public interface INativeIconAdListener {
    void onAdError(int code, String msg);
}
