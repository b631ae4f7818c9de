package com.garrotor.advert;

/**
 * Exception thrown when a property was not found
 */
public class MissingPropertyException extends Throwable {

	private static final long serialVersionUID = 1795291514767759005L;
	
	private String propertyName;
	
	public MissingPropertyException(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public String getMessage() {
		// The message always names the missing key.
		return "Missing property: " + propertyName;
	}
}
