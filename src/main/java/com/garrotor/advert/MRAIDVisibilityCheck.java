/*
 * On each global layout pass of the ad view, reports the view's current visibility to its MRAID
 * bridge through a DelayedRun task.
 */
package com.garrotor.advert;

import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Simple class that checks if the MRAID visible flag needs to be updated
 */
class MRAIDVisibilityCheck implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private DelayedRun task;
	
	public MRAIDVisibilityCheck(AdView adView) {		
		// The weak reference lets the task skip the update once the AdView has been collected.
		final WeakReference<AdView> adViewWeak = new WeakReference<AdView>(adView); 
		task = new DelayedRun(adView) {			
			@Override
			protected void task() {
				AdView ad = adViewWeak.get();
				if (ad != null) {
					MRAIDBridge mraidBridge = ad.getMraidBridge();
					if (mraidBridge != null)
						mraidBridge.appOnAdViewVisibilityChanged(ad.getVisibility());
				}
			}
		};		
	}

	@Override
	public void onGlobalLayout() {
		task.call();		
	}

}
