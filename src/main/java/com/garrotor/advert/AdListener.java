package com.garrotor.advert;

/**
 * Told about the outcome of an ad request; all calls arrive on the main thread.
 */
public interface AdListener {

	/**
	 * The request failed; the error says why.
	 */
	public void onAdError(AdError error);

	/**
	 * The server answered with at least one ad, which the view now shows.
	 */
	public void onAdLoaded(AdResponse response);

	/**
	 * The page of the shown ad has finished loading.
	 */
	public void onAdPageFinished();

	/**
	 * The server answered, but with no ad.
	 */
	public void onNoAdReturned(AdResponse response);
}
