/*
 * Tracks HTML5 videos played by the pre-KitKat WebView, reaching its private webkit classes by
 * reflection. When a page reports playback, saveCurrentPlayingVideo records the current video view
 * and proxy. It also starts a polling loop that captures the playback timer from a static field.
 * onDestroy later pauses, releases and resets each recorded video of a given WebView, and
 * pauseSavedVideo cancels the captured timer. State lives in a lazily created singleton; handles
 * that fail to resolve stay null, and their calls fail silently.
 */
package com.garrotor.advert.webvideo;

import android.os.Handler;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * <p>
 * Class that stores information about the current
 * playing video element on a page.
 * </p>
 */
public class VideoPlayer {
	
	private static VideoPlayer instance;
	
	// Reflection fields
	private Class<?> html5VideoView_class;
	private Field timerField;
	private Class<?> html5VideoViewProxy_class;
	private Class<?> videoPlayer_class;
	private Method HTML5VideoView_pauseAndDispatch;
	private Method HTML5VideoView_release;
	private Method HTML5VideoView_reset;
	private Field HTML5VideoViewProxy_mWebView;
	private Method WebViewClassic_getWebView;
	
	private WeakReference<Timer> savedTimer = new WeakReference<Timer>(null);
	/**
	 * Prevents a second polling loop from starting while one is still waiting for a new timer.
	 */
	private boolean saveTimerRunning = false;
	
	private List<VideoView> views = new ArrayList<VideoView>();
	
	private VideoPlayer() {
		init();
	}
	
	/**
	 * Each lookup has its own try, so one missing class or member leaves the others resolved.
	 * Lookups on a null html5VideoView_class fail too.
	 */
	private void init() {
		try {
			html5VideoView_class = Class.forName("android.webkit.HTML5VideoView");
		} catch (Exception e) {}
		
		try {
			timerField = html5VideoView_class.getDeclaredField("mTimer");
			timerField.setAccessible(true);
		} catch (Exception e) {}
		
		try {
			html5VideoViewProxy_class = Class.forName("android.webkit.HTML5VideoViewProxy");
		} catch (Exception e) {}
		
		try {
			videoPlayer_class = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
		} catch (Exception e) {}
		
		try {
			HTML5VideoView_pauseAndDispatch = html5VideoView_class.getDeclaredMethod("pauseAndDispatch", html5VideoViewProxy_class);
		} catch (Exception e) {}
		
		try {
			HTML5VideoView_release = html5VideoView_class.getDeclaredMethod("release");
		} catch (Exception e) {}
		
		try {
			HTML5VideoView_reset = html5VideoView_class.getDeclaredMethod("reset");
		} catch (Exception e) {}
		
		try {
			HTML5VideoViewProxy_mWebView = html5VideoViewProxy_class.getDeclaredField("mWebView");
			HTML5VideoViewProxy_mWebView.setAccessible(true);
		} catch (Exception e) {}
		
		try {
			Class<?> webViewClassic = Class.forName("android.webkit.WebViewClassic");
			WebViewClassic_getWebView = webViewClassic.getDeclaredMethod("getWebView");
		} catch (Exception e) {}
	}
	
	public static VideoPlayer getInstance() {
		if (instance == null) {
			instance = new VideoPlayer();
		}
		return instance;
	}
	
	/**
	 * Returns VideoPlayer object if already created and
	 * null otherwise.
	 */
	public static VideoPlayer tryGetInstance() {
		return instance;
	}
	
	public void onDestroy(WebView webView) {
		// Stepping i back after a removal keeps the next entry from being skipped. Entries whose
		// proxy has been collected are dropped without teardown.
		for (int i = 0; i < views.size(); i++) {
			VideoView v = views.get(i);
			Object proxy = v.proxy.get();
			if (proxy != null) {
				if (proxyContainsWebView(proxy, webView)) {
					destroyView(v);
					views.remove(i);
					i--;
				}				
			} else {
				views.remove(i);
				i--;
			}
		}
	}
	
