/*
 * Stand-in for the UC_AD network's SDK plug-in (see StubAd).
 */
package com.zeus.sdk.ad.stub;

import android.app.Activity;

import com.zeus.sdk.ad.base.AdChannel;

public class UcAd extends StubAd {
    public UcAd() {
        super(AdChannel.UC_AD);
    }

    public UcAd(Activity activity) {
        this();
    }
}
