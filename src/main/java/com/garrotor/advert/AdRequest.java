package com.garrotor.advert;

import android.net.Uri;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * What to ask the ad server for. The values are sent as query parameters added to the server URL:
 * "rid" the request id, "c" the category, "ui" the advertising id and "uis" its source.
 */
public class AdRequest {

	private Category category;
	private String ui;
	private String uis;

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * @param ui Advertising id of the user
	 */
	public void setUi(String ui) {
		this.ui = ui;
	}

	/**
	 * @param uis Where the advertising id came from: "g", "gr" (limited ad tracking) or "v"
	 */
	public void setUis(String uis) {
		this.uis = uis;
	}

	/**
	 * Builds the GET request; parameters without a value are left out.
	 */
	public HttpUriRequest createRequest(String baseUrl, String requestId) {
		// buildUpon keeps any query already in baseUrl and appends after it. appendQueryParameter
		// encodes the values.
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		if (requestId != null)
			builder.appendQueryParameter("rid", requestId);
		if (category != null)
			builder.appendQueryParameter("c", category.getValue());
		if (ui != null)
			builder.appendQueryParameter("ui", ui);
		if (uis != null)
			builder.appendQueryParameter("uis", uis);
		return new HttpGet(builder.build().toString());
	}
}
