/*
 * Splash requests report failures here as a message only, with no code.
 */
package com.zeus.sdk.ad.base;

public interface ISplashAdListener {
    void onAdFailed(String msg);
}
