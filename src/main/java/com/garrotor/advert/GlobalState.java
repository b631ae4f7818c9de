package com.garrotor.advert;

/**
 * 
 * Global container to store/retrieve Advert specific information
 *
 */
public class GlobalState {
	
	public static boolean adExpanded = false;
	
	/**
	 * Accessors lock on the class; the public field itself can still be read or written without
	 * the lock.
	 */
	public static synchronized void setAdExpanded(boolean expanded) {
		adExpanded = expanded;
	}
	
	public static synchronized boolean getAdExpanded() {
		return adExpanded;
	}

}
