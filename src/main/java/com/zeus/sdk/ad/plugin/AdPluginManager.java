/*
 * Routes each ad request to one of the ad-channel plugins loaded at construction, and remembers
 * the chosen plugin in currentAd. The constructor registers an InnerCallbackListener and then runs
 * initPlugins, which creates each supported plugin, calls its init() and files its channel under
 * either the profitability list or the non-profitability list. Request and readiness methods take
 * the first channel of the list that the ChannelState strategy names. They queue requests for the
 * other loaded channels so requestNextBanner, requestNextInterstitial and requestNextNative can
 * retry with them, and they build per-activity containers over the activity content or in a
 * separate window. Readiness checks set per-type requestFlags so the next show call keeps the
 * channel they found; release tears all of this down.
 */
package com.zeus.sdk.ad.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zeus.core.utils.CPDebugLogUtils;
import com.zeus.core.utils.LogUtils;
import com.zeus.sdk.AresAnalyticsAgent;
import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.AresAdSdk;
import com.zeus.sdk.ad.core.strategy.AdStrategy;
import com.zeus.sdk.ad.core.strategy.control.AdConfigChecker;
import com.zeus.sdk.ad.core.strategy.control.AdEventSink;
import com.zeus.sdk.ad.core.strategy.control.ChannelState;
import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IExitAdListener;
import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.base.INativeIconAdListener;
import com.zeus.sdk.ad.base.ISplashAdListener;
import com.zeus.sdk.ad.plugin.request.BannerRequest;
import com.zeus.sdk.ad.plugin.request.InterstitialRequest;
import com.zeus.sdk.ad.plugin.request.NativeRequest;
import com.zeus.sdk.ad.tool.PluginTools;
import com.zeus.sdk.ad.tool.ScreenUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 插件管理
 */

public class AdPluginManager {
    /**
     * Log tag passed to LogUtils in every request and selection trace of this class.
     */
    static final String TAG = "com.zeus.sdk.ad.plugin.AdPluginManager";

    /**
     * Whitelist of plugin ids that fetchPluginIds lets through; ids from PluginTools.getPlugins()
     * that are not in this list are never instantiated.
     */
    private static List<Integer> supportedPluginIds = new ArrayList<>();

    static {
        // Filled once when the class loads, so the whitelist is fixed for the life of the process.
        supportedPluginIds.add(3);
        supportedPluginIds.add(10);
        supportedPluginIds.add(11);
        supportedPluginIds.add(12);
        supportedPluginIds.add(13);
        supportedPluginIds.add(14);
        supportedPluginIds.add(15);
        supportedPluginIds.add(16);
        supportedPluginIds.add(17);
        supportedPluginIds.add(18);
        supportedPluginIds.add(19);
        supportedPluginIds.add(20);
    }

    /**
     * Sink given at construction; it is kept package-visible so other classes in this package can
     * reach it through the manager.
     */
    AdEventSink eventSink;
    /**
     * Plugin that the next show, click report, back press or readiness call goes to; every
     * selection path overwrites it, and release sets it to null.
     */
    private IAd currentAd;
    /**
     * Supplies the AdStrategy that decides which channel list is read, and is told whether Hermes
     * or channel plugins loaded.
     */
    private ChannelState channelState;

    /**
     * Non-Hermes channels in load order; only index 0 is ever read when choosing a channel.
     */
    private List<AdChannel> profitabilityChannels;
    /**
     * Holds the HERMES_AD channel when that plugin loads; read at index 0 only under the
     * NON_PROFITABILITY strategy.
     */
    private List<AdChannel> nonProfitabilityChannels;

    /**
     * One plugin per channel, filled by initPlugins; fallback queues and readiness scans iterate
     * it, so their order is HashMap order rather than list order.
     */
    Map<AdChannel, IAd> channelAds;

    /**
     * Containers keyed first by ad type and then by activity hashCode, so each activity reuses one
     * container per type; banner layouts are kept in layoutContainers instead.
     */
    private Map<AdType, Map<Integer, ViewGroup>> adContainers;

    /**
     * Banner layouts keyed by the simple class name (FrameLayout or RelativeLayout) and then by
     * activity hashCode, so each activity keeps one layout of each kind.
     */
    private Map<String, Map<Integer, ViewGroup>> layoutContainers;

    /**
     * Size most recently passed to setNativeAdSize; it is pushed into a plugin right before every
     * native show or native readiness check, and stays 0 until someone sets it.
     */
    private int nativeWidth;
    private int nativeHeight;

    /**
     * Banner layout shown last; attachBannerContainer hides it when a different layout takes over,
     * so only one banner layout is visible at a time.
     */
    private ViewGroup currentContainer;

    /**
     * Set by the readiness checks to their result and consumed with getAndSet(false) by the
     * matching request, so a true value makes that one request skip reselection and reuse the
     * plugin the check chose.
     */
    private Map<AdType, AtomicBoolean> requestFlags;

    /**
     * Marks that a fallback queue holds requests; requestNext* does nothing while the flag is
     * false, and resetCache clears both the queue and the flag.
     */
    private Map<AdType, AtomicBoolean> cacheReady;

    /**
     * Fallback banner requests, one per loaded channel other than the selected one;
     * ConcurrentLinkedQueue lets offer and poll come from different threads.
     */
    private ConcurrentLinkedQueue<BannerRequest> bannerCache;

    private ConcurrentLinkedQueue<InterstitialRequest> interstitialCache;

    private ConcurrentLinkedQueue<NativeRequest> nativeCache;

    /**
     * The channel state and sink must be ready before this runs, because initPlugins is called at
     * the end and writes loaded flags into the state.
     */
    public AdPluginManager(ChannelState channelState, AdEventSink sink) {
        this.channelState = channelState;
        this.eventSink = sink;

        // Initial capacities are only hints; four types are added even though the capacity given
        // is 3.
        adContainers = new HashMap<>(3);
        adContainers.put(AdType.BANNER, new HashMap<Integer, ViewGroup>(1));
        adContainers.put(AdType.VIDEO, new HashMap<Integer, ViewGroup>(1));
        adContainers.put(AdType.NATIVE, new HashMap<Integer, ViewGroup>(1));
        adContainers.put(AdType.NATIVE_ICON, new HashMap<Integer, ViewGroup>(1));

        // Only these two keys exist, and attachBannerContainer dereferences them without a null
        // check, so the keys must match the classes it casts to.
        layoutContainers = new HashMap<>(2);
        layoutContainers.put(FrameLayout.class.getSimpleName(), new HashMap<Integer, ViewGroup>(1));
        layoutContainers.put(RelativeLayout.class.getSimpleName(), new HashMap<Integer, ViewGroup>(1));

        channelAds = new HashMap<>(2);
        profitabilityChannels = new ArrayList<>(1);
        nonProfitabilityChannels = new ArrayList<>(1);

        // Only INTERSTITIAL, VIDEO and NATIVE have flags; the request methods call
        // get(...).getAndSet without a null check, so any new type they use needs an entry here.
        requestFlags = new HashMap<>(3);
        requestFlags.put(AdType.INTERSTITIAL, new AtomicBoolean(false));
        requestFlags.put(AdType.VIDEO, new AtomicBoolean(false));
        requestFlags.put(AdType.NATIVE,new AtomicBoolean(false));

        // BANNER, INTERSTITIAL and NATIVE are the only types with fallback queues; resetCache maps
        // NATIVE_BANNER onto the BANNER entry.
        cacheReady = new HashMap<>(2);
        cacheReady.put(AdType.BANNER, new AtomicBoolean(false));
        cacheReady.put(AdType.INTERSTITIAL, new AtomicBoolean(false));
        cacheReady.put(AdType.NATIVE, new AtomicBoolean(false));

        bannerCache = new ConcurrentLinkedQueue<>();
        interstitialCache = new ConcurrentLinkedQueue<>();
        nativeCache = new ConcurrentLinkedQueue<>();

        // The listener is registered before initPlugins runs, so it is already in place when each
        // plugin's init() is called.
        ChannelCallbackHelper.getInstance().setAdInnerCallbackListener(new InnerCallbackListener(this));
        // Loads and initialises the plugins; if none are configured, channelAds stays empty and
        // every request ends in its "plugin is null" branch.
        initPlugins();
    }

