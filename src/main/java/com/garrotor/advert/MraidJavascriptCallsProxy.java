package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Internal class used for filtering JS calls with the MRAID Javascript interface
 */
public class MraidJavascriptCallsProxy implements MraidJavascriptInterface {
	
	/**
	 * With the counter incremented before the check, 24 calls per one-second window are allowed.
	 */
	private static final short MAX_CALLS_PER_SECOND = 25;
	
	private MraidJavascriptInterface obj;	
	private int callsCounter = 0;
	private long lastCallTime = 0;
	private MraidFirstCallListener firstCallListener;
	private boolean firstCall = true;	

	public interface MraidFirstCallListener {
		public void onMraidFirstCall();
	}

	public MraidJavascriptCallsProxy(MraidJavascriptInterface obj) {
		this.obj = obj;
	}
	
	public void setFirstCallListener(MraidFirstCallListener listener) {
		this.firstCallListener = listener;
	}
	
	/**
	 * The window starts at the first call after the previous one expired; it is a fixed window,
	 * not sliding.
	 */
	private boolean canCall() {
		boolean allowed = false;
		long now = System.currentTimeMillis();
		// Calls 1000 ms or more after the window start open a new window and reset the counter.
		if (now - lastCallTime >= 1000) {
			lastCallTime = now;
			callsCounter = 0;
		}
		
		++callsCounter;
		// Rejected calls still count, so a flood keeps being rejected until the window expires.
		if (callsCounter < MAX_CALLS_PER_SECOND)
			allowed = true;
		else
			Logger.logDebug("MRAID ignoring call (too many calls per second!)");
				
		return allowed;
	}
	
	/**
	 * The listener runs once, posted to the main thread, because JavaScript calls arrive on
	 * another thread.
	 */
	private void onMethodCalled() {
		if (firstCall) {
			firstCall = false;
			if (firstCallListener != null) {
				final MraidFirstCallListener lst = firstCallListener;
				new Handler(Looper.getMainLooper()).post(new Runnable() {					
					@Override
					public void run() {
						lst.onMraidFirstCall();
					}
				});
			}
		}
	}

	@JavascriptInterface
	public String getState() {
		onMethodCalled();
		return obj.getState();
	}

	@JavascriptInterface
	public String getVersion() {
		onMethodCalled();
		return obj.getVersion();
	}

	@JavascriptInterface
	public String getPlacementType() {
		onMethodCalled();
		return obj.getPlacementType();
	}

	@JavascriptInterface
	public void useCustomClose(boolean useCustom) {
		if (canCall()) {
			onMethodCalled();
			obj.useCustomClose(useCustom);
		}
	}

	@JavascriptInterface
	public void expand() {
		if (canCall()) {
			onMethodCalled();
			obj.expand();
		}
	}

	@JavascriptInterface
	public void expand(String url) {
		if (canCall()) {
			onMethodCalled();
			obj.expand(url);
		}
	}

	@JavascriptInterface
	public void resize() {
		if (canCall()) {
			onMethodCalled();
			obj.resize();
		}
	}

	@JavascriptInterface
	public void setResizeProperties(String json) {
		if (canCall()) {
			onMethodCalled();
			obj.setResizeProperties(json);
		}
	}

	@JavascriptInterface
	public String getResizeProperties() {
		onMethodCalled();
		return obj.getResizeProperties();
	}

	@JavascriptInterface
	public void close() {
		// Close is never rate limited or counted, so the ad can always be closed.
		obj.close();
	}

	@JavascriptInterface
	public boolean isViewable() {
		onMethodCalled();
		return obj.isViewable();
	}

	@JavascriptInterface
	public void open(String url) {
		if (canCall()) {
			onMethodCalled();
			obj.open(url);		
		}
	}

	@JavascriptInterface
	public void setExpandProperties(String jsonObject) {
		if (canCall()) {
			onMethodCalled();
			obj.setExpandProperties(jsonObject);
		}
	}

	@JavascriptInterface
	public String getExpandProperties() {
		onMethodCalled();
		return obj.getExpandProperties();
	}

	@JavascriptInterface
	public void setOrientationProperties(String jsonObject) {
		if (canCall()) {
			onMethodCalled();
			obj.setOrientationProperties(jsonObject);
		}
	}

	@JavascriptInterface
	public String getOrientationProperties() {
		onMethodCalled();
		return obj.getOrientationProperties();
	}

	@JavascriptInterface
	public String getMaxSize() {
		onMethodCalled();
		return obj.getMaxSize();
	}

	@JavascriptInterface
	public String getScreenSize() {
		onMethodCalled();
		return obj.getScreenSize();
	}

	@JavascriptInterface
	public String getCurrentPosition() {
		onMethodCalled();
		return obj.getCurrentPosition();
	}

	@JavascriptInterface
	public String getDefaultPosition() {
		onMethodCalled();
		return obj.getDefaultPosition();
	}

	@JavascriptInterface
	public boolean supports(String value) {
		onMethodCalled();
		return obj.supports(value);
	}

	@JavascriptInterface
	public void storePicture(final String uri) {
		if (canCall()) {
			onMethodCalled();
			obj.storePicture(uri);
		}					
	}

	@JavascriptInterface
	public void createCalendarEvent(String json) {		
		if (canCall()) {
			onMethodCalled();
			obj.createCalendarEvent(json);
		}			
	}

	@JavascriptInterface
	public void playVideo(String uri) {
		if (canCall()) {
			onMethodCalled();
			obj.playVideo(uri);
		}
	}

	@Override
	@JavascriptInterface
	public void onAddEventListener() {
		onMethodCalled();
	}

	@Override
	@JavascriptInterface
	public void onRemoveEventListener() {
		onMethodCalled();
	}

}
