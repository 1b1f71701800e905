// Stand-in for the AdMob SDK entry point (com.google.android.gms.ads.MobileAds).
// There is no ad service: initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
