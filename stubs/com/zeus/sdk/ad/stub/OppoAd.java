/*
 * Stand-in for the OPPO_AD network's SDK plug-in (see StubAd).
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;

import com.zeus.sdk.ad.base.AdChannel;

public class OppoAd extends StubAd {
    public OppoAd() {
        super(AdChannel.OPPO_AD);
    }

    public OppoAd(Activity activity) {
        this();
    }
}
