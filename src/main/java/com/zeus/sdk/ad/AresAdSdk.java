/*
 * Reads the current activity and the config's 'positions' rules, both from AresSDK.
 */
package com.zeus.sdk.ad;

import android.app.Activity;

import com.zeus.sdk.AresSDK;
import com.zeus.sdk.ad.base.AdType;

import org.json.JSONArray;
import org.json.JSONObject;

public class AresAdSdk {
    private static final AresAdSdk INSTANCE = new AresAdSdk();

    private AresAdSdk() {
    }

    public static AresAdSdk getInstance() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return AresSDK.getInstance().getContext();
    }

    /**
     * True when the config's "positions" allow the ad type at the position.
     */
    public boolean canShowGeneralAd(AdType adType, String posId) {
        // Example: with positions {'main':['NATIVE']}, NATIVE at 'main' gives true. BANNER at
        // 'main', any type at 'other', or any type when there is no 'positions' key gives false.
        // The match against AdType.name() is case-sensitive.
        JSONObject positions = AresSDK.getInstance().getConfig().optJSONObject("positions");
        JSONArray types = positions != null ? positions.optJSONArray(posId) : null;
        if (types == null) {
            return false;
        }
        for (int i = 0; i < types.length(); i++) {
            if (adType.name().equals(types.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
