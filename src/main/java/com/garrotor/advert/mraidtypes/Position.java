/*
 * Holds an ad's x, y, width and height in dip, fixed by the constructor since no setter exists,
 * and writes them out as one flat JSON object.
 */
package com.garrotor.advert.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position and size of an ad (in dip), exchanged with the ad as JSON.
 */
public class Position {
	private int x;
	private int y;
	private int width;
	private int height;

	public Position(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Each key maps to an int read through the getters, so 0, 50, 320 and 50 give
	 * {"x":0,"y":50,"width":320,"height":50}.
	 */
	public String getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("x", getX());
		object.put("y", getY());
		object.put("width", getWidth());
		object.put("height", getHeight());
		return object.toString();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
