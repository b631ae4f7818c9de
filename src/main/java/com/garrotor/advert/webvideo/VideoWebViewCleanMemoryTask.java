package com.garrotor.advert.webvideo;

import android.webkit.WebView;

import com.garrotor.advert.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VideoWebViewCleanMemoryTask implements VideoWebViewTask
{
	public VideoWebViewCleanMemoryTask()
	{
		
	}

	/**
	 * The web view argument is not used; the cleanup works on static state shared by all WebViews.
	 */
	@Override
	public void process(VideoWebView webView)
	{
		Logger.logDebug("Cleaning memory");
		cleanMemory8();
	}
	
	
    /**
     * Memory leak workaround for old WebView implementations: the static
     * BrowserFrame.sConfigCallback keeps references (mHandlers, mWindowManager)
     * that can prevent the host activity from being released.
     * 
     * Clears sConfigCallback.mHandlers, sets sConfigCallback.mWindowManager to null
     * and then clears the static sConfigCallback field itself. Any failure is ignored.
     */
	private void cleanMemory8()
	{
		try 
		{
			// Each field type is read from the previous field, walking WebView to WebViewCore to
			// BrowserFrame. Any missing field ends the cleanup through the catch below.
			Field WebView_mWebViewCore = WebView.class.getDeclaredField("mWebViewCore");
			Field WebViewCore_mBrowserFrame = WebView_mWebViewCore.getType().getDeclaredField("mBrowserFrame");
			Field BrowserFrame_sConfigCallback = WebViewCore_mBrowserFrame.getType().getDeclaredField("sConfigCallback");

			BrowserFrame_sConfigCallback.setAccessible(true);
			Object sConfigCallback = BrowserFrame_sConfigCallback.get(null);
			if (sConfigCallback != null) 
			{
				Field ConfigCallback_mHandlers = BrowserFrame_sConfigCallback.getType().getDeclaredField("mHandlers");
				ConfigCallback_mHandlers.setAccessible(true);

				Object mHandlers = ConfigCallback_mHandlers.get(sConfigCallback);
				// The cast assumes mHandlers is an ArrayList; any other type throws and is
				// ignored.
				if(mHandlers != null)
					((ArrayList<?>) mHandlers).clear();

				Field ConfigCallback_mWindowManager = BrowserFrame_sConfigCallback.getType().getDeclaredField("mWindowManager");
				ConfigCallback_mWindowManager.setAccessible(true);

				ConfigCallback_mWindowManager.set(sConfigCallback, null); 
				
				// The static callback is cleared last, after its own references have been emptied.
				BrowserFrame_sConfigCallback.set(null, null);
			}
		} 
		catch (Exception e) 
		{
			
		}
	}
}
