/*
 * Each plug-in class implements this; it is built by class name through its public no-arg
 * constructor, and then init is called. The show methods take the activity, an optional container,
 * the placement id and the foreground flag, and they report results later through
 * ChannelCallbackHelper instead of return values. The has methods answer readiness for one
 * placement.
 */
package com.zeus.sdk.ad.plugin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IExitAdListener;
import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.base.INativeIconAdListener;
import com.zeus.sdk.ad.base.ISplashAdListener;

/**
 * An ad-channel plug-in, loaded by AdPluginManager. Plug-ins report their shows, clicks, closes
 * and errors through ChannelCallbackHelper.
 */
public interface IAd {
    AdChannel getAdChannel();

    void init();

    void exit();

    /**
     * Closes the ads of one type; AdType.NONE closes all.
     */
    void closeAd(AdType adType);

    /**
     * Returns true when the back press was used by an ad.
     */
    boolean onBackPressed();

    /**
     * The tests expect the width to become the native ad view's layout width, 300 even inside a
     * 280-wide host.
     */
    void setNativeAdSize(int width, int height);

    void showBannerAd(Activity activity, ViewGroup container, String placementId, boolean isForeground);

    void showNativeBannerAd(Activity activity, ViewGroup container, String placementId, boolean isForeground);

    void showInterstitialAd(Activity activity, String placementId, boolean isForeground);

    void showInterstitialVideoAd(Activity activity, String placementId, boolean isForeground);

    /**
     * The listener gets error codes as the sink does; TT_AD with no fill is expected to give 1000
     * here.
     */
    void showNativeAd(Activity activity, ViewGroup container, String placementId, boolean isForeground,
                      INativeAdListener listener);

    void showNativeIconAd(Activity activity, ViewGroup container, String placementId, boolean isForeground,
                          INativeIconAdListener listener);

    void showVideoAd(Activity activity, ViewGroup container, String placementId, boolean isForeground);

    /**
     * homeIntentActivity may be null, as it is in the tests.
     */
    void showSplashAd(Activity activity, Class<Activity> homeIntentActivity, ViewGroup container,
                      int verticalOffset, String posId, ISplashAdListener listener);

    void showNativeSplashAd(Activity activity, Class<Activity> homeIntentActivity, ViewGroup container,
                            int verticalOffset, String posId, ISplashAdListener listener);

    void showExitAd(Activity activity, String placementId, IExitAdListener listener);

    boolean hasInterstitialAd(Activity activity, String placementId);

    boolean hasNativeAd(Activity activity, String placementId);

    boolean hasVideoAd(Activity activity, String placementId);

    void hideNativeAd();

    void hideNativeIconAd();

    /**
     * The view is one the plug-in placed; the tests expect CLICK_AD and SHOW_AD events with code
     * 0.
     */
    void onNativeAdClick(View view);

    void onNativeAdShow(View view);
}