	private void destroyView(VideoView v) {
		Object proxy = v.proxy.get();
		Object view = v.view.get();
		// While the video view is alive, it is paused with a dispatch to its proxy, then released,
		// then reset, each step tried on its own. Otherwise only the proxy is told the video
		// paused.
		if (view != null) {
			try {
				HTML5VideoView_pauseAndDispatch.invoke(view, proxy);
			} catch (Exception e) {
			}
			try {
				HTML5VideoView_release.invoke(view);
			} catch (Exception e) {
			}
			try {
				HTML5VideoView_reset.invoke(view);
			} catch (Exception e) {
			}
		} else {
			try {
				html5VideoViewProxy_class.getMethod("dispatchOnPaused").invoke(proxy);
			} catch (Exception e) {
			}
		}
	}
	
	private boolean proxyContainsWebView(Object proxy, WebView webView) {
		try {
			Object mWebView = HTML5VideoViewProxy_mWebView.get(proxy);
			if (mWebView != null) {
				// A WebViewClassic is unwrapped through getWebView, so the comparison is made
				// against the public WebView.
				if (mWebView.getClass().getName().equals("android.webkit.WebViewClassic")) {
					mWebView = WebViewClassic_getWebView.invoke(mWebView);
				}
				if (mWebView.hashCode() == webView.hashCode()) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	private void saveTimer(final Handler handler, final Field field) {
		saveTimerRunning = true;
		
		// Polls every 100 ms. A null timer, or the one already saved, means no new timer yet, so
		// it reschedules. A different timer cancels the saved one and is saved in its place, which
		// ends the loop.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Timer tempTimer = (Timer) field.get(null);
					if (tempTimer == null) {
						saveTimer(handler, field);
					} else {
						Timer savedT = savedTimer.get();
						
						if (savedT != null) {

							if (savedT.hashCode() == tempTimer.hashCode()) {
								saveTimer(handler, field);
								return;
							} else {
								cancelSavedTimer();
							}
							
						}
						
						savedTimer = new WeakReference<Timer>(tempTimer);
						saveTimerRunning = false;
					}
				} catch (Exception e) {}
			}
		}, 100);
	}
	
	public void saveCurrentPlayingVideo(Handler handler) {
		// A poll already running is not restarted, but the current video is still recorded on each
		// call.
		if (handler != null && timerField != null && !saveTimerRunning) {
			saveTimer(handler, timerField);
		}
		
		VideoView video = getCurrentPlayingVideo();
		if (video != null) {
			addToList(video);
		}
	}
	
	private void addToList(VideoView video) {
		views.add(video);
	}
	
	public void pauseSavedVideo() {
		cancelSavedTimer();
	}
	
	private void cancelSavedTimer() {
		Timer t = savedTimer.get();
		if (t != null) {
			// Purge and cancel stop pending tasks; clearing the reference turns a later call into
			// a no-op.
			t.purge();
			t.cancel();
			savedTimer = new WeakReference<Timer>(null);
		}
	}
	
	public VideoView getCurrentPlayingVideo() {
		VideoView videoView = null;
		try {
			// Both fields are read as statics. A VideoView is returned only when the proxy and the
			// view are both set, and null otherwise.
			Field field_mCurrentProxy = videoPlayer_class.getDeclaredField("mCurrentProxy");
			field_mCurrentProxy.setAccessible(true);
			Object mCurrentProxy = field_mCurrentProxy.get(null);
			
			if (mCurrentProxy != null) {
				Field field_mHTML5VideoView = videoPlayer_class.getDeclaredField("mHTML5VideoView");
				field_mHTML5VideoView.setAccessible(true);
				Object mHTML5VideoView = field_mHTML5VideoView.get(null);
				
				if (mHTML5VideoView != null) {
					videoView = new VideoView(mHTML5VideoView, mCurrentProxy);
				}
			}
		} catch (Exception e) {}
		return videoView;
	}
	
	private class VideoView {
		
		/**
		 * Both references are weak, so recording a video never keeps webkit objects alive, and
		 * either may read as null later.
		 */
		WeakReference<Object> view;
		WeakReference<Object> proxy;

		public VideoView(Object view, Object proxy) {
			this.view = new WeakReference<Object>(view);
			this.proxy = new WeakReference<Object>(proxy);
		}
		
	}
	
}
