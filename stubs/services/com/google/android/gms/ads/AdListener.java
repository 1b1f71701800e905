// Stand-in for the AdMob ad listener (com.google.android.gms.ads.AdListener).
// The stand-in ad views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
