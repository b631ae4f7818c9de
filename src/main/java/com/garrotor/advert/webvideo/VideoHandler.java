package com.garrotor.advert.webvideo;

/**
 * <p>
 * Responsible for maintaining 
 * video view in some environment.
 * </p>
 */
public interface VideoHandler {

	/**
	 * Forwarded from the host activity's lifecycle callbacks.
	 */
	void onResume();
	void onPause();
	void onDestroy();
	
}
