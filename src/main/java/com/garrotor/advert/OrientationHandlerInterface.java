package com.garrotor.advert;

/**
 * Controls activity orientation in one advert type
 *
 */
interface OrientationHandlerInterface {

	/** checks force property and according to it
	 *  calls activity.setRequestedOrientation
	 */
	public abstract void checkOrientation();

}
