package com.garrotor.advert;

import android.net.Uri;

/**
 * Lets the application handle a click in an ad itself.
 */
public interface AdClickedListener {

	/**
	 * @param adView The ad view clicked, or null when the click came from an expanded ad
	 * @param uri The link that was clicked
	 * @return true when the click was handled, false to let the SDK open the link
	 */
	public boolean onAdClicked(AdView adView, Uri uri);
}
