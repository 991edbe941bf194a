/*
 * Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK. There is no ad
 * service to start: initializing only records that it was asked for.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
