/*
 * Single-method command applied to a VideoWebView, such as pause, resume or memory cleanup.
 */
package com.garrotor.advert.webvideo;

public interface VideoWebViewTask
{
	public void process(VideoWebView webView);
}
