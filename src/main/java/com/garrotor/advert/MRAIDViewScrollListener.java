package com.garrotor.advert;

import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link ViewTreeObserver.OnScrollChangedListener} that triggers a visibility update on the
 * AdView, ensuring that all properties of the MRAID state updated
 */
public class MRAIDViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
	
	private DelayedRun task;

	/**
	 * Constructor
	 * @param adView AdView that will be updated upon a scroll change
	 */
	public MRAIDViewScrollListener(AdView adView) {
		// Weak reference keeps the listener from holding the AdView alive.
		final WeakReference<AdView> adViewWeak = new WeakReference<AdView>(adView); 
		task = new DelayedRun(adView) {			
			@Override
			protected void task() {
				AdView ad = adViewWeak.get();
				if (ad != null) {
					MRAIDBridge mraidBridge = ad.getMraidBridge();
					if (mraidBridge != null) {
						// Scrolling can change on-screen visibility, so the current visibility is
						// sent to the bridge.
						mraidBridge.appOnAdViewVisibilityChanged(ad.getVisibility());
					}
				}
			}
		};
	}

	@Override
	public void onScrollChanged() {
		task.call();
	}


}
