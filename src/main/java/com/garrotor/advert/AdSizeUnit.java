package com.garrotor.advert;

/**
 * Unit of view dimensions
 */
enum AdSizeUnit {
	/**
	 * DIP is density-independent pixels; PX is raw pixels.
	 */
	DIP, PX
}
