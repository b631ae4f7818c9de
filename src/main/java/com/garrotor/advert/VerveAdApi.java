package com.garrotor.advert;

/**
 * The ad server an AdView asks for its ads.
 */
public class VerveAdApi {

	/**
	 * Kept exactly as passed in; null is not rejected.
	 */
	private final String serverUrl;

	public VerveAdApi(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
