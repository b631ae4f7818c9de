package com.garrotor.advert.urlhandling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.Logger;

/**
 * Opens any url with ACTION_VIEW, which for web links is the browser. Being the last resort, it
 * claims the url only when some activity took it.
 */
public class BrowserUrlOpener implements UrlOpener {

	private Context context;

	public BrowserUrlOpener(Context context) {
		this.context = context;
	}

	@Override
	public boolean openUrl(String url) {
		if (url == null) return false;
		// Uri.parse does not validate, so a malformed url only fails in startActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Outside an activity the browser needs a task of its own.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.logWarning("No activity to open " + url);
			return false;
		}
	}

}
