/*
 * Holds the width, height and custom-close setting for an expanded ad, merges JSON updates into
 * them and serialises them back. defaultSize stays true until a width or height is set through
 * parseFromJson or the setters, and setIsDefaultSize can set it back.
 */
package com.garrotor.advert.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandProperties
{
	private int width;
	private int height;
	private boolean isModal;
	private Boolean useCustomClose;
	private boolean defaultSize = true;
		
	public ExpandProperties(int width, int height, Boolean useCustomClose) {
		this.width = width;
		this.height = height;
		this.useCustomClose = useCustomClose;
		this.isModal = true;
	}
	
	/**
	 * Keys absent from the JSON leave current values untouched, so a partial update such as
	 * {"height":300} changes only the height.
	 */
	public void parseFromJson (String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		if (object.has("width")) {
			setWidth(object.getInt("width"));
			defaultSize = false;
		}
		
		if (object.has("height")) {
			setHeight(object.getInt("height"));
			defaultSize = false;
		}
		
		if (object.has("useCustomClose"))
			setUseCustomClose(object.getBoolean("useCustomClose"));
	}
	
	public String getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("width", getWidth());
		object.put("height", getHeight());
		// org.json removes a key whose value is null, so a null useCustomClose is left out of the
		// output.
		object.put("useCustomClose", isUseCustomClose());
		// isModal is assigned only in the constructor, so this is always true.
		object.put("isModal", isModal());
		return object.toString();
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public Boolean isUseCustomClose() {
		return useCustomClose;
	}
	
	public boolean isModal() {
		return isModal;
	}
	
	public void setWidth(int width) {
		this.width = width;
		defaultSize = false;
	}

	public void setHeight(int height) {
		this.height = height;
		defaultSize = false;
	}
	
	public void setIsDefaultSize(boolean isDefault) {
		this.defaultSize = isDefault;
	}

	public void setUseCustomClose(Boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}
	
	public boolean isDefaultSize() {		
		return defaultSize;
	}
}
