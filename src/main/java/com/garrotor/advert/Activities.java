/*
 * Holds the fully qualified class names of the ad and video activities as string constants, for
 * use by name.
 */
package com.garrotor.advert;

public class Activities {

	public static final String FULLSCREEN_VIDEO_ACTIVITY = "com.garrotor.advert.webvideo.FullscreenVideoActivity";
	public static final String INTERSTITIAL_AD_ACTIVITY = "com.garrotor.advert.InterstitialAdActivity";
	public static final String EXPANDED_AD_ACTIVITY = "com.garrotor.advert.ExpandedAdActivity";

}
