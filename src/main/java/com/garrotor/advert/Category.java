package com.garrotor.advert;

/**
 * Section of the application the ad is requested for; sent to the server as the "c" parameter.
 */
public enum Category {
	/**
	 * Only the value string goes to the server, never the constant's name.
	 */
	HOME_PAGE("home");

	private final String value;

	private Category(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
