/*
 * Robolectric tests that drive AdPluginManager the way an app does. start writes a config into
 * AresSDK and builds a manager whose sink records each event as 'channel type code adType', and
 * the listener fields add what they receive to one list. The assertions read the texts of visible
 * TextViews in the content view, in extra window hosts or in the latest AlertDialog, and the main
 * looper is advanced by hand to fire the 3-second checks. ChannelState's channel list and the
 * helper's callback record are static, so they carry over between start calls within a test.
 */
package com.zeus.sdk.ad.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdChannel;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.base.INativeIconAdListener;
import com.zeus.sdk.ad.base.ISplashAdListener;
import com.zeus.sdk.ad.core.strategy.control.ChannelState;
import com.zeus.sdk.ad.stub.StubAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdPluginManagerTest {
    /**
     * With this config, TT_AD is expected to report ERROR_AD with code 1000 for banners,
     * interstitials and natives, so each request moves on to the next channel.
     */
    private static final String NO_TT_FILL = "'channels':{'TT_AD':{'fill':'false'}}";

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final List<Object> listenerCalls = new ArrayList<>();
    /**
     * The native and icon listeners record the code and the splash listener records the message,
     * all in one list, so the order across requests can be asserted.
     */
    private final INativeAdListener nativeListener = (code, msg) -> listenerCalls.add(code);
    private final INativeIconAdListener iconListener = (code, msg) -> listenerCalls.add(code);
    private final ISplashAdListener splashListener = listenerCalls::add;

    /** A network that has not answered yet: its banners and interstitials report nothing. */
    public static class PendingAd extends StubAd {
        public PendingAd() {
            // Reports itself as OPPO_AD, the channel that the retry test names in its hand-made
            // SHOW_AD callbacks.
            super(AdChannel.OPPO_AD);
        }

        @Override
        public void showBannerAd(Activity activity, ViewGroup container, String placementId, boolean isForeground) {
        }

        @Override
        public void showInterstitialAd(Activity activity, String placementId, boolean isForeground) {
        }
    }

    @Before
    public void setUp() {
        // A plain activity for each test; its content view is where the banner, native and video
        // hosts are expected.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts the SDK as an app does: plug-ins as "10=TtAd,13=HermesAd" (stand-ins of stubs/ unless
     * a full class name is given), then the other config keys.
     */
    private AdPluginManager start(String plugins, String more) throws Exception {
        // The caller's keys are parsed first and 'plugins' is put last, so it replaces any
        // 'plugins' key passed in more.
        JSONObject config = new JSONObject("{" + more + "}");
        JSONObject ids = new JSONObject();
        for (String plugin : plugins.split(",")) {
            String[] idAndClass = plugin.split("=");
            // Example: '10=TtAd,12=com.example.MissingAd' gives
            // {'10':'com.zeus.sdk.ad.stub.TtAd','12':'com.example.MissingAd'}, because a dot marks
            // a full class name. An entry without '=' throws ArrayIndexOutOfBoundsException.
            ids.put(idAndClass[0], idAndClass[1].contains(".") ? idAndClass[1] : "com.zeus.sdk.ad.stub." + idAndClass[1]);
        }
        config.put("plugins", ids);
        // Init has to come before the manager is built, since the first test expects the plug-ins
        // to log their init during start.
        AresSDK.getInstance().init(activity, config);
        // The message, placement and foreground flag are dropped from the recorded line, which
        // reads like 'TT_AD ERROR_AD 1000 BANNER'.
        return new AdPluginManager(new ChannelState(),
                (channel, type, code, msg, adType, placementId, isForeground) ->
                        events.add(channel + " " + type + " " + code + " " + adType));
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    private View lastChild(ViewGroup parent) {
        // On an empty parent, getChildAt(-1) returns null.
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    /** The texts of the visible ad views below a view. */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view drops its whole subtree, so hidden ads leave the list.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The banner hosts that this test's activity added as windows of their own. */
    private List<ViewGroup> windowHosts() {
        List<ViewGroup> hosts = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Banner hosts are RelativeLayout windows; the context check keeps other activities'
            // windows out.
            if (view instanceof RelativeLayout && view.getContext() == activity) {
                hosts.add((ViewGroup) view);
            }
        }
        return hosts;
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest dialog is still showing, so a closed interstitial reads as null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void idle(long millis) {
        // Delayed posts, such as the 3-second checks, run only when this advances the main
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsAndInitsSupportedPluginsOnly() throws Exception {
        // Each loaded plug-in logs once under its channel tag. Nothing is expected under UC_AD for
        // id 2, and the unknown class is expected to be skipped without failing the start.
        start("10=TtAd,11=GdtAd,13=HermesAd,2=UcAd,12=com.example.MissingAd", "");
        assertEquals(1, ShadowLog.getLogsForTag("TT_AD").size());
        assertEquals(1, ShadowLog.getLogsForTag("GDT_AD").size());
        assertEquals(1, ShadowLog.getLogsForTag("HERMES_AD").size());
        assertTrue(ShadowLog.getLogsForTag("UC_AD").isEmpty());
        assertTrue(ChannelState.getChannels().containsAll(List.of(AdChannel.TT_AD, AdChannel.GDT_AD)));
    }

    @Test
    public void bannerShowsTheFirstChannelAtTheBottomOfTheContentView() throws Exception {
        // TT_AD with Hermes gives PROFITABILITY, so TT_AD shows, and its host gets the requested
        // gravity plus CENTER_HORIZONTAL.
        start("10=TtAd,13=HermesAd", "").requestBanner(activity, Gravity.BOTTOM, "p1");
        assertEquals(List.of("TT_AD banner p1"), shown(content()));
        View host = content().getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) host.getLayoutParams()).gravity);
    }

    @Test
    public void strategyChoosesHermesOnlyWhenNoOtherChannelLoaded() throws Exception {
        // Hermes alone gives NON_PROFITABILITY and shows even though 'hermesAd' is unset, so that
        // switch is expected to gate only the fallback queue.
        start("13=HermesAd", "").requestBanner(activity, Gravity.TOP, "p1");
        assertEquals(List.of("HERMES_AD banner p1"), shown(content()));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) content().getChildAt(0).getLayoutParams()).gravity);
    }

    @Test
    public void gdtBannerGetsAWindowHost() throws Exception {
        // GDT_AD's banner is expected in a window host of its own, with nothing in the content
        // view.
        start("11=GdtAd", "").requestBanner(activity, Gravity.TOP, "p1", true);
        assertTrue(shown(content()).isEmpty());
        ViewGroup host = windowHosts().get(0);
        assertEquals(List.of("GDT_AD banner p1"), shown(host));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) host.getLayoutParams()).gravity);
    }

    @Test
    @Config(qualifiers = "land")
    public void oppoInLandscapeShowsANativeBannerWithoutABannerId() throws Exception {
        // Two starts in landscape: without a bannerId the OPPO_AD request is expected to show as a
        // native banner, and with 'b1' as a plain banner, both in the content view.
        start("10=OppoAd", "").requestBanner(activity, Gravity.BOTTOM, "p1");
        start("10=OppoAd", "'channels':{'OPPO_AD':{'bannerId':'b1'}}").requestBanner(activity, Gravity.BOTTOM, "p2");
        assertEquals(List.of("OPPO_AD native banner p1", "OPPO_AD banner p2"), shown(content()));
    }

    @Test
    public void bannerErrorShowsTheNextQueuedChannel() throws Exception {
        // The error callback triggers requestNextBanner at once, so GDT_AD's window host appears
        // without idling.
        start("10=TtAd,11=GdtAd", NO_TT_FILL).requestBanner(activity, Gravity.BOTTOM, "p1");
        assertTrue(events.contains("TT_AD ERROR_AD 1000 BANNER"));
        assertEquals(List.of("GDT_AD banner p1"), shown(windowHosts().get(0)));
    }

    @Test
    public void hermesIsQueuedOnlyWhileEnabled() throws Exception {
        // Without 'hermesAd', Hermes is not queued, so TT_AD's error leaves nothing shown; with
        // it, Hermes takes p2.
        start("10=TtAd,13=HermesAd", NO_TT_FILL).requestBanner(activity, Gravity.BOTTOM, "p1");
        assertTrue(shown(content()).isEmpty());
        start("10=TtAd,13=HermesAd", NO_TT_FILL + ",'hermesAd':true").requestBanner(activity, Gravity.BOTTOM, "p2");
        assertEquals(List.of("HERMES_AD banner p2"), shown(content()));
    }

    @Test
    public void retriesShowTheNextChannelAfterThreeSecondsUnlessClosedOrShown() throws Exception {
        // PendingAd never calls back, so only the posted checks move its requests on; TtAd under
        // id 11 is the next channel to try.
        AdPluginManager manager = start("10=" + PendingAd.class.getName() + ",11=TtAd", "");
        manager.requestBanner(activity, Gravity.BOTTOM, "closed");
        // Closing is expected to record CLOSE_AD for BANNER, so the check posted next does
        // nothing.
        manager.closeAd(AdType.BANNER);
        manager.scheduleBannerCheck();
        idle(3000);
        manager.requestBanner(activity, Gravity.BOTTOM, "shown");
        // A hand-made SHOW_AD resets the banner fallbacks, so this check finds nothing left to
        // try.
        ChannelCallbackHelper.getInstance().onAdCallback(AdChannel.OPPO_AD, AdCallbackType.SHOW_AD, 0, "show",
                AdType.BANNER, "shown", false);
        manager.scheduleBannerCheck();
        idle(3000);
        assertTrue(shown(content()).isEmpty());

        manager.requestBanner(activity, Gravity.BOTTOM, "p1");
        manager.scheduleBannerCheck();
        // The check fires at exactly 3000 ms: nothing has shown at 2999, and TT_AD's banner shows
        // one millisecond later.
        idle(2999);
        assertTrue(shown(content()).isEmpty());
        idle(1);
        assertEquals(List.of("TT_AD banner p1"), shown(content()));

        // The same three cases again for interstitials, read from the dialog that TT_AD shows.
        manager.requestInterstitialAd(activity, "closed");
        manager.closeAd(AdType.INTERSTITIAL);
        manager.scheduleInterstitialCheck();
        idle(3000);
        manager.requestInterstitialAd(activity, "shown");
        ChannelCallbackHelper.getInstance().onAdCallback(AdChannel.OPPO_AD, AdCallbackType.SHOW_AD, 0, "show",
                AdType.INTERSTITIAL, "shown", false);
        manager.scheduleInterstitialCheck();
        idle(3000);
        assertNull(dialogText());
        manager.requestInterstitialAd(activity, "i1");
        manager.scheduleInterstitialCheck();
        idle(3000);
        assertEquals("TT_AD interstitial i1", dialogText());
    }

    @Test
    public void interstitialShowsThePluginFoundReadyOnceThenFallsBack() throws Exception {
        AdPluginManager manager = start("10=TtAd,11=GdtAd", NO_TT_FILL);
        // TT_AD has no fill, so readiness finds GDT_AD, and the next request shows it directly,
        // with no TT_AD error on the way.
        assertTrue(manager.prepareInterstitialAd(activity, "i1"));
        manager.requestInterstitialAd(activity, "i1");
        assertEquals("GDT_AD interstitial i1", dialogText());
        assertFalse(events.contains("TT_AD ERROR_AD 1000 INTERSTITIAL"));

        // The plug-in found ready serves one request only. This one goes through the normal order,
        // so TT_AD errors first and GDT_AD takes i2.
        manager.requestInterstitialAd(activity, "i2", true);
        assertTrue(events.contains("TT_AD ERROR_AD 1000 INTERSTITIAL"));
        assertEquals("GDT_AD interstitial i2", dialogText());
    }

    @Test
    public void interstitialVideoOnlyForTt() throws Exception {
        // Only TT_AD shows a real interstitial video; GDT_AD is expected to give a plain
        // interstitial.
        start("10=TtAd", "").requestInterstitialVideoAd(activity, "v1", false);
        assertEquals("TT_AD interstitial video v1", dialogText());
        start("10=GdtAd", "").requestInterstitialVideoAd(activity, "v2", false);
        assertEquals("GDT_AD interstitial v2", dialogText());
    }

    @Test
    public void fallbackSwitchInTheReadinessChecks() throws Exception {
        // With TT_AD unfilled and 'fallback' unset, native and video readiness are expected to be
        // false even though GDT_AD and Hermes loaded, while interstitial readiness still finds
        // GDT_AD. With only Hermes behind TT_AD, the interstitial is not ready.
        AdPluginManager manager = start("10=TtAd,11=GdtAd,13=HermesAd", NO_TT_FILL + ",'hermesAd':true");
        assertFalse(manager.isNativeAdReady(activity, "n1"));
        assertFalse(manager.isVideoReady(activity, "v1"));
        assertTrue(manager.prepareInterstitialAd(activity, "i1"));
        assertFalse(start("10=TtAd,13=HermesAd", NO_TT_FILL + ",'hermesAd':true").prepareInterstitialAd(activity, "i1"));
    }

    @Test
    public void nativeAdAtShowsTheReadyPluginInAPlacedContainer() throws Exception {
        // With 'fallback' on, native readiness looks past the unfilled TT_AD to GDT_AD.
        AdPluginManager manager = start("10=TtAd,11=GdtAd", NO_TT_FILL + ",'fallback':true");
        manager.setNativeAdSize(300, 200);
        assertTrue(manager.isNativeAdReady(activity, "n1"));
        // Worked numbers: an x of -20 is expected to give 20 px on both left and right, and y 40
        // becomes the top margin. The bottom margin is the screen height minus 40 plus 200, that
        // is screenH - 240, and the host is 280x200.
        manager.requestNativeAdAt(activity, "n1", false, -20, 40, 280, 200, nativeListener);
        FrameLayout host = (FrameLayout) lastChild(content());
        assertEquals(List.of("GDT_AD native n1"), shown(host));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) host.getLayoutParams();
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(List.of(20, 40, 20, screenH - 240, 280, 200),
                List.of(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin, lp.width, lp.height));
        // The ad view keeps the 300 width from setNativeAdSize inside the 280-wide host.
        assertEquals(300, host.getChildAt(0).getLayoutParams().width);

        // The reports reach the plug-in that placed the view, which gives GDT_AD CLICK_AD and
        // SHOW_AD events with code 0.
        manager.reportNativeAdClick(host);
        manager.reportNativeAdShow(host);
        assertTrue(events.containsAll(List.of("GDT_AD CLICK_AD 0 NATIVE", "GDT_AD SHOW_AD 0 NATIVE")));
        manager.hideNativeAds();
        assertTrue(shown(host).isEmpty());
        // No code reached the listener, so TT_AD was never asked for n1.
        assertTrue(listenerCalls.isEmpty());
    }

    @Test
    public void nativeErrorFallsBackWithTheStoredContainerAndListener() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        // The listener gets TT_AD's 1000 first, and then the queued GDT_AD request shows into the
        // same container.
        start("10=TtAd,11=GdtAd", NO_TT_FILL).requestNativeAd(activity, container, "n1", nativeListener);
        assertEquals(List.of(1000), listenerCalls);
        assertEquals(List.of("GDT_AD native n1"), shown(container));
    }

    @Test
    public void videoShowsInACenteredContainer() throws Exception {
        AdPluginManager manager = start("10=TtAd", "");
        // TT_AD is the only plug-in, so the video is ready, and its host is centered in the
        // content view.
        assertTrue(manager.isVideoReady(activity, "v1"));
        manager.requestVideoAd(activity, "v1");
        FrameLayout host = (FrameLayout) lastChild(content());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) host.getLayoutParams()).gravity);
        assertEquals(List.of("TT_AD video v1"), shown(host));
    }

    @Test
    public void splashIsNativeWhenConfiguredAndAllowed() throws Exception {
        // TT_AD's 'splashAd' param together with a 'positions' entry that allows NATIVE at 'main'
        // makes that splash native; 'other' has no entry and gets a plain splash.
        AdPluginManager manager = start("10=TtAd", "'channels':{'TT_AD':{'splashAd':'3'}},'positions':{'main':['NATIVE']}");
        FrameLayout container = new FrameLayout(activity);
        manager.requestSplashAd(activity, null, container, 0, "main", splashListener);
        manager.requestSplashAd(activity, null, container, 0, "other", splashListener);
        assertEquals(List.of("TT_AD native splash main", "TT_AD splash other"), shown(container));

        // With no channel params the listener gets the 'no ad config' message, and id 30 loads no
        // plug-in, which gives the null-plugin message; both reach the splash listener as text.
        start("10=TtAd", "").requestSplashAd(activity, null, container, 0, "main", splashListener);
        start("30=TtAd", "").requestSplashAd(activity, null, container, 0, "main", splashListener);
        assertEquals(List.of("no ad config,can't show splash ad.",
                "[request channel splash ad error] channel ad plugin is null."), listenerCalls);
    }

    @Test
    public void exitAdOnlyThroughHermes() throws Exception {
        // Exit ads go through Hermes only: with just TT_AD no dialog shows, and a null listener is
        // accepted.
        start("10=TtAd", "").requestExitAd(activity, "e1", null);
        assertNull(dialogText());
        start("10=TtAd,13=HermesAd", "").requestExitAd(activity, "e2", null);
        assertEquals("HERMES_AD exit e2", dialogText());
    }

    @Test
    public void nativeIconsThroughEnabledHermes() throws Exception {
        // Icons need Hermes loaded and 'hermesAd' set to true; y 20 becomes the host's top margin.
        AdPluginManager manager = start("13=HermesAd", "'hermesAd':true");
        manager.requestNativeIconAdAt(activity, "ic1", false, 10, 20, 120, 120, iconListener);
        FrameLayout host = (FrameLayout) lastChild(content());
        assertEquals(List.of("HERMES_AD icon ic1"), shown(host));
        assertEquals(20, ((FrameLayout.LayoutParams) host.getLayoutParams()).topMargin);
        // Without coordinates, the icon view is added straight to the content view, with no host
        // around it.
        manager.requestNativeIconAd(activity, "ic2", false, iconListener);
        assertEquals("HERMES_AD icon ic2", ((TextView) lastChild(content())).getText().toString());
        manager.hideNativeIconAds();
        assertTrue(shown(content()).isEmpty());
        assertTrue(listenerCalls.isEmpty());
    }

    @Test
    public void errorCodes() throws Exception {
        AdPluginManager manager = start("10=TtAd,13=HermesAd", "");
        // Each bad request gives one ERROR_AD event with a null channel and the request's ad type:
        // null activities, a 100x300 native, a null video container, a zero-width icon and a null
        // exit activity. Only the native and icon listeners also get the code.
        manager.requestBanner(null, Gravity.TOP, "p1");
        manager.requestNativeAd(null, null, "n1", nativeListener);
        manager.requestNativeAdAt(activity, "n2", false, 0, 0, 100, 300, nativeListener);
        manager.requestVideoAd(activity, null, "v1", false);
        manager.requestNativeIconAdAt(activity, "ic1", false, 0, 0, 0, 50, iconListener);
        // A size error ends the request: no container, no ad.
        assertEquals(0, content().getChildCount());
        manager.requestNativeIconAd(activity, "ic2", false, iconListener);
        manager.requestExitAd(null, "e1", null);
        assertTrue(events.containsAll(List.of("null ERROR_AD 1301 BANNER", "null ERROR_AD 1501 NATIVE",
                "null ERROR_AD 1505 NATIVE", "null ERROR_AD 1603 VIDEO", "null ERROR_AD 1705 NATIVE_ICON",
                "null ERROR_AD 1801 EXIT")));
        // 1708: icons while Hermes is disabled.
        assertEquals(List.of(1501, 1505, 1705, 1708), listenerCalls);
    }

    @Test
    public void closeAdAndBackPress() throws Exception {
        AdPluginManager manager = start("10=TtAd", "");
        manager.requestBanner(activity, Gravity.BOTTOM, "p1");
        manager.requestInterstitialAd(activity, "i1");
        manager.closeAd(AdType.BANNER);
        assertTrue(shown(content()).isEmpty());
        // The open interstitial takes the back press and closes, and a second press finds nothing
        // to take.
        assertTrue(manager.onBackPressed());
        assertNull(dialogText());
        assertFalse(manager.onBackPressed());

        manager.requestBanner(activity, Gravity.BOTTOM, "p2");
        manager.requestInterstitialAd(activity, "i2");
        // A null type is expected to close both the banner and the interstitial.
        manager.closeAd(null);
        assertTrue(shown(content()).isEmpty());
        assertNull(dialogText());
        // With no plug-in loaded, the back press is not taken.
        assertFalse(start("30=TtAd", "").onBackPressed());
    }

    @Test
    public void releaseEmptiesAndRemovesTheHosts() throws Exception {
        // GDT_AD is listed first and takes the banner, so one window host exists, and the native
        // ad adds to the content view.
        AdPluginManager manager = start("11=GdtAd,10=TtAd", "");
        manager.requestBanner(activity, Gravity.BOTTOM, "p1");
        manager.requestNativeAdAt(activity, "n1", false, 0, 0, 200, 200, nativeListener);
        assertEquals(1, windowHosts().size());
        manager.release();
        // Idling runs what release posted, and the window host is gone only after that.
        idle(0);
        assertTrue(windowHosts().isEmpty());
        assertTrue(shown(content()).isEmpty());
    }
}
