/*
 * Observer callback that is handed an AdClickedListener through update.
 */
package com.garrotor.advert;

public interface AdViewAdClickListenerObserver {
	public void update(AdClickedListener adClickedListener);
}
