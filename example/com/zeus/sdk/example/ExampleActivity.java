/*
 * Starts the SDK from an activity's onCreate, then sends one banner, one interstitial and one
 * native request through AdPluginManager. AresSDK.init has to come first, because the manager
 * loads its plug-ins from that config when it is built and reads the fallback and Hermes switches
 * from it. Every ad event reaches the sink lambda, which logs the channel, callback type, code, ad
 * type and placement.
 */
package com.zeus.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.core.strategy.control.ChannelState;
import com.zeus.sdk.ad.plugin.AdPluginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's activity: starts the SDK with the stand-in plug-ins of stubs/, then asks for a banner,
 * an interstitial and a native ad. TT_AD has no fill, so its requests fall back to the others.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "ExampleActivity";
    /**
     * Plug-in ids map to class names, and org.json accepts the single quotes.
     */
    private static final String CONFIG = "{'plugins': {'10': 'com.zeus.sdk.ad.stub.TtAd',"
            + " '11': 'com.zeus.sdk.ad.stub.GdtAd', '13': 'com.zeus.sdk.ad.stub.HermesAd'},"
            + " 'hermesAd': true, 'fallback': true, 'channels': {'TT_AD': {'fill': 'false'}}}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AresSDK.getInstance().init(this, new JSONObject(CONFIG));
        } catch (JSONException e) {
            // Without a parsed config no plug-in can load, so a bad CONFIG fails the start.
            throw new IllegalStateException(e);
        }
        AdPluginManager manager = new AdPluginManager(new ChannelState(),
                (channel, type, code, msg, adType, placementId, isForeground) ->
                        Log.i(TAG, "[ad event] " + channel + " " + type + " " + code + " " + adType + " " + placementId));
        manager.requestBanner(this, Gravity.BOTTOM, "banner_main");
        manager.scheduleBannerCheck();
        if (manager.prepareInterstitialAd(this, "interstitial_main")) {
            manager.requestInterstitialAd(this, "interstitial_main");
        }
        manager.requestNativeAdAt(this, "native_main", false, 20, 40, 280, 200,
                (code, msg) -> Log.i(TAG, "[native error] " + code + " " + msg));
    }
}
