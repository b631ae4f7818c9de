package com.garrotor.advert.mraidtypes;

import com.garrotor.advert.JSONUtils;
import com.garrotor.advert.MissingPropertyException;
import com.garrotor.advert.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Size and offset (in dip) of a resized ad and where its close region sits, exchanged with the ad
 * as JSON. width, height, offsetX and offsetY are required; customClosePosition defaults to
 * "top-right" and allowOffscreen to true.
 */
public class ResizeProperties {
	/**
	 * Only these seven close positions are accepted; anything else throws
	 * InvalidPropertyException.
	 */
	private static final String[] CLOSE_POSITION_VALUES = new String[] {"top-left", "top-right", "center",
			"bottom-left", "bottom-right", "top-center", "bottom-center"};
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private String customClosePosition = "top-right";
	private boolean allowOffscreen = true;

	/**
	 * Fields are set in order, so a throw partway leaves the earlier ones from this call.
	 */
	public void parseFromJson(String json) throws JSONException, MissingPropertyException, InvalidPropertyException {
		JSONObject obj = new JSONObject(json);
		// No default is passed for the four size and offset keys, so they are required.
		width = JSONUtils.getIntParam(obj, "width");
		height = JSONUtils.getIntParam(obj, "height");
		offsetX = JSONUtils.getIntParam(obj, "offsetX");
		offsetY = JSONUtils.getIntParam(obj, "offsetY");
		// A missing key falls back to top-right, the same default the field starts with.
		String position = JSONUtils.getStringParam(obj, "customClosePosition", "top-right");
		if (!Utils.isValidValue(position, CLOSE_POSITION_VALUES)) {
			throw new InvalidPropertyException("customClosePosition", position, CLOSE_POSITION_VALUES);
		}
		// Assigned only after validation, so an invalid value keeps the previous position.
		customClosePosition = position;
		// Set last, so any earlier throw keeps the previous allowOffscreen.
		allowOffscreen = JSONUtils.getBooleanParam(obj, "allowOffscreen", Boolean.TRUE);
	}

	public String getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("width", getWidth());
		object.put("height", getHeight());
		object.put("offsetX", getOffsetX());
		object.put("offsetY", getOffsetY());
		object.put("customClosePosition", getCustomClosePosition());
		object.put("allowOffscreen", isAllowOffscreen());
		return object.toString();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public String getCustomClosePosition() {
		return customClosePosition;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}
}
