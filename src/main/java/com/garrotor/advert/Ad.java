package com.garrotor.advert;

/**
 * One ad creative as the server sent it: the HTML markup to show.
 */
public class Ad {

	/**
	 * AdResponse only creates ads whose markup is not blank.
	 */
	private final String markup;

	public Ad(String markup) {
		this.markup = markup;
	}

	public String getMarkup() {
		return markup;
	}
}
