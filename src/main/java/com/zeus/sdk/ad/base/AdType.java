/*
 * Request kinds; name() is compared with the config's 'positions' lists.
 */
package com.zeus.sdk.ad.base;

/**
 * The kinds of ad request; NONE stands for all of them when closing.
 */
public enum AdType {
    NONE, BANNER, NATIVE_BANNER, INTERSTITIAL, INTERSTITIAL_VIDEO, NATIVE, NATIVE_ICON, VIDEO, EXIT
}
