package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * <b>Note:</b> This is an internal class (its API can change over time, and
 * applications should not rely on it).
 */
class InterstitialAdView extends AdView {
	
	private boolean isAdReady = false;
	
	public InterstitialAdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		// Set after super so the values picked by the AdView constructor are replaced for
		// interstitials.
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}
	
	public InterstitialAdView(Context context, VerveAdApi api) {
		super(context, api);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}
	
	public InterstitialAdView(Context context) {
		super(context);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}
	
	@Override
	protected boolean detectHardwareAcceleration(Context context) {
    	// Interstitials use hardware acceleration whenever the platform is API level 11 or higher.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
	
	public boolean isAdReady() {
		return isAdReady;
	}
	
	public FullscreenAdSize getInterstitialAdSize() {
		return fullscreenAdSize;
	}
	
	/**
	 * Set the ad size for interstitial ad views. This will determine what size of ad
	 * is requested and displayed.
	 * @param interstitialAdSize
	 */
	public void setInterstitialAdSize(FullscreenAdSize interstitialAdSize) {
		fullscreenAdSize = interstitialAdSize;		
	}
	
	@Override
	protected void adPageFinished() {
		super.adPageFinished();
		// Ready only after the ad page has finished loading, not when the ad is received.
		isAdReady = true;		
	}
	
	@Override
	protected void showAd(Ad ad) {		
		// The handler is saved before super.showAd, which may replace it, and is put back
		// afterwards.
		MRAIDBridge.MraidHandler handler = null;
		if (mraidBridge != null)
			handler = mraidBridge.getMraidHandler();
		
		super.showAd(ad);
		
		// Prevents overriding MRAID handler that the interstitial ad already set
		if (mraidBridge != null && handler != null) 
			mraidBridge.setMraidHandler(handler);			
	}
}
