package com.garrotor.advert;

import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Helper object that determines when the view has been laid out, so that 
 * MRAID information can be sent to the content. 
 */
class MRAIDUpdateDefaultPosition implements  ViewTreeObserver.OnGlobalLayoutListener {
	
	private DelayedRun task;
		
	public MRAIDUpdateDefaultPosition(AdView adView) {
		// The weak reference lets the AdView be collected while the listener stays registered.
		final WeakReference<AdView> adViewWeak = new WeakReference<AdView>(adView); 
		// The weak reference lets the AdView be collected while this listener is still registered.
		task = new DelayedRun(adView) {			
			@Override
			protected void task() {
				AdView ad = adViewWeak.get();
				if (ad != null) {
					MRAIDBridge mraidBridge = ad.getMraidBridge();
					if (mraidBridge != null) 
						mraidBridge.updateDefaultPosition();
				}
			}
		};
	}
	
	@Override
	public void onGlobalLayout() {
		// The update runs through DelayedRun, not straight away in the layout callback.
		task.call();
	}
}
