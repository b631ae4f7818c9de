// Stand-in for Google Play services' ads.AdListener: not Google's code; the two callbacks the app
// overrides, doing nothing by default.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener also has onAdOpened, onAdClosed and onAdLeftApplication; this stub has only
 * these two.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
