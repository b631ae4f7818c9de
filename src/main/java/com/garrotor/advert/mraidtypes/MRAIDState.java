/*
 * Lifecycle states an MRAID ad moves through, from loading to hidden.
 */
package com.garrotor.advert.mraidtypes;

public enum MRAIDState {
	LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN;
}
