/*
 * Opens tel: URLs in the dialer through ACTION_DIAL, which shows the number without placing a
 * call.
 */
package com.garrotor.advert.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelUrlOpener implements UrlOpener {

	private Context context;
	
	public TelUrlOpener(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean openUrl(String url) {
		if (url.startsWith("tel:")) {
			try {
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				context.startActivity(dialIntent);
			} catch (Exception e) {}
			// Returns true even after a failed launch, so later openers in a chain never see tel:
			// URLs.
			return true;
		}
		return false;
	}

}
