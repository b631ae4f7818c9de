/*
 * Callbacks for an MRAID ad closing or changing state, each receiving an MRAIDState.
 */
package com.garrotor.advert.mraidtypes;

public interface MRAIDListener {
	public void onClose (MRAIDState state);
	public void onStateChange (MRAIDState state);
}
