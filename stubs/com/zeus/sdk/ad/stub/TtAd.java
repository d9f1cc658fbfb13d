/*
 * Stand-in for the TT_AD network's SDK plug-in (see StubAd).
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;

import com.zeus.sdk.ad.base.AdChannel;

public class TtAd extends StubAd {
    public TtAd() {
        super(AdChannel.TT_AD);
    }

    public TtAd(Activity activity) {
        this();
    }
}
