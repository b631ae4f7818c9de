package com.garrotor.advert;

/**
 * Why an ad request failed, with the exception behind it if there was one.
 */
public class AdError {

	public enum Error {
		/** The server could not be reached or the connection broke. */
		NETWORK_ERROR,
		/** The answer could not be read. */
		BAD_RESPONSE,
		/** The request was canceled before it finished. */
		CANCELED,
		/** The server refused the request (status outside 200 to 299). */
		INVALID_REQUEST
	}

	private final Error error;
	private final Throwable cause;

	/**
	 * The cause may be null, as for a view with no server URL.
	 */
	public AdError(Error error, Throwable cause) {
		this.error = error;
		this.cause = cause;
	}

	/**
	 * May be null.
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		// For example "CANCELED", or "NETWORK_ERROR (java.io.IOException: ...)" when there is a
		// cause.
		return cause == null ? error.toString() : error + " (" + cause + ")";
	}
}
