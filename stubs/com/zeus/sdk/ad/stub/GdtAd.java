/*
 * Stand-in for the GDT_AD network's SDK plug-in (see StubAd).
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;

import com.zeus.sdk.ad.base.AdChannel;

public class GdtAd extends StubAd {
    public GdtAd() {
        super(AdChannel.GDT_AD);
    }

    public GdtAd(Activity activity) {
        this();
    }
}
