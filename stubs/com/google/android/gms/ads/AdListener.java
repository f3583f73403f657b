// Stand-in for Google Mobile Ads' AdListener (not served): ad life-cycle callbacks, empty by
// default. With no ad server here, no ad ever loads, so none of them is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
