/*
 * Stand-in for the ad networks' SDKs: the shared base of the stand-in plug-ins. An ad is a
 * TextView "<CHANNEL> <kind> <placementId>" in its container, or an AlertDialog with that text.
 * The channel's config param "fill" == "false" means no fill.
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zeus.core.utils.LogUtils;
import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IExitAdListener;
import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.base.INativeIconAdListener;
import com.zeus.sdk.ad.base.ISplashAdListener;
import com.zeus.sdk.ad.plugin.ChannelCallbackHelper;
import com.zeus.sdk.ad.plugin.IAd;
import com.zeus.sdk.ad.tool.PluginTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StubAd implements IAd {
    static final int NO_FILL = 1000;

    private final AdChannel channel;
    private final Map<View, AdType> views = new LinkedHashMap<>();
    private final Map<AlertDialog, AdType> dialogs = new LinkedHashMap<>();
    private int nativeWidth;
    private int nativeHeight;

    protected StubAd(AdChannel channel) {
        this.channel = channel;
    }

    @Override
    public AdChannel getAdChannel() {
        return channel;
    }

    @Override
    public void init() {
        LogUtils.d(channel.name(), "init");
    }

    @Override
    public void exit() {
        closeAd(AdType.NONE);
    }

    private boolean hasFill() {
        Map<String, String> params = PluginTools.getDefaultAdParams(channel);
        return params == null || !"false".equals(params.get("fill"));
    }

    private void report(AdCallbackType type, String msg, AdType adType, String placementId, boolean isForeground) {
        ChannelCallbackHelper.getInstance().onAdCallback(channel, type, type == AdCallbackType.ERROR_AD ? NO_FILL : 0,
                msg, adType, placementId, isForeground);
    }

    /**
     * Reports the error and answers false when there is no fill.
     */
    private boolean filled(AdType adType, String placementId, boolean isForeground) {
        if (!hasFill()) {
            report(AdCallbackType.ERROR_AD, "no fill", adType, placementId, isForeground);
            return false;
        }
        return true;
    }

    /**
     * Adds the ad's TextView to the container (the activity's content view when there is none).
     * Returns false, after reporting the error, when there is no fill.
     */
    private boolean showInContainer(Activity activity, ViewGroup container, AdType adType, String kind,
                                    String placementId, boolean isForeground) {
        if (!filled(adType, placementId, isForeground)) {
            return false;
        }
        ViewGroup parent = container != null ? container : activity.findViewById(android.R.id.content);
        TextView view = new TextView(activity);
        view.setText(channel + " " + kind + " " + placementId);
        if (adType == AdType.NATIVE && nativeWidth > 0 && nativeHeight > 0) {
            parent.addView(view, new ViewGroup.LayoutParams(nativeWidth, nativeHeight));
        } else {
            parent.addView(view);
        }
        parent.setVisibility(View.VISIBLE);
        views.put(view, adType);
        report(AdCallbackType.SHOW_AD, "show", adType, placementId, isForeground);
        return true;
    }

    private void showDialog(Activity activity, AdType adType, String kind, String placementId, boolean isForeground) {
        if (filled(adType, placementId, isForeground)) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(channel + " " + kind + " " + placementId).show();
            dialogs.put(dialog, adType);
            report(AdCallbackType.SHOW_AD, "show", adType, placementId, isForeground);
        }
    }

    /**
     * Closes the ads of one type; NONE or null closes all.
     */
    @Override
    public void closeAd(AdType adType) {
        for (Map.Entry<View, AdType> entry : new ArrayList<>(views.entrySet())) {
            if (closes(adType, entry.getValue())) {
                View view = entry.getKey();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                views.remove(view);
            }
        }
        for (Map.Entry<AlertDialog, AdType> entry : new ArrayList<>(dialogs.entrySet())) {
            if (closes(adType, entry.getValue())) {
                entry.getKey().dismiss();
                dialogs.remove(entry.getKey());
            }
        }
    }

    private static boolean closes(AdType closing, AdType adType) {
        return closing == null || closing == AdType.NONE || closing == adType;
    }

    @Override
    public boolean onBackPressed() {
        for (AlertDialog dialog : dialogs.keySet()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setNativeAdSize(int width, int height) {
        nativeWidth = width;
        nativeHeight = height;
    }

    @Override
    public void showBannerAd(Activity activity, ViewGroup container, String placementId, boolean isForeground) {
        showInContainer(activity, container, AdType.BANNER, "banner", placementId, isForeground);
    }

    @Override
    public void showNativeBannerAd(Activity activity, ViewGroup container, String placementId, boolean isForeground) {
        showInContainer(activity, container, AdType.NATIVE_BANNER, "native banner", placementId, isForeground);
    }

    @Override
    public void showInterstitialAd(Activity activity, String placementId, boolean isForeground) {
        showDialog(activity, AdType.INTERSTITIAL, "interstitial", placementId, isForeground);
    }

    @Override
    public void showInterstitialVideoAd(Activity activity, String placementId, boolean isForeground) {
        showDialog(activity, AdType.INTERSTITIAL_VIDEO, "interstitial video", placementId, isForeground);
    }

    @Override
    public void showNativeAd(Activity activity, ViewGroup container, String placementId, boolean isForeground,
                             INativeAdListener listener) {
        if (!showInContainer(activity, container, AdType.NATIVE, "native", placementId, isForeground) && listener != null) {
            listener.onAdError(NO_FILL, "no fill");
        }
    }

    @Override
    public void showNativeIconAd(Activity activity, ViewGroup container, String placementId, boolean isForeground,
                                 INativeIconAdListener listener) {
        if (!showInContainer(activity, container, AdType.NATIVE_ICON, "icon", placementId, isForeground) && listener != null) {
            listener.onAdError(NO_FILL, "no fill");
        }
    }

    @Override
    public void showVideoAd(Activity activity, ViewGroup container, String placementId, boolean isForeground) {
        showInContainer(activity, container, AdType.VIDEO, "video", placementId, isForeground);
    }

    /**
     * AdType has no splash type: splash ads are reported under NONE.
     */
    @Override
    public void showSplashAd(Activity activity, Class<Activity> homeIntentActivity, ViewGroup container,
                             int verticalOffset, String posId, ISplashAdListener listener) {
        if (!showInContainer(activity, container, AdType.NONE, "splash", posId, true) && listener != null) {
            listener.onAdFailed("no fill");
        }
    }

    @Override
    public void showNativeSplashAd(Activity activity, Class<Activity> homeIntentActivity, ViewGroup container,
                                   int verticalOffset, String posId, ISplashAdListener listener) {
        if (!showInContainer(activity, container, AdType.NONE, "native splash", posId, true) && listener != null) {
            listener.onAdFailed("no fill");
        }
    }

    @Override
    public void showExitAd(Activity activity, String placementId, IExitAdListener listener) {
        showDialog(activity, AdType.EXIT, "exit", placementId, false);
    }

    @Override
    public boolean hasInterstitialAd(Activity activity, String placementId) {
        return hasFill();
    }

    @Override
    public boolean hasNativeAd(Activity activity, String placementId) {
        return hasFill();
    }

    @Override
    public boolean hasVideoAd(Activity activity, String placementId) {
        return hasFill();
    }

    @Override
    public void hideNativeAd() {
        hideViews(AdType.NATIVE);
    }

    @Override
    public void hideNativeIconAd() {
        hideViews(AdType.NATIVE_ICON);
    }

    private void hideViews(AdType adType) {
        for (Map.Entry<View, AdType> entry : views.entrySet()) {
            if (entry.getValue() == adType) {
                entry.getKey().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNativeAdClick(View view) {
        report(AdCallbackType.CLICK_AD, "click", AdType.NATIVE, null, false);
    }

    @Override
    public void onNativeAdShow(View view) {
        report(AdCallbackType.SHOW_AD, "show", AdType.NATIVE, null, false);
    }
}
