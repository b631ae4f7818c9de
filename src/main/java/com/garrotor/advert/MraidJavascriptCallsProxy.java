/*
 * Sits between ad JavaScript and a real MraidJavascriptInterface, forwarding each MRAID call
 * except onAddEventListener and onRemoveEventListener, which only count as activity. Action
 * methods pass only when canCall allows them, under a shared limit of 24 calls per one-second
 * window; getters and close are never limited. All calls except close first run onMethodCalled,
 * which notifies the first-call listener once on the main thread.
 */
package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Internal class used for filtering JS calls with the MRAID Javascript interface
 */
public class MraidJavascriptCallsProxy implements MraidJavascriptInterface {
	
	private static final short MAX_CALLS_PER_SECOND = 25;
	
	private MraidJavascriptInterface mraidInterface;	
	/**
	 * Calls counted in the current window, including ones that were rejected.
	 */
	private int callsCounter = 0;
	/**
	 * Start of the current one-second window; starting at 0 makes the very first call open a fresh
	 * window.
	 */
	private long lastCallTime = 0;
	private MraidFirstCallListener firstCallListener;
	private boolean firstCall = true;	

	public interface MraidFirstCallListener {
		public void onMraidFirstCall();
	}

	public MraidJavascriptCallsProxy(MraidJavascriptInterface mraidInterface) {
		this.mraidInterface = mraidInterface;
	}
	
	public void setFirstCallListener(MraidFirstCallListener listener) {
		this.firstCallListener = listener;
	}
	
	private boolean canCall() {
		boolean allowed = false;
		long now = System.currentTimeMillis();
		// The window restarts only after a full second since it opened, not since the last call.
		if (now - lastCallTime >= 1000) {
			lastCallTime = now;
			callsCounter = 0;
		}
		
		++callsCounter;
		// Counting before the test means calls 1 to 24 pass and the 25th onward is refused until
		// the window restarts; for example, 30 calls within 400 ms let 24 through.
		if (callsCounter < MAX_CALLS_PER_SECOND)
			allowed = true;
		else
			Logger.logDebug("MRAID ignoring call (too many calls per second!)");
				
		return allowed;
	}
	
	private void onMethodCalled() {
		// The flag is cleared even when no listener is set, so a listener set after the first call
		// is never notified.
		if (firstCall) {
			firstCall = false;
			if (firstCallListener != null) {
				// Copying the field keeps the posted runnable bound to the listener present now.
				final MraidFirstCallListener lst = firstCallListener;
				// JavaScript interface calls do not arrive on the main thread, so the callback is
				// posted to the main looper.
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
		return mraidInterface.getState();
	}

	@JavascriptInterface
	public String getVersion() {
		onMethodCalled();
		return mraidInterface.getVersion();
	}

	@JavascriptInterface
	public String getPlacementType() {
		onMethodCalled();
		return mraidInterface.getPlacementType();
	}

	@JavascriptInterface
	public void useCustomClose(boolean useCustom) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.useCustomClose(useCustom);
		}
	}

	@JavascriptInterface
	public void expand() {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.expand();
		}
	}

	@JavascriptInterface
	public void expand(String url) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.expand(url);
		}
	}

	@JavascriptInterface
	public void resize() {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.resize();
		}
	}

	@JavascriptInterface
	public void setResizeProperties(String json) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.setResizeProperties(json);
		}
	}

	@JavascriptInterface
	public String getResizeProperties() {
		onMethodCalled();
		return mraidInterface.getResizeProperties();
	}

	@JavascriptInterface
	public void close() {
		// Close bypasses both the rate limit and the first-call notification, so a flood of other
		// calls cannot block it.
		mraidInterface.close();
	}

	@JavascriptInterface
	public boolean isViewable() {
		onMethodCalled();
		return mraidInterface.isViewable();
	}

	@JavascriptInterface
	public void open(String url) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.open(url);		
		}
	}

	@JavascriptInterface
	public void setExpandProperties(String jsonObject) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.setExpandProperties(jsonObject);
		}
	}

	@JavascriptInterface
	public String getExpandProperties() {
		onMethodCalled();
		return mraidInterface.getExpandProperties();
	}

	@JavascriptInterface
	public void setOrientationProperties(String jsonObject) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.setOrientationProperties(jsonObject);
		}
	}

	@JavascriptInterface
	public String getOrientationProperties() {
		onMethodCalled();
		return mraidInterface.getOrientationProperties();
	}

	@JavascriptInterface
	public String getMaxSize() {
		onMethodCalled();
		return mraidInterface.getMaxSize();
	}

	@JavascriptInterface
	public String getScreenSize() {
		onMethodCalled();
		return mraidInterface.getScreenSize();
	}

	@JavascriptInterface
	public String getCurrentPosition() {
		onMethodCalled();
		return mraidInterface.getCurrentPosition();
	}

	@JavascriptInterface
	public String getDefaultPosition() {
		onMethodCalled();
		return mraidInterface.getDefaultPosition();
	}

	@JavascriptInterface
	public boolean supports(String value) {
		onMethodCalled();
		return mraidInterface.supports(value);
	}

	@JavascriptInterface
	public void storePicture(final String uri) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.storePicture(uri);
		}					
	}

	@JavascriptInterface
	public void createCalendarEvent(String json) {		
		if (canCall()) {
			onMethodCalled();
			mraidInterface.createCalendarEvent(json);
		}			
	}

	@JavascriptInterface
	public void playVideo(String uri) {
		if (canCall()) {
			onMethodCalled();
			mraidInterface.playVideo(uri);
		}
	}

	@Override
	@JavascriptInterface
	public void onAddEventListener() {
		// Nothing is forwarded; registering an event listener only counts as the ad's first MRAID
		// activity.
		onMethodCalled();
	}

	@Override
	@JavascriptInterface
	public void onRemoveEventListener() {
		onMethodCalled();
	}

}
