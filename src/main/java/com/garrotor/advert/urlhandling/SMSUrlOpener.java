/*
 * Opens sms: and smsto: URLs in a messaging app through an ACTION_SENDTO intent, and claims every
 * such URL even when the launch fails.
 */
package com.garrotor.advert.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SMSUrlOpener implements UrlOpener {

	private Context context;
	
	public SMSUrlOpener(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean openUrl(String url) {
		if (url.startsWith("sms:") || url.startsWith("smsto:")) {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(sendIntent);
			} catch (Exception e) {}
			// Returns true even if startActivity threw, so the handler chain stops here for any
			// sms URL.
			return true;
		}
		return false;
	}

}