    /**
     * Returns the layout that will hold a banner for this channel, or null if the window manager
     * is missing or rejects the view. For UC_AD and GDT_AD the layout is a RelativeLayout added as
     * its own window; for every other channel it is a FrameLayout added to the activity content
     * view. The returned layout becomes currentContainer and is made visible.
     */
    private ViewGroup attachBannerContainer(AdChannel adChannel,
                                            final Activity activity, int gravity) {
        int finalGravity;
        ViewGroup container;
        // Root content view of the activity; only the FrameLayout branch attaches to it.
        FrameLayout windowContainer = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // These two channels get a separate window instead of a child of the content view.
        if (adChannel == AdChannel.UC_AD || adChannel == AdChannel.GDT_AD) {
            // One RelativeLayout per activity, found through the activity's hashCode and created
            // on first use.
            RelativeLayout layout = (RelativeLayout) layoutContainers.get(RelativeLayout.class.getSimpleName()).get(activity.hashCode());
            if (layout == null) {
                layout = new RelativeLayout(activity);
                layoutContainers.get(RelativeLayout.class.getSimpleName()).put(activity.hashCode(), layout);
            }
            // Any gravity other than Gravity.TOP becomes bottom-centred; for example, passing
            // Gravity.LEFT still places the banner at the bottom.
            if (gravity == Gravity.TOP) {
                finalGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                finalGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            // The window wraps its content and uses the chosen gravity, so the banner sits at the
            // top or bottom edge of the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = finalGravity;
            // With FLAG_NOT_FOCUSABLE the banner window does not take key focus from the activity
            // window.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                    .FLAG_FULLSCREEN;
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    // A view that is already attached must be removed first, because
                    // WindowManager.addView rejects a view that is already added; this lets a
                    // second banner request move the same layout to a new gravity.
                    if (layout.getParent() != null) {
                        windowManager.removeView(layout);
                    }
                    // Only a successful addView makes the layout the result; any exception falls
                    // through to a null container, which requestBanner reports as an error
                    // callback.
                    windowManager.addView(layout, params);
                    container = layout;
                } catch (Exception e) {
                    e.printStackTrace();
                    container = null;
                }
            } else {
                container = null;
            }
        } else {
            // Same per-activity reuse as above, but with a FrameLayout that lives inside the
            // content view.
            FrameLayout layout = (FrameLayout) layoutContainers.get(FrameLayout.class.getSimpleName()).get(activity.hashCode());
            if (layout == null) {
                layout = new FrameLayout(activity);
                layoutContainers.get(FrameLayout.class.getSimpleName()).put(activity.hashCode(), layout);
            }
            if (gravity == Gravity.TOP) {
                finalGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                finalGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            // Removing and then re-adding the layout clears any earlier parent and applies the new
            // gravity; addView on a child that still has a parent would throw.
            windowContainer.removeView(layout);
            windowContainer.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, finalGravity));
            container = layout;
        }
        // Hides the previous banner layout only when it differs from the new one, so re-showing
        // the same layout does not make it flicker.
        if (currentContainer != null) {
            if (!currentContainer.equals(container)) {
                currentContainer.setVisibility(View.GONE);
            }
        }
        // A null result also clears the current container, so the next call will not try to hide
        // an old one.
        currentContainer = container;
        if (currentContainer != null) {
            currentContainer.setVisibility(View.VISIBLE);
        }
        return container;
    }

    /**
     * 通过反射加载插件类，并以 Activity 构造方法实例化
     */
    private IAd createPluginInstance(ClassLoader classLoader, String classPath) {
        IAd adPlugin = null;
        if (classLoader != null) {
            try {
                // The plugin class is resolved through the given loader, so it must be visible to
                // the application class loader.
                final Class<?> clazz = classLoader.loadClass(classPath);
                // The plugin must expose a public constructor that takes a single Activity;
                // otherwise NoSuchMethodException is caught and null is returned.
                final Constructor<?> constructor = clazz.getConstructor(Activity.class);
                // Every reflective failure below is printed and swallowed, so the caller only sees
                // a null plugin and skips it.
                adPlugin = (IAd) constructor.newInstance(PluginTools.getContext());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return adPlugin;
    }

    /**
     * Chooses the banner channel from the strategy and stores it in currentAd, then queues one
     * BannerRequest for every other loaded channel. Example: with plugins A and B loaded (B being
     * HERMES_AD) under PROFITABILITY, A is selected and B is queued with the same position, id and
     * foreground flag, provided Hermes ads are enabled.
     */
    private void cacheBannerRequests(int bannerPosition, String placementId, boolean isAppForeground) {
        AdChannel finalRequestChannel = null;
        // An AdStrategy value outside the two cases leaves the channel null, so nothing is
        // selected and every loaded channel gets queued.
        AdStrategy strategy = this.channelState.getStrategy();
        switch (strategy) {
            case PROFITABILITY:
                if (profitabilityChannels.size() > 0) {
                    finalRequestChannel = profitabilityChannels.get(0);
                }
                break;
            case NON_PROFITABILITY:
                if (nonProfitabilityChannels.size() > 0) {
                    finalRequestChannel = nonProfitabilityChannels.get(0);
                }
                break;
        }
        // The previous banner fallback queue is dropped before refilling, so requests never pile
        // up across calls.
        bannerCache.clear();
        IAd adPlugin = null;
        if (channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                AdChannel channel = entry.getKey();
                IAd ad = entry.getValue();

                // The selected channel is never queued, so a fallback never retries with the
                // plugin that just failed.
                if (channel == finalRequestChannel) {
                    adPlugin = ad;
                } else {
                    // A disabled Hermes channel is kept out of the fallback queue.
                    if (!ChannelState.isHermesAdEnabled() && channel == AdChannel.HERMES_AD) {
                        continue;
                    }

                    // The request captures the same position, placement and foreground flag, so a
                    // retry reproduces the original call on another channel.
                    BannerRequest bannerRequest = new BannerRequest();
                    bannerRequest.setChannel(channel);
                    bannerRequest.setPosition(bannerPosition);
                    bannerRequest.setPlacementId(placementId);
                    bannerRequest.setForeground(isAppForeground);
                    bannerCache.offer(bannerRequest);
                    // The ready flag is raised on the first queued request; with a single loaded
                    // plugin nothing is queued and the flag keeps its old value.
                    AtomicBoolean atomicBoolean = cacheReady.get(AdType.BANNER);
                    if (atomicBoolean != null) {
                        atomicBoolean.set(true);
                        LogUtils.d(TAG, "[banner ad cache " + bannerRequest.getChannel() + " channel plugin] " + bannerRequest.getPlacementId());
                        CPDebugLogUtils.d("[banner ad cache " + bannerRequest.getChannel() + " channel plugin] " + bannerRequest.getPlacementId());
                    }
                }
            }
        }
        // If no plugin matches the selected channel, currentAd keeps whatever the last selection
        // left there, and requestBanner uses that plugin.
        if (adPlugin != null) {
            currentAd = adPlugin;
            LogUtils.d(TAG, "[banner select " + finalRequestChannel + " channel ad sdk] ");
            CPDebugLogUtils.d("[banner select " + finalRequestChannel + " channel ad sdk] ");
            // Each selection reports which kind of plugin was called as an analytics event.
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Native icon ads are served only by the HERMES_AD plugin, and only while Hermes ads are
     * enabled; there is no fallback queue for them.
     */
    private void requestNativeIconInternal(Activity activity, ViewGroup container, String placementId, boolean isForeground, INativeIconAdListener listener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1701,
                    "activity is null", AdType.NATIVE_ICON, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1701, "activity is null");
            }
            return;
        }
        // Any other channel is ignored here, so with Hermes disabled the listener always receives
        // error 1708.
        IAd adPlugin = null;
        // Enabled status is read from static ChannelState, so it reflects a global setting rather
        // than this manager's state.
        if (ChannelState.isHermesAdEnabled()) {
            adPlugin = channelAds.get(AdChannel.HERMES_AD);
        }
        if (adPlugin != null) {
            AdChannel channel = adPlugin.getAdChannel();
            currentAd = adPlugin;
            LogUtils.d(TAG, "[request " + channel + " channel native icon ad] " + placementId);
            CPDebugLogUtils.d("[request " + channel + " channel native icon ad] " + placementId);
            adPlugin.showNativeIconAd(activity, container, placementId, isForeground, listener);
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        } else {
            // No ChannelCallbackHelper callback is sent for this case; only the listener, if
            // given, is told.
            if (listener != null) {
                listener.onAdError(1708, "can't show or don't support.");
            }
        }
    }

    /**
     * 选择原生广告渠道，并缓存其余渠道的原生广告请求
     */
    private void cacheNativeRequests(ViewGroup adContainer, String placementId, boolean isAppForeground, INativeAdListener nativeListener) {
        // The selection rules match cacheBannerRequests: PROFITABILITY takes
        // profitabilityChannels.get(0) and NON_PROFITABILITY takes
        // nonProfitabilityChannels.get(0).
        AdChannel finalRequestChannel = null;
        AdStrategy strategy = this.channelState.getStrategy();
        switch (strategy) {
            case PROFITABILITY:
                if (profitabilityChannels.size() > 0) {
                    finalRequestChannel = profitabilityChannels.get(0);
                }
                break;
            case NON_PROFITABILITY:
                if (nonProfitabilityChannels.size() > 0) {
                    finalRequestChannel = nonProfitabilityChannels.get(0);
                }
                break;
        }
        // The native queue is cleared even when nothing is requeued, so a readiness check with a
        // null placement also empties pending fallbacks.
        nativeCache.clear();
        IAd adPlugin = null;
        if (channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                AdChannel channel = entry.getKey();
                IAd ad = entry.getValue();

                if (channel == finalRequestChannel) {
                    adPlugin = ad;//最优的原生广告渠道
                } else {
                    // A null placement id means the call only selects a channel; isNativeAdReady
                    // relies on this by passing null.
                    if (placementId != null) {
                        if (!ChannelState.isHermesAdEnabled() && channel == AdChannel.HERMES_AD) {
                            continue;
                        }

                        NativeRequest nativeRequest = new NativeRequest();
                        nativeRequest.setChannel(channel);
                        nativeRequest.setPlacementId(placementId);
                        nativeRequest.setForeground(isAppForeground);
                        nativeRequest.setContainer(adContainer);
                        nativeRequest.setListener(nativeListener);
                        nativeCache.offer(nativeRequest);
                        AtomicBoolean atomicBoolean = cacheReady.get(AdType.NATIVE);
                        if (atomicBoolean != null) {
                            atomicBoolean.set(true);
                            LogUtils.d(TAG, "[native ad cache " + nativeRequest.getChannel() + " channel plugin] " + nativeRequest.getPlacementId());
                            CPDebugLogUtils.d("[native ad cache " + nativeRequest.getChannel() + " channel plugin] " + nativeRequest.getPlacementId());
                        }
                    }
                }
            }
        }
        if (adPlugin != null) {
            currentAd = adPlugin;
            LogUtils.d(TAG, "[native select " + finalRequestChannel + " channel ad sdk] ");
            CPDebugLogUtils.d("[native select " + finalRequestChannel + " channel ad sdk] ");
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Unlike banner and native, a foreground interstitial always prefers the profitability list
     * whatever the strategy; for background calls the strategy decides as elsewhere.
     */
    private void cacheInterstitialRequests(String placementId, boolean isAppForeground) {
        AdChannel finalRequestChannel = null;
        IAd adPlugin = null;
        // Example: with the NON_PROFITABILITY strategy and isAppForeground true, the first
        // non-Hermes channel is chosen instead of Hermes.
        if (isAppForeground) {
            if (profitabilityChannels.size() > 0) {
                finalRequestChannel = profitabilityChannels.get(0);
            }
        } else {
            // Background requests follow the strategy, so under NON_PROFITABILITY the Hermes
            // channel at index 0 of its list is picked.
            AdStrategy strategy = this.channelState.getStrategy();
            switch (strategy) {
                case PROFITABILITY:
                    if (profitabilityChannels.size() > 0) {
                        finalRequestChannel = profitabilityChannels.get(0);
                    }
                    break;
                case NON_PROFITABILITY:
                    if (nonProfitabilityChannels.size() > 0) {
                        finalRequestChannel = nonProfitabilityChannels.get(0);
                    }
                    break;
            }
        }
        // Clearing happens before the empty-map check, so even with no plugins a stale queue does
        // not survive.
        interstitialCache.clear();
        // With no plugins loaded, currentAd is left untouched and nothing is logged.
        if (channelAds == null || channelAds.size() <= 0) {
            return;
        }
        for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
            AdChannel channel = entry.getKey();
            IAd ad = entry.getValue();

            if (channel == finalRequestChannel) {
                adPlugin = ad;
            } else {
                // prepareInterstitialAd passes a null placement, so it selects a channel without
                // building fallbacks.
                if (placementId != null) {
                    if (!ChannelState.isHermesAdEnabled() && channel == AdChannel.HERMES_AD) {
                        continue;
                    }

                    InterstitialRequest interstitialRequest = new InterstitialRequest();
                    interstitialRequest.setChannel(channel);
                    interstitialRequest.setPlacementId(placementId);
                    interstitialRequest.setForeground(isAppForeground);
                    interstitialCache.offer(interstitialRequest);
                    AtomicBoolean atomicBoolean = cacheReady.get(AdType.INTERSTITIAL);
                    if (atomicBoolean != null) {
                        atomicBoolean.set(true);
                        LogUtils.d(TAG, "[interstitial ad cache " + interstitialRequest.getChannel() + " channel plugin] " + interstitialRequest.getPlacementId());
                        CPDebugLogUtils.d("[interstitial ad cache " + interstitialRequest.getChannel() + " channel plugin] " + interstitialRequest.getPlacementId());
                    }
                }
            }
        }

        if (adPlugin != null) {
            currentAd = adPlugin;
            LogUtils.d(TAG, "[interstitial select " + finalRequestChannel + " channel ad sdk] ");
            CPDebugLogUtils.d("[interstitial select " + finalRequestChannel + " channel ad sdk] ");
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Shows a banner with currentAd in a container that attachBannerContainer has already
     * prepared; the activity null check repeats the caller's so this stays safe to call on its
     * own.
     */
    private void showBannerInternal(Activity activity, ViewGroup bannerContainer, String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1301, "activity is null",
                    AdType.BANNER, placementId, isForeground);
            return;
        }

        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            // OPPO in landscape with an empty configured banner id falls back to a native banner;
            // TextUtils.isEmpty treats a null id as empty too.
            if (channel == AdChannel.OPPO_AD && PluginTools.isLandscape() && TextUtils.isEmpty(PluginTools.getBannerId(channel))) {
                LogUtils.d(TAG, "[request " + channel + " channel native banner ad] " + placementId);
                CPDebugLogUtils.d("[request " + channel + " channel native banner ad] " + placementId);
                currentAd.showNativeBannerAd(activity, bannerContainer, placementId, isForeground);
            } else {
                LogUtils.d(TAG, "[request " + channel + " channel banner ad] " + placementId);
                CPDebugLogUtils.d("[request " + channel + " channel banner ad] " + placementId);
                currentAd.showBannerAd(activity, bannerContainer, placementId, isForeground);
            }
        } else {
            // No error callback is sent when no plugin is selected, only a debug log.
            CPDebugLogUtils.e("[request channel banner ad error] channel ad plugin is null.");
        }
    }

    /**
     * Drops the queued fallback requests for one ad type and lowers its ready flag, so
     * requestNext* for that type becomes a no-op until the next cache call.
     */
    void resetCache(AdType adType) {
        AtomicBoolean atomicBoolean = null;
        switch (adType) {
            case BANNER:
            // NATIVE_BANNER shares the banner queue, so resetting either type clears both.
            case NATIVE_BANNER:
                bannerCache.clear();
                atomicBoolean = cacheReady.get(AdType.BANNER);
                break;
            case INTERSTITIAL:
                interstitialCache.clear();
                atomicBoolean = cacheReady.get(AdType.INTERSTITIAL);
                break;
            case NATIVE:
                nativeCache.clear();
                atomicBoolean = cacheReady.get(AdType.NATIVE);
                break;
        }
        // Types without a queue (for example VIDEO) leave the flag null and change nothing.
        if (atomicBoolean != null) {
            atomicBoolean.set(false);
        }
    }

    /**
     * Keeps only the configured plugin ids that appear in supportedPluginIds; a null or empty
     * configuration yields an empty list, never null.
     */
    private List<Integer> fetchPluginIds() {
        List<Integer> pluginIds = new ArrayList<>();
        Map<Integer, String> pluginsMap = PluginTools.getPlugins();
        if (pluginsMap != null && pluginsMap.size() > 0) {
            for (Map.Entry<Integer, String> entry : pluginsMap.entrySet()) {
                Integer pluginId = entry.getKey();
                // Null keys are skipped before contains is called, so an odd map entry cannot
                // reach the whitelist check as null.
                if (pluginId != null && supportedPluginIds.contains(pluginId)) {
                    pluginIds.add(pluginId);
                }
            }
        }
        return pluginIds;
    }

    /**
     * 实例化plugs里面的广告实例对象，这部分如果不配置plugs的广告包则会忽略
     */
    private void initPlugins() {
        // Runs once from the constructor; the order of pluginIds decides the order of
        // profitabilityChannels and therefore which channel is picked first.
        List<Integer> pluginIds = fetchPluginIds();
        if (pluginIds != null && pluginIds.size() > 0) {
            for (Integer pluginId : pluginIds) {
                IAd adPlugin = null;
                // Plugin 13 is loaded by class name from the configured map through the
                // application ClassLoader; every other id goes through PluginTools.initPlugin.
                if (pluginId == 13) {
                    // 13 号插件通过应用的 ClassLoader 反射加载
                    Map<Integer, String> pluginNames = PluginTools.getPlugins();
                    if (pluginNames != null) {
                        final String pluginName = pluginNames.get(pluginId);
                        if (!TextUtils.isEmpty(pluginName)) {
                            final Application application = PluginTools.getApplication();
                            if (application != null) {
                                final ClassLoader classLoader = application.getClassLoader();
                                adPlugin = createPluginInstance(classLoader, pluginName);
                            }
                        }
                    }
                } else {
                    // A null result means the plugin could not be created, and the id is skipped.
                    adPlugin = (IAd) PluginTools.initPlugin(pluginId); //实例化plugs里面的广告实例对象，不存在的渠道会忽略
                }
                if (adPlugin != null) { //广告渠道
                    // The plugin reports its own channel, and that channel, not the plugin id,
                    // becomes the key in channelAds.
                    AdChannel channel = adPlugin.getAdChannel();
                    // init() runs before the plugin is registered, so a plugin that throws here
                    // never enters channelAds or the channel lists.
                    adPlugin.init();
                    channelAds.put(channel, adPlugin);
                    // Only HERMES_AD goes to the non-profitability list; every other channel
                    // counts as a profitability channel.
                    if (channel == AdChannel.HERMES_AD) {
                        nonProfitabilityChannels.add(channel);
                        if (channelState != null) {
                            channelState.setHermesAdLoaded(true);
                        }
                    } else {
                        // If two plugins report the same channel, the later one replaces the
                        // earlier in channelAds but the channel is appended to the list a second
                        // time.
                        profitabilityChannels.add(channel);
                        if (channelState != null) {
                            channelState.setChannelAdLoaded(true);
                        }
                        // The channel is also registered statically with ChannelState, which the
                        // Hermes branch skips.
                        ChannelState.addChannel(channel);
                    }
                }
            }
        }
    }


    /**
     * Takes the next queued banner request and shows it on that request's channel in a freshly
     * attached container. It needs cacheReady BANNER to be true and a current activity from
     * AresAdSdk; each call consumes at most one request.
     */
    final void requestNextBanner() {
        AtomicBoolean atomicBoolean = cacheReady.get(AdType.BANNER);
        // The ready flag, not the queue size, guards entry, so an empty queue with a raised flag
        // still returns quietly at the poll below.
        if (atomicBoolean != null && atomicBoolean.get() && bannerCache != null) {
            // poll removes the request even when the later checks fail, so a request that cannot
            // be shown is lost rather than retried.
            BannerRequest bannerRequest = bannerCache.poll();
            if (bannerRequest == null) {
                return;
            }
            // The plugin is looked up again by channel, so a request whose channel is no longer in
            // channelAds (for example after release) is skipped.
            IAd requestAd = channelAds.get(bannerRequest.getChannel());
            if (requestAd != null && AresAdSdk.getInstance().getActivity() != null) {
                // The container is built for the fallback channel, because UC_AD and GDT_AD need
                // the window-based layout while others use the content-view one.
                ViewGroup bannerContainer = attachBannerContainer(bannerRequest.getChannel(),
                        AresAdSdk.getInstance().getActivity(), bannerRequest.getPosition());
                // currentAd moves to the fallback plugin only after its container exists.
                if (bannerContainer != null && AresAdSdk.getInstance().getActivity() != null) {
                    currentAd = requestAd;
                    LogUtils.d(TAG, "[use next " + bannerRequest.getChannel() + " channel to request banner ad] " + bannerRequest.getPlacementId());
                    CPDebugLogUtils.d("[use next " + bannerRequest.getChannel() + " channel to request banner ad] " + bannerRequest.getPlacementId());
                    currentAd.showBannerAd(AresAdSdk.getInstance().getActivity(), bannerContainer, bannerRequest.getPlacementId(),
                            bannerRequest.isForeground());
                    if (requestAd.getAdChannel() == AdChannel.HERMES_AD) {
                        AresAnalyticsAgent.onEvent("no_channel_call_hermes_ad");
                    } else {
                        AresAnalyticsAgent.onEvent("no_hermes_call_channel_ad");
                    }
                }
            }
        }
    }

    /**
     * Interstitial version of requestNextBanner: one queued request is polled and shown on its
     * channel with the current activity, and no container is needed.
     */
    final void requestNextInterstitial() {
        AtomicBoolean atomicBoolean = cacheReady.get(AdType.INTERSTITIAL);
        if (atomicBoolean != null && atomicBoolean.get() && interstitialCache != null) {
            InterstitialRequest interstitialRequest = interstitialCache.poll();
            if (interstitialRequest == null) {
                return;
            }
            // A request is dropped if its plugin is gone or no activity is current, since it was
            // already polled.
            IAd requestAd = channelAds.get(interstitialRequest.getChannel());

            if (requestAd != null && AresAdSdk.getInstance().getActivity() != null) {
                currentAd = requestAd;
                LogUtils.d(TAG, "[use next " + interstitialRequest.getChannel() + " channel to request interstitial ad] " + interstitialRequest.getPlacementId());
                CPDebugLogUtils.d("[use next " + interstitialRequest.getChannel() + " channel to request interstitial ad] " + interstitialRequest.getPlacementId());
                currentAd.showInterstitialAd(AresAdSdk.getInstance().getActivity(), interstitialRequest.getPlacementId(), interstitialRequest.isForeground());
                if (requestAd.getAdChannel() == AdChannel.HERMES_AD) {
                    AresAnalyticsAgent.onEvent("no_channel_call_hermes_ad");
                } else {
                    AresAnalyticsAgent.onEvent("no_hermes_call_channel_ad");
                }
            }
        }
    }

    /**
     * Native version: the queued request carries its own container and listener, so the fallback
     * show reaches the same view and callback as the original call.
     */
    final void requestNextNative() {
        AtomicBoolean atomicBoolean = cacheReady.get(AdType.NATIVE);
        if (atomicBoolean != null && atomicBoolean.get() && nativeCache != null) {
            NativeRequest nativeRequest = nativeCache.poll();
            if (nativeRequest == null) {
                return;
            }
            IAd requestAd = channelAds.get(nativeRequest.getChannel());
            if (requestAd != null && AresAdSdk.getInstance().getActivity() != null) {
                currentAd = requestAd;
                // The last size given to setNativeAdSize is applied to the fallback plugin before
                // it shows.
                currentAd.setNativeAdSize(nativeWidth, nativeHeight);
                LogUtils.d(TAG, "[use next " + nativeRequest.getChannel() + " channel to request native ad] " + nativeRequest.getPlacementId());
                CPDebugLogUtils.d("[use next " + nativeRequest.getChannel() + " channel to request native ad] " + nativeRequest.getPlacementId());
                currentAd.showNativeAd(AresAdSdk.getInstance().getActivity(), nativeRequest.getContainer(),
                        nativeRequest.getPlacementId(), nativeRequest.isForeground(), nativeRequest.getListener());
                if (requestAd.getAdChannel() == AdChannel.HERMES_AD) {
                    AresAnalyticsAgent.onEvent("no_channel_call_hermes_ad");
                } else {
                    AresAnalyticsAgent.onEvent("no_hermes_call_channel_ad");
                }
            }
        }
    }

    /**
     * Chooses the splash plugin from the strategy without queuing fallbacks; with no matching
     * plugin, currentAd keeps its previous value.
     */
    private void selectSplashChannel() {
        IAd adPlugin = null;
        AdChannel finalRequestChannel = null;
        AdStrategy strategy = this.channelState.getStrategy();
        switch (strategy) {
            case PROFITABILITY:
                if (profitabilityChannels.size() > 0) {
                    finalRequestChannel = profitabilityChannels.get(0);
                }
                break;
            case NON_PROFITABILITY:
                if (nonProfitabilityChannels.size() > 0) {
                    finalRequestChannel = nonProfitabilityChannels.get(0);
                }
                break;
        }
        // channelAds.get(null) on a HashMap returns null, so an unmatched strategy simply selects
        // nothing.
        if (channelAds != null && channelAds.size() > 0) {
            adPlugin = channelAds.get(finalRequestChannel);
        }
        if (adPlugin != null) {
            currentAd = adPlugin;
            LogUtils.d(TAG, "[splash select " + finalRequestChannel + " channel ad sdk] ");
            CPDebugLogUtils.d("[splash select " + finalRequestChannel + " channel ad sdk] ");
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Video selection ignores the configured strategy: the local strategy is fixed to
     * PROFITABILITY, so the first non-Hermes channel is always taken when any exists.
     */
    private void selectVideoChannel() {
        IAd adPlugin = null;
        AdChannel finalRequestChannel = null;
        // Because of this constant, the NON_PROFITABILITY branch below is never taken.
        AdStrategy strategy = AdStrategy.PROFITABILITY;
        switch (strategy) {
            case PROFITABILITY:
                if (profitabilityChannels.size() > 0) {
                    finalRequestChannel = profitabilityChannels.get(0);
                }
                break;
            case NON_PROFITABILITY:
                if (nonProfitabilityChannels.size() > 0) {
                    finalRequestChannel = nonProfitabilityChannels.get(0);
                }
                break;
        }
        if (channelAds != null && channelAds.size() > 0) {
            adPlugin = channelAds.get(finalRequestChannel);
        }
        if (adPlugin != null) {
            currentAd = adPlugin;
            LogUtils.d(TAG, "[video select " + finalRequestChannel + " channel ad sdk] ");
            CPDebugLogUtils.d("[video select " + finalRequestChannel + " channel ad sdk] ");
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Stored size only; it reaches a plugin through setNativeAdSize at the next native show or
     * readiness check.
     */
    public void setNativeAdSize(int width, int height) {
        nativeWidth = width;
        nativeHeight = height;
    }

    /**
     * Convenience overload that treats the request as a background request.
     */
    public void requestBanner(Activity activity, int bannerPosition, String placementId) {
        requestBanner(activity, bannerPosition, placementId, false);
    }

    /**
     * Selects a channel, attaches a banner layout for it and shows the banner; a missing activity
     * is reported through ChannelCallbackHelper with code 1301.
     */
    public void requestBanner(Activity activity, int bannerPosition, String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1301, "activity is null",
                    AdType.BANNER, placementId, isForeground);
            return;
        }
        // Selection must come first, because the container kind depends on the channel that ends
        // up in currentAd.
        cacheBannerRequests(bannerPosition, placementId, isForeground);
        // currentAd may still hold a plugin from an earlier selection when nothing new was chosen,
        // and that plugin is used.
        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            LogUtils.d(TAG, "[request " + channel + " channel banner ad,current activity] " + activity);
            CPDebugLogUtils.d("[request " + channel + " channel banner ad,current activity] " + activity);
            // bannerPosition is used as a Gravity value, so Gravity.TOP means top and any other
            // value means bottom.
            ViewGroup bannerContainer = attachBannerContainer(channel, activity, bannerPosition);
            if (bannerContainer != null) {
                showBannerInternal(activity, bannerContainer, placementId, isForeground);
            } else {
                CPDebugLogUtils.d("[request " + channel + " channel banner ad error] WindowManager is null.");
                // A null container is reported with the same code 1301 as a missing activity, but
                // with its own message.
                ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                        1301, "windowManager is null", AdType.BANNER, placementId, isForeground);
            }
        } else {
            CPDebugLogUtils.e("[request channel banner ad error] channel ad plugin is null.");
        }
    }

    /**
     * Convenience overload that treats the request as a background request.
     */
    public void requestNativeAd(Activity activity, ViewGroup adContainer, String placementId, INativeAdListener nativeListener) {
        requestNativeAd(activity, adContainer, placementId, false, nativeListener);
    }

    /**
     * Shows a video ad with currentAd in the given container; missing activity and missing
     * container are reported with codes 1601 and 1603.
     */
    public void requestVideoAd(Activity activity, ViewGroup adContainer,
                               String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1601, "activity is null",
                    AdType.VIDEO, placementId, isForeground);
            return;
        }
        // The container check comes after the activity check, so a call with both null reports
        // only 1601.
        if (adContainer == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1603, "container is null",
                    AdType.VIDEO, placementId, isForeground);
            return;
        }

        // If isVideoReady found a ready plugin, the flag is true, selection is skipped and that
        // plugin is used; getAndSet also clears the flag, so the following request selects again.
        if (!requestFlags.get(AdType.VIDEO).getAndSet(false)) {
            selectVideoChannel();
        }
        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            LogUtils.d(TAG, "[request " + channel + " channel video ad] " + placementId);
            CPDebugLogUtils.d("[request " + channel + " channel video ad] " + placementId);
            currentAd.showVideoAd(activity, adContainer, placementId, isForeground);
        } else {
            CPDebugLogUtils.e("[request channel video ad error] channel ad plugin is null.");
        }
    }

    /**
     * Shows a native ad in the caller's container through currentAd; a missing activity goes to
     * both the global callback and the listener with code 1501.
     */
    public void requestNativeAd(Activity activity, ViewGroup adContainer, String placementId,
                                boolean isForeground, INativeAdListener nativeListener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1501, "activity is null",
                    AdType.NATIVE, placementId, isForeground);
            if (nativeListener != null) {
                nativeListener.onAdError(1501, "activity is null");
            }
            return;
        }

        // After isNativeAdReady returned true, this one call keeps its choice; otherwise a fresh
        // selection also rebuilds the native fallback queue with this container and listener.
        if (!requestFlags.get(AdType.NATIVE).getAndSet(false)) {
            //初始化原生广告实例的信息
            cacheNativeRequests(adContainer, placementId, isForeground, nativeListener);
        }

        // Size is pushed before the show call so the plugin lays the ad out at the caller's
        // dimensions.
        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            // A size of 0 x 0 is passed when setNativeAdSize was never called.
            currentAd.setNativeAdSize(nativeWidth, nativeHeight);
            LogUtils.d(TAG, "[request " + channel + " channel native ad] " + placementId);
            CPDebugLogUtils.d("[request " + channel + " channel native ad] " + placementId);
            //开始真实的发广告
            currentAd.showNativeAd(activity, adContainer, placementId, isForeground, nativeListener);
        } else {
            CPDebugLogUtils.e("[request channel native ad error] channel ad plugin is null.");
        }
    }

    /**
     * 开屏广告
     */
    public void requestSplashAd(final Activity activity, Class<Activity> homeIntentActivity,
                                ViewGroup adContainer, int verticalOffset, String posId, ISplashAdListener listener) {
        //选择开屏广告渠道
        selectSplashChannel();
        // A plugin is chosen only after selectSplashChannel; with none chosen the listener is told
        // and the method returns without showing anything.
        if (currentAd != null) {
            AdChannel adChannel = currentAd.getAdChannel();
            //判断是否有广告配置
            if (AdConfigChecker.hasAdConfig() || AdConfigChecker.hasAdConfig(adChannel)) {
                // Per-channel default parameters decide between the normal and the native splash;
                // a null map leaves openAd empty, which selects the normal splash.
                Map<String, String> pluginParams = PluginTools.getDefaultAdParams(adChannel);
                String openAd = "";
                if (pluginParams != null) {
                    openAd = pluginParams.get("splashAd");
                }
                // Values "3" and "4" ask for a native splash, which is used only if a native ad
                // may be shown for this position id; otherwise execution falls through to the
                // normal splash.
                if ("3".equals(openAd) || "4".equals(openAd)) {
                    if (AresAdSdk.getInstance().canShowGeneralAd(AdType.NATIVE, posId)) {
                        LogUtils.d(TAG, "[request " + adChannel + " channel native splash ad] " + posId);
                        CPDebugLogUtils.d("[request " + adChannel + " channel native splash ad] " + posId);
                        currentAd.showNativeSplashAd(activity, homeIntentActivity, adContainer, verticalOffset, posId, listener);
                        return;
                    }
                }
                LogUtils.d(TAG, "[request " + adChannel + " channel splash ad] " + posId);
                CPDebugLogUtils.d("[request " + adChannel + " channel splash ad] " + posId);
                // Reached both for other splashAd values and when a native splash is requested but
                // not allowed.
                currentAd.showSplashAd(activity, homeIntentActivity, adContainer, verticalOffset, posId, listener);
            } else {
                // Without any global or channel ad configuration no splash is attempted.
                if (listener != null) {
                    listener.onAdFailed("no ad config,can't show splash ad.");
                }
            }
        } else {
            if (listener != null) {
                CPDebugLogUtils.e("[request channel splash ad error] channel ad plugin is null.");
                listener.onAdFailed("[request channel splash ad error] channel ad plugin is null.");
            }
        }
    }

    /**
     * Exit ads are served only by the HERMES_AD plugin; unlike the native icon path this does not
     * check whether Hermes ads are enabled, and without that plugin nothing happens and the
     * listener is not called.
     */
    public void requestExitAd(Activity activity, String placementId, IExitAdListener exitListener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1801, "activity is null",
                    AdType.EXIT, placementId, false);
            return;
        }
        IAd adPlugin = null;
        // channelAds is non-null after construction, so this check matters only as a guard.
        if (channelAds != null) {
            adPlugin = channelAds.get(AdChannel.HERMES_AD);
        }
        if (adPlugin != null) {
            AdChannel channel = adPlugin.getAdChannel();
            currentAd = adPlugin;
            LogUtils.d(TAG, "[request " + channel + " channel native exit ad] " + placementId);
            CPDebugLogUtils.d("[request " + channel + " channel native exit ad] " + placementId);
            adPlugin.showExitAd(activity, placementId, exitListener);
            if (adPlugin.getAdChannel() == AdChannel.HERMES_AD) {
                AresAnalyticsAgent.onEvent("call_hermes_ad");
            } else {
                AresAnalyticsAgent.onEvent("call_channel_ad");
            }
        }
    }

    /**
     * Shows an interstitial with currentAd; a missing activity is reported with code 1401.
     */
    public void requestInterstitialAd(Activity activity, String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1401, "activity is null",
                    AdType.INTERSTITIAL, placementId, isForeground);
            return;
        }

        // A successful prepareInterstitialAd leaves the flag true, so this request reuses the
        // plugin it found and clears the flag; otherwise selection and the fallback queue are
        // redone.
        if (!requestFlags.get(AdType.INTERSTITIAL).getAndSet(false)) {
            cacheInterstitialRequests(placementId, isForeground);
        }
        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            LogUtils.d(TAG, "[request " + channel + " channel interstitial ad] " + placementId);
            CPDebugLogUtils.d("[request " + channel + " channel interstitial ad] " + placementId);
            currentAd.showInterstitialAd(activity, placementId, isForeground);
        } else {
            CPDebugLogUtils.e("[request channel interstitial ad error] channel ad plugin is null.");
        }
    }

    /**
     * Places a native ad at screen coordinates: a per-activity FrameLayout is sized to width x
     * height, positioned with margins and then passed to requestNativeAd.
     */
    public void requestNativeAdAt(final Activity activity, String placementId, boolean isForeground, int x, int y,
                                  final int width, final int height, INativeAdListener listener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1501, "activity is null",
                    AdType.NATIVE, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1501, "activity is null");
            }
            return;
        }
        LogUtils.d(TAG, "[request channel native ad] " + placementId + ",x=" + x + ",y=" + y +
                ",width=" + width + ",height=" + height);
        CPDebugLogUtils.d("[request channel native ad] " + placementId + ",x=" + x + ",y=" + y +
                ",width=" + width + ",height=" + height);

        // Sizes of 100 or less are rejected with code 1505; for example, width 100 fails while
        // width 101 passes.
        if (width <= 100 || height <= 100) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1505, "width or height error.",
                    AdType.NATIVE, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1505, "width or height error.");
            }
            return;
        }

        // Negative coordinates are mirrored, so x = -50 places the ad at 50 rather than off
        // screen.
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        LogUtils.d(TAG, "[request channel banner ad,current activity] " + activity);
        CPDebugLogUtils.d("[request channel banner ad,current activity] " + activity);
        // The container is added as a child of the activity content FrameLayout.
        FrameLayout windowContainer = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // The same FrameLayout is reused for repeated calls in one activity, identified by the
        // activity's hashCode.
        FrameLayout container = (FrameLayout) adContainers.get(AdType.NATIVE).get(activity.hashCode());
        if (container == null) {
            container = new FrameLayout(activity);
            adContainers.get(AdType.NATIVE).put(activity.hashCode(), container);
        }
        // Hidden before it is moved; the plugin is left to make it visible when it shows the ad.
        container.setVisibility(View.GONE);
        // Removing and then re-adding lets a reused container take new layout params without the
        // parent-already-set exception.
        windowContainer.removeView(container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        int screenW = ScreenUtils.getScreenWidth(activity);
        int screenH = ScreenUtils.getScreenHeight(activity);

        // The right and bottom margins fill the rest of the screen. Example: x=50, y=200,
        // width=600, height=300 on a 1080x1920 screen gives margins 50, 200, 430 and 1420; an ad
        // that passes the screen edge gives negative margins.
        lp.setMargins(x, y, screenW - x - width, screenH - y - height);
        windowContainer.addView(container, lp);

        // The native request goes through the normal path, including the requestFlags check and
        // channel selection.
        requestNativeAd(activity, container, placementId, isForeground, listener);
    }

    /**
     * Icon version of requestNativeAdAt: only sizes of 0 or less are rejected, with code 1705, and
     * the container is passed to the Hermes-only icon path.
     */
    public void requestNativeIconAdAt(final Activity activity, String placementId, boolean isForeground, int x, int y,
                                      final int width, final int height, INativeIconAdListener listener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1701, "activity is null",
                    AdType.NATIVE_ICON, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1701, "activity is null");
            }
            return;
        }
        LogUtils.d(TAG, "[request channel native icon ad] " + placementId + ",x=" + x + ",y=" + y +
                ",width=" + width + ",height=" + height);
        CPDebugLogUtils.d("[request channel native icon ad] " + placementId + ",x=" + x + ",y=" + y +
                ",width=" + width + ",height=" + height);

        // Icon ads accept any positive size, unlike native ads, which need more than 100.
        if (width <= 0 || height <= 0) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1705, "width or height error.",
                    AdType.NATIVE_ICON, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1705, "width or height error.");
            }
            return;
        }

        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        LogUtils.d(TAG, "[request channel native icon ad,current activity] " + activity);
        CPDebugLogUtils.d("[request channel native icon ad,current activity] " + activity);
        FrameLayout windowContainer = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Icon containers are kept apart from native ones, so both can be placed in the same
        // activity.
        FrameLayout container = (FrameLayout) adContainers.get(AdType.NATIVE_ICON).get(activity.hashCode());
        if (container == null) {
            container = new FrameLayout(activity);
            adContainers.get(AdType.NATIVE_ICON).put(activity.hashCode(), container);
        }
        container.setVisibility(View.GONE);
        windowContainer.removeView(container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        int screenW = ScreenUtils.getScreenWidth(activity);
        int screenH = ScreenUtils.getScreenHeight(activity);

        // Same margin arithmetic as the native case: left and top are the position, right and
        // bottom are the rest of the screen.
        lp.setMargins(x, y, screenW - x - width, screenH - y - height);
        windowContainer.addView(container, lp);
        // The container is attached and hidden before the Hermes check, so with Hermes unavailable
        // an empty hidden container stays in the view tree.
        requestNativeIconInternal(activity, container, placementId, isForeground, listener);
    }

    /**
     * Requests a native icon with no container, leaving placement to the Hermes plugin.
     */
    public void requestNativeIconAd(Activity activity, String placementId, boolean isForeground, INativeIconAdListener listener) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1701, "activity is null",
                    AdType.NATIVE_ICON, placementId, isForeground);
            if (listener != null) {
                listener.onAdError(1701, "activity is null");
            }
            return;
        }
        LogUtils.d(TAG, "[request channel native icon ad,current activity] " + activity);
        CPDebugLogUtils.d("[request channel native icon ad,current activity] " + activity);
        // A null container is passed on unchanged to showNativeIconAd.
        requestNativeIconInternal(activity, null, placementId, isForeground, listener);
    }

    /**
     * Forwards a click to currentAd only, so it should follow the show that currentAd produced.
     */
    public void reportNativeAdClick(View adContainer) {
        if (currentAd != null) {
            currentAd.onNativeAdClick(adContainer);
        }
    }

    /**
     * 关闭广告
     */
    public void closeAd(AdType adType) {
        // Every loaded plugin is closed, not just currentAd, because a fallback may have switched
        // which plugin is showing.
        if (channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                IAd ad = entry.getValue();
                if (ad != null) {
                    ad.closeAd(adType);
                }
            }
        }
        // A null type marks the close for all types instead of for one.
        if (adType != null) {
            ChannelCallbackHelper.getInstance().setCurrentCallbackType(adType, AdCallbackType.CLOSE_AD);
        } else {
            ChannelCallbackHelper.getInstance().setCurrentCallbackType(AdCallbackType.CLOSE_AD);
        }
    }

    /**
     * Returns whether any plugin has an interstitial ready, trying the selected channel first and
     * then each other plugin. The result is stored in the INTERSTITIAL request flag, so the next
     * requestInterstitialAd or requestInterstitialVideoAd reuses the plugin found here.
     */
    public boolean prepareInterstitialAd(final Activity activity, final String placementId) {
        // A null placement selects the channel without queuing fallbacks; only the
        // foreground-false rules apply here.
        cacheInterstitialRequests(null, false);
        boolean isReady = false;

        //首先检测当前选择的最优插屏广告是否ready
        if (currentAd != null && currentAd.hasInterstitialAd(activity, placementId)) {
            isReady = true;
        }

        // The other plugins are scanned in HashMap order, and the first ready one becomes
        // currentAd.
        if (!isReady && channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                AdChannel channel = entry.getKey();
                IAd ad = entry.getValue();
                // Hermes is tried as a fallback only when Hermes ads and fallback are both
                // enabled; currentAd is skipped because it was already checked above.
                if ((channel == AdChannel.HERMES_AD && (!ChannelState.isHermesAdEnabled() || !ChannelState.isFallbackEnabled())) ||
                        ad == null || ad.equals(currentAd)) { //判断其他的插屏广告是否ready
                    continue;
                }
                if (ad.hasInterstitialAd(activity, placementId)) {
                    currentAd = ad;
                    isReady = true;
                    break;
                }
            }
        }
        // A false result also clears any earlier flag, so a later request selects afresh.
        requestFlags.get(AdType.INTERSTITIAL).set(isReady);
        return isReady;
    }

    /**
     * 销毁所有广告及相关容器
     */
    public void release() {
        // Each plugin is closed for all types and then exited before the map is cleared, so no
        // plugin remains reachable afterwards.
        if (channelAds != null) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                IAd ad = entry.getValue();
                if (ad != null) {
                    // AdType.NONE is passed as the type for closing every plugin on release.
                    ad.closeAd(AdType.NONE);
                    ad.exit();
                }
            }
            channelAds.clear();
        }

        // Clearing currentAd makes later click, show-report and back-press calls no-ops.
        currentAd = null;
        if (adContainers != null) {
            for (Map.Entry<AdType, Map<Integer, ViewGroup>> adTypeEntry : adContainers.entrySet()) {
                Map<Integer, ViewGroup> containersMap = adTypeEntry.getValue();
                if (containersMap != null && containersMap.size() > 0) {
                    for (Map.Entry<Integer, ViewGroup> entry : containersMap.entrySet()) {
                        ViewGroup container = entry.getValue();
                        if (container != null) {
                            container.removeAllViews();
                            // A RelativeLayout here was added through WindowManager and is not a
                            // child of a normal parent, so it has to be removed from the window
                            // manager and not just emptied.
                            if (adTypeEntry.getKey() == AdType.BANNER && container instanceof RelativeLayout) {
                                if (AresSDK.getInstance().getContext() != null) {
                                    WindowManager windowManager = (WindowManager) AresSDK.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
                                    if (windowManager != null && container.getParent() != null) {
                                        windowManager.removeView(container);
                                    }
                                }
                            }
                        }
                    }
                    containersMap.clear();
                }
            }
            // After this clear, adContainers no longer holds the per-type maps created in the
            // constructor.
            adContainers.clear();
        }

        // Banner layouts are torn down the same way: each is emptied, and window-attached
        // RelativeLayouts are also removed through the application's WindowManager.
        if (layoutContainers != null) {
            for (Map.Entry<String, Map<Integer, ViewGroup>> entry : layoutContainers.entrySet()) {
                Map<Integer, ViewGroup> containerMaps = entry.getValue();
                if (containerMaps != null && containerMaps.size() > 0) {
                    for (Map.Entry<Integer, ViewGroup> layoutEntry : containerMaps.entrySet()) {
                        ViewGroup layout = layoutEntry.getValue();
                        if (layout != null) {
                            layout.removeAllViews();
                            // getParent is non-null only while the layout is attached, so a layout
                            // that was never added is not passed to removeView.
                            if (layout instanceof RelativeLayout) {
                                if (AresSDK.getInstance().getContext() != null) {
                                    WindowManager windowManager = (WindowManager) AresSDK.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
                                    if (windowManager != null && layout.getParent() != null) {
                                        windowManager.removeView(layout);
                                    }
                                }
                            }
                        }
                    }
                    containerMaps.clear();
                }
            }
            layoutContainers.clear();
        }
    }

    /**
     * Shares the INTERSTITIAL ready flag and selection with requestInterstitialAd, and chooses
     * only which show method to call.
     */
    public void requestInterstitialVideoAd(Activity activity, String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1401, "activity is null",
                    AdType.INTERSTITIAL_VIDEO, placementId, isForeground);
            return;
        }

        // A preceding prepareInterstitialAd success is consumed here just as in
        // requestInterstitialAd.
        if (!requestFlags.get(AdType.INTERSTITIAL).getAndSet(false)) {
            cacheInterstitialRequests(placementId, isForeground);
        }
        if (currentAd != null) {
            AdChannel channel = currentAd.getAdChannel();
            // Only TT_AD gets the dedicated interstitial video call; every other channel shows a
            // plain interstitial.
            if (channel == AdChannel.TT_AD) {
                LogUtils.d(TAG, "[request " + channel + " channel interstitial video ad] " + placementId);
                CPDebugLogUtils.d("[request " + channel + " channel interstitial video ad] " + placementId);
                currentAd.showInterstitialVideoAd(activity, placementId, isForeground);
            } else {
                LogUtils.d(TAG, "[request " + channel + " channel interstitial ad] " + placementId);
                CPDebugLogUtils.d("[request " + channel + " channel interstitial ad] " + placementId);
                currentAd.showInterstitialAd(activity, placementId, isForeground);
            }
        } else {
            CPDebugLogUtils.e("[request channel interstitial video ad error] channel ad plugin is null.");
        }
    }

    /**
     * Reports a native impression to currentAd only.
     */
    public void reportNativeAdShow(View container) {
        if (currentAd != null) {
            currentAd.onNativeAdShow(container);
        }
    }

    /**
     * Returns whether some plugin has a native ad ready at the stored size, trying the selected
     * channel first and then the others, and records the result in the NATIVE request flag for the
     * next requestNativeAd.
     */
    public boolean isNativeAdReady(Activity activity, String placementId) {
        // All nulls: this selects the native channel and clears the fallback queue, but queues
        // nothing because the placement is null.
        cacheNativeRequests(null, null, false, null);
        if (currentAd != null) {
            currentAd.setNativeAdSize(nativeWidth, nativeHeight);
        }
        boolean isReady = false;
        if (currentAd != null && currentAd.hasNativeAd(activity, placementId)) {
            isReady = true;
        }
        // The fallback scan runs only when the selected plugin reports no ad; the first ready
        // plugin becomes currentAd.
        if (!isReady && channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                AdChannel channel = entry.getKey();
                IAd ad = entry.getValue();
                if (channel == AdChannel.HERMES_AD && !ChannelState.isHermesAdEnabled() || !ChannelState.isFallbackEnabled() ||
                        ad == null || ad.equals(currentAd)) {
                    continue;
                }

                // Each candidate gets the size before hasNativeAd, so readiness is judged at the
                // requested dimensions.
                ad.setNativeAdSize(nativeWidth, nativeHeight);
                if (ad.hasNativeAd(activity, placementId)) {
                    currentAd = ad;
                    isReady = true;
                    break;
                }
            }
        }
        // A true value makes the next requestNativeAd skip cacheNativeRequests and use the plugin
        // found here.
        requestFlags.get(AdType.NATIVE).set(isReady);
        return isReady; //返回原生广告是否准备好
    }

    /**
     * Asks every plugin, not only currentAd, to hide its native ad, since earlier fallbacks may
     * have left one visible.
     */
    public void hideNativeAds() {
        if (channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                IAd ad = entry.getValue();
                if (ad != null) {
                    ad.hideNativeAd();
                }
            }
        }
    }

    /**
     * Creates or reuses a centred, wrap-content FrameLayout for video in this activity's content
     * view and then requests the video into it.
     */
    public void prepareVideoContainer(Activity activity, String placementId, boolean isForeground) {
        if (activity == null) {
            ChannelCallbackHelper.getInstance().onAdCallback(null, AdCallbackType.ERROR_AD,
                    1601, "activity is null",
                    AdType.VIDEO, placementId, isForeground);
            return;
        }
        LogUtils.d(TAG, "[request channel video ad,current activity] " + activity);
        CPDebugLogUtils.d("[request channel video ad,current activity] " + activity);
        FrameLayout windowContainer = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // One container per activity, found by the activity's hashCode.
        FrameLayout container = (FrameLayout) adContainers.get(AdType.VIDEO).get(activity.hashCode());
        if (container == null) {
            container = new FrameLayout(activity);
            adContainers.get(AdType.VIDEO).put(activity.hashCode(), container);
        }
        // Removing before adding allows the same container to be reattached on every call.
        windowContainer.removeView(container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        windowContainer.addView(container, lp);
        // The activity and container are both non-null here, so requestVideoAd goes straight to
        // selection or reuse.
        requestVideoAd(activity, container, placementId, isForeground);
    }

    /**
     * Same readiness pattern as for native ads, but the first choice always comes from the
     * profitability list, because selectVideoChannel ignores the strategy.
     */
    public boolean isVideoReady(Activity activity, String placementId) {
        // currentAd is overwritten even when the answer turns out false.
        selectVideoChannel();
        boolean isReady = false;
        if (currentAd != null && currentAd.hasVideoAd(activity, placementId)) {
            isReady = true;
        }
        if (!isReady && channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                AdChannel channel = entry.getKey();
                IAd ad = entry.getValue();
                if (channel == AdChannel.HERMES_AD && !ChannelState.isHermesAdEnabled() || !ChannelState.isFallbackEnabled() ||
                        ad == null || ad.equals(currentAd)) {
                    continue;
                }
                if (ad.hasVideoAd(activity, placementId)) {
                    currentAd = ad;
                    isReady = true;
                    break;
                }
            }
        }
        // A true result lets the next requestVideoAd use the plugin found here without
        // reselecting.
        requestFlags.get(AdType.VIDEO).set(isReady);
        return isReady;
    }

    /**
     * Hides icon ads on every plugin, whichever one served them.
     */
    public void hideNativeIconAds() {
        if (channelAds != null && channelAds.size() > 0) {
            for (Map.Entry<AdChannel, IAd> entry : channelAds.entrySet()) {
                IAd ad = entry.getValue();
                if (ad != null) {
                    ad.hideNativeIconAd();
                }
            }
        }
    }

    /**
     * Convenience overload that treats the request as a background request.
     */
    public void requestInterstitialAd(final Activity activity, final String placementId) {
        requestInterstitialAd(activity, placementId, false);
    }

    /**
     * With at least one plugin loaded, posts a BannerRetryTask that runs after 3000 ms; with none,
     * nothing is scheduled.
     */
    public void scheduleBannerCheck() {
        if (channelAds.size() > 0) {
            // The task receives this manager; the delay is passed in milliseconds.
            PluginTools.post(new BannerRetryTask(this), 3000L);
        }
    }

    /**
     * Background convenience path that builds the centred video container first.
     */
    public void requestVideoAd(Activity activity, String placementId) {
        prepareVideoContainer(activity, placementId, false);
    }

    /**
     * Lets the current plugin consume a back press; false means nothing was handled, including
     * when no plugin is selected.
     */
    public boolean onBackPressed() {
        if (currentAd != null) {
            return currentAd.onBackPressed();
        }
        return false;
    }

    /**
     * Interstitial counterpart of scheduleBannerCheck: it posts an InterstitialRetryTask 3000 ms
     * later only when plugins are loaded.
     */
    public void scheduleInterstitialCheck() {
        if (channelAds.size() > 0) {
            PluginTools.post(new InterstitialRetryTask(this), 3000L);
        }
    }
}
