/*
 * Holds whether an ad may rotate and which orientation it forces, updates both from JSON and
 * serialises them back using lowercase names. parseFromJson and getJson rely on two private
 * converters between the enum and the strings "none", "portrait" and "landscape".
 */
package com.garrotor.advert.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties
{
	public enum Orientation {NONE, PORTRAIT, LANDSCAPE};
	private boolean allowOrientationChange;
	private Orientation forceOrientation;
	
	public OrientationProperties(boolean allowOrientationChange, Orientation forceOrientation) {
		this.allowOrientationChange = allowOrientationChange;
		this.forceOrientation = forceOrientation;
	}
	
	/**
	 * Missing keys keep the current values, and an unrecognised forceOrientation string maps to
	 * null and is ignored rather than rejected.
	 */
	public void parseFromJson (String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		if (object.has("allowOrientationChange"))
			setAllowOrientationChange(object.getBoolean("allowOrientationChange"));
		if (object.has("forceOrientation")) {
			Orientation or = getOrientationFromString(object.getString("forceOrientation"));
			if (or != null) {
				setForceOrientation(or);
			}
		}
	}
	
	public String getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("allowOrientationChange", isAllowOrientationChange());
		object.put("forceOrientation", getOrientationString(getForceOrientation()));
		return object.toString();
	}
	
	/**
	 * Inverse of getOrientationFromString; the switch covers all three constants.
	 */
	private String getOrientationString (Orientation or) {
		String result = null;
		switch (or) {
		case NONE:
			result = "none";
			break;
		case PORTRAIT:
			result = "portrait";
			break;
		case LANDSCAPE:
			result = "landscape";
			break;			
		}
		return result;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Portrait" yields null.
	 */
	private Orientation getOrientationFromString (String orientationStr) {
		return orientationStr.equals("portrait") ? Orientation.PORTRAIT :
            orientationStr.equals("landscape") ? Orientation.LANDSCAPE :
            orientationStr.equals("none") ? Orientation.NONE : null;
	}
	
	
	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}
	
	public Orientation getForceOrientation() {
		return forceOrientation;
	}
	
	public void setAllowOrientationChange(boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
	}
	
	public void setForceOrientation(Orientation forceOrientation) {
		this.forceOrientation = forceOrientation;
	}
	
	/**
	 * Defaults are rotation allowed and no forced orientation.
	 */
	public void resetToDefault () {
		this.allowOrientationChange = true;
		this.forceOrientation = Orientation.NONE;
	}
}
