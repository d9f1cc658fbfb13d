/*
 * Stand-in for the HERMES_AD network's SDK plug-in (see StubAd).
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;

import com.zeus.sdk.ad.base.AdChannel;

public class HermesAd extends StubAd {
    public HermesAd() {
        super(AdChannel.HERMES_AD);
    }

    public HermesAd(Activity activity) {
        this();
    }
}
