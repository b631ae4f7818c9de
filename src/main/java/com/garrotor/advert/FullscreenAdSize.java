package com.garrotor.advert;

/**
 * Size of a full screen (interstitial) ad; only passed through by InterstitialAdView.
 */
public class FullscreenAdSize {
}
