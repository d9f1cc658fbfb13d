/*
 * The callback kinds; ChannelCallbackHelper records the latest one for each ad type.
 */
package com.zeus.sdk.ad.base;

/**
 * What a plug-in reports about an ad.
 */
public enum AdCallbackType {
    SHOW_AD, CLICK_AD, CLOSE_AD, ERROR_AD
}
