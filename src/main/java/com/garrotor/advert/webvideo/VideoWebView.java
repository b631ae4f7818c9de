package com.garrotor.advert.webvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.Logger;

import java.lang.reflect.Method;

/**
 * WebView that keeps its own chrome client and a context wrapper so video can be played, paused
 * and released with the host. Build it only with the two-context constructor; the layout
 * constructors always throw.
 */
public class VideoWebView extends WebView
{
	private VideoWebChromeClient videoWebChromeClient;
	private VideoContextWrapper contextWrapper;
	private VideoWebViewClient webViewClient;
	private Context activityContext;
	private boolean paused = false;
	private boolean destroyed = false;
	
	public VideoWebView(Context originalContext, Context activityContext)
	{
        // The wrapper must be passed to super here, because init() casts getContext() back to
        // VideoContextWrapper.
        super(new VideoContextWrapper(originalContext));
        this.activityContext = activityContext;
        init(originalContext);
	}
	
    /**
     * Not supported, always throws
     */
    public VideoWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        throw new IllegalStateException("dont use this constructor");
    }

    /**
     * Not supported, always throws
     */
    public VideoWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        throw new IllegalStateException("dont use this constructor");
    }
    
    public Context getActivityContext(){
    	return activityContext;
    }
    public Context getOriginalContext(){
    	return contextWrapper;
    }
    
    /**
     * Only VideoWebViewClient is accepted; any other client throws before anything is registered.
     */
    @Override
    public final void setWebViewClient(WebViewClient client)
    {
    	if(!(client instanceof VideoWebViewClient))
    		throw new IllegalStateException("client is not instance of VideoWebViewClient");

    	webViewClient = (VideoWebViewClient)client;
    	
    	// watch the video events from JavaScript when the handler asks for it; below API 17 an
    	// exposed interface lets page script reach any public Java method, so it is not exposed there
    	if(webViewClient.useReflectionToPauseLastVideo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    	{
	    	addJavascriptInterface(new VideoEventsJavascriptInterface(this), "android_videoEvents");
    	}
    	
    	super.setWebViewClient(client);
    	
    	onSetWebViewClientEx(client);
    }
    
    public void notifyChanges()
    {
    	// Once destroy() has run, change notifications are dropped even if a client is still set.
    	if(!destroyed)
    		if (webViewClient != null)  
    			webViewClient.notifyWebViewChanged();
    }
    
    protected void onSetWebViewClientEx(WebViewClient client)
    {
    	// dummy implementation to allow subclasses to do something when the method setWebViewClient gets called
    }

	private void init(Context originalContext)
	{
    	// Relies on the constructor having wrapped the context; otherwise this cast fails.
    	contextWrapper = (VideoContextWrapper)getContext();
    	contextWrapper.setVideoWebView(this);

        videoWebChromeClient = VideoFactory.createWebChromeClient(this);
        // The factory may return null, in which case the default chrome client stays and pause()
        // never cancels for fullscreen.
        if(videoWebChromeClient != null)
        	super.setWebChromeClient(videoWebChromeClient);
    }
    
    /**
     * Throws an exception. User must not set his own WebChromeClient
     */
    @Override
    public final void setWebChromeClient(WebChromeClient client)
    {
    	throw new IllegalStateException("VideoWebView is using VideoWebChromeClient. Don't override it!");
    }	
    
	public void setFullscreenActivityContext(Context fullscreenActivityContext)
	{
		if(contextWrapper != null)
		{
			contextWrapper.setFullscreenActivityContext(fullscreenActivityContext);
		}
	}
	
	/**
	 * Wrapper around the resume method, to make sure we can use it on Android versions
	 * before 3
	 */
	@SuppressLint("NewApi")
    public void resume()
    {
    	// A second resume without a pause in between does nothing, because the flag is cleared
    	// only here.
    	if (paused){
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				onResume();
		else{
			// Below API 11 onResume is looked up by reflection; any failure is ignored but the
			// view still counts as resumed.
			try{
				Method method = WebView.class.getMethod("onResume");
				if(method != null){
					method.invoke(this);
				}
			}catch (Exception e) {
			}
		}
    		paused = false;
    	}
    }
	
	/**
	 * Pauses whatever needs to be paused. This will pause video only if we are
	 * not in fullscreen mode.
	 * Use this method whenever you need to pause the video web view. This will call 
	 * {@link VideoWebView#pauseNow()} to do the dirty job
	 */
    public void pause()
    {
    	// Pausing is skipped while fullscreen video is showing, so the paused flag stays false.
    	if(videoWebChromeClient != null && videoWebChromeClient.isInFullscreenVideoMode())
    	{
    		Logger.logDebug("Pausing video web view " + hashCode()+ " - CANCELED!!!");
    	}
    	else
    	{
    		pauseNow();
    	}
    }
    
    /**
     * Pauses the web view NOW
     */
    @SuppressLint("NewApi")
    public void pauseNow()
    {
    	Logger.logDebug("-- pauseNow");
    	
    	// API 11 (Android 3.0) or greater has onPause directly
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			onPause();
		else{
			// Same reflection fallback as in resume(); errors are swallowed and paused is still
			// set to true.
			try{
				Method method = WebView.class.getMethod("onPause");
				if(method != null){
					method.invoke(this);
				}
			}catch (Exception e) {
			}
		}
    	paused = true;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public void destroy()
    {
    	// References to the contexts are dropped first so the destroyed view no longer holds the
    	// activity.
    	contextWrapper = null;
    	activityContext = null;
    	
    	if(videoWebChromeClient != null)
    	{
    		videoWebChromeClient.destroy();
    		videoWebChromeClient = null;
    	}
    	
    	super.destroy();
    	
    	// The player is told about this view only after the WebView itself has been destroyed.
    	VideoPlayer video = VideoPlayer.tryGetInstance();
    	if(video != null)
    	{
    		video.onDestroy(this);
    	}
    	
    	destroyed = true;
    }
    
    @Override
    public boolean isPaused()
    {
    	return paused;
    }

	public boolean isDestroyed() {
		return destroyed;
	}
}
