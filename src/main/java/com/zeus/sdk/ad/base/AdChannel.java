/*
 * Channel identities; PluginTools looks up each channel's params by its name().
 */
package com.zeus.sdk.ad.base;

/**
 * The ad networks that a plug-in can serve.
 */
public enum AdChannel {
    UC_AD, GDT_AD, HERMES_AD, OPPO_AD, TT_AD
}
