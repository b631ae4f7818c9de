package com.garrotor.advert.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and height (in dip), exchanged with the ad as JSON.
 */
public class Size {
	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Gives e.g. {"width":320,"height":50}; the numbers stay in dip with no pixel conversion.
	 */
	public String getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("width", getWidth());
		object.put("height", getHeight());
		return object.toString();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
