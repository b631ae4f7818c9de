/*
 * Callback that receives the OrientationProperties after they change.
 */
package com.garrotor.advert.mraidtypes;

public interface OrientationPropertiesListener {
	void orientationPropertiesChanges (OrientationProperties orProperties);
}
