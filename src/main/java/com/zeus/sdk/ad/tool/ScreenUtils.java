/*
 * Screen width and height in pixels from the activity's display metrics; a null activity throws
 * NullPointerException.
 */
package com.zeus.sdk.ad.tool;

import android.app.Activity;

public class ScreenUtils {
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
