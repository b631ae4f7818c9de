/*
 * Declares the MRAID methods that ad JavaScript may call on the native side: state and geometry
 * getters, setters that take their properties as a string, and actions such as expand, resize,
 * open and close.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

/**
 * MRAID spec JS implementation
 */
public interface MraidJavascriptInterface {
	@JavascriptInterface
	public String getState();
	
	@JavascriptInterface
	public String getVersion();
	
	@JavascriptInterface
	public String getPlacementType();

	@JavascriptInterface
	public void useCustomClose(boolean useCustom);

	@JavascriptInterface
	public void expand();

	@JavascriptInterface
	public void expand(String urlString);

	@JavascriptInterface
	public void resize();
	
	@JavascriptInterface
	public void setResizeProperties(String json);
	
	@JavascriptInterface
	public String getResizeProperties();

	@JavascriptInterface
	public void close();

	@JavascriptInterface
	public boolean isViewable();
	
	@JavascriptInterface
	public void open(String url);
	
	@JavascriptInterface
	public void setExpandProperties(String jsonObject);
	
	@JavascriptInterface
	public String getExpandProperties();
	
	@JavascriptInterface
	public void setOrientationProperties(String jsonObject);
	
	@JavascriptInterface
	public String getOrientationProperties();
	
	@JavascriptInterface
	public String getMaxSize();
	
	@JavascriptInterface
	public String getScreenSize();
	
	@JavascriptInterface
	public String getCurrentPosition();
	
	@JavascriptInterface
	public String getDefaultPosition();
	
	@JavascriptInterface
	public boolean supports(String feature);
	
	@JavascriptInterface
	public void storePicture(String uri);
	
	@JavascriptInterface
	public void createCalendarEvent(String jsonObject);
	
	@JavascriptInterface
	public void playVideo(String url);
	
	/**
	 * MraidJavascriptCallsProxy implements the two event-listener hooks only as first-call signals
	 * and forwards neither.
	 */
	@JavascriptInterface
	public void onAddEventListener();
	
	@JavascriptInterface
	public void onRemoveEventListener();
}
