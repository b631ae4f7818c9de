package com.garrotor.advert.urlhandling;

/**
 * Interface for classes that can open urls using different methods.
 */
public interface UrlOpener {

	/**
	 * Try to open provided url.
	 * @param url
	 * @return Whether it was handled or not.
	 */
	public boolean openUrl(String url);
	
}
