/*
 * WebView for ad content that injects an MRAID controller script into HTML it loads as data,
 * except the error page, and keeps its own navigation history. HTML given to loadDataWithBaseURL
 * is stored as the ad page. loadExpandUrl instead fetches a URL on a background AdWebViewLoadTask,
 * whose LoadHandler feeds the result into the same injection path, or shows an error page on
 * failure. Pages that the attached AdWebViewClient reports as finished are appended to a history
 * list. goBack and goForward walk that list by index, rebuilding the stored ad HTML at index 0.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {
	
	public interface OnSizeChangeListener {
		void onWebViewSizeChanged(int w, int h, int oldW, int oldH);
	}
	
	private String currentHtml;
	/**
	 * Entries are page URLs in the order they finished. currentHistoryIndex points at the shown
	 * entry and stays -1 until the first page finishes.
	 */
	private ArrayList<String> historyArray = new ArrayList<String>();
	private int currentHistoryIndex = -1;
	/**
	 * Set by goBack and goForward so that the page finish they cause is not recorded as a new
	 * entry.
	 */
	private boolean isBackOrForward = false;
	/**
	 * Holds the first non-null base URL seen; later loads never replace it, so index 0 is restored
	 * under that base.
	 */
	private String baseUrl = null;
	/**
	 * At most one fetch is pending; a newer load or destroy cancels it.
	 */
	private AdWebViewLoadTask loadTask = null;
	/**
	 * Held weakly, so the view does not keep the listener alive. It starts empty, so onSizeChanged
	 * notifies no one until a listener is set.
	 */
	private WeakReference<OnSizeChangeListener> sizeListener = new WeakReference<AdWebView.OnSizeChangeListener>(null);
	
	public AdWebView(Context context, Context activityContext) {
		super(context, activityContext);
	}
	
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the two-context constructor is supported, so inflating this view from XML throws.
		throw new IllegalStateException("dont use this constructor");
	}
	
	public AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		throw new IllegalStateException("dont use this constructor");
	}
	
	@Override
	public void destroy() {
		// Cancelling first means a pending fetch finishing later reports nothing into the
		// destroyed view.
		cancelLoadTask();
		super.destroy();
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	private class LoadHandler implements AdWebViewLoadTask.LoadTaskListener {

		@Override
		public void loadFailed(String url) {
			// The error template gets its {URL} placeholder replaced by the URL passed through
			// Html.fromHtml, and no MRAID script is injected.
			String html = Utils.loadTemplate("template_webview_error_page.html");
			html = html.replace("{URL}", Html.fromHtml(url).toString());
			loadDataWithBaseURLWithoutMraid(null, html, "text/html", "UTF-8", null);
		}

		@Override
		public void loadSuccesfull(String url, String result) {
			// Fetched HTML uses the URL as both base and history URL, so relative links resolve
			// against it. It is not stored as currentHtml.
			loadDataWithBaseURLAndInjectMraid(url, result, "text/html", "UTF-8", url);
		}
		
	}
	
	@SuppressLint("NewApi")
	private void executeLoadTask(String url) {
		// Cancelling first ensures only the newest fetch can deliver a result.
		cancelLoadTask();
		loadTask = new AdWebViewLoadTask(new LoadHandler(), url);
		// From API 11 execute() runs tasks one after another, so the thread pool executor is named
		// to let this fetch run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API11
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute();
		}
	}
	
	private void saveBaseUrl(String url) {
		if (baseUrl == null && url !=null) {
			baseUrl = url;
		}
	}

	private void loadDataWithBaseURLWithoutMraid(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		saveBaseUrl(baseUrl);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		// A direct data load supersedes any pending fetch, and its HTML becomes the page that
		// index 0 rebuilds.
		cancelLoadTask();
		currentHtml = data;
		loadDataWithBaseURLAndInjectMraid(baseUrl, data, mimeType, encoding, historyUrl);
	}

	private void loadDataWithBaseURLAndInjectMraid(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		saveBaseUrl(baseUrl);
		StringBuilder javascript = new StringBuilder();
		javascript.append("<script type=\"text/javascript\">");
		javascript.append(Utils.loadTemplate("mraid_controller.js"));
		javascript.append("</script>");
		Logger.logDebug("MRAID injecting javascript");
		// Full documents (an html tag in any case, with or without attributes) get the script after
		// their head tag, or in a new head after the html tag; fragments are wrapped in a minimal
		// document instead.
		Matcher html = Pattern.compile("(?i)<html(\\s[^>]*)?>").matcher(data);
		Matcher head = Pattern.compile("(?i)<head(\\s[^>]*)?>").matcher(data);
		if (html.find()) {
			// Example: "<html lang=en><head><title>" gets the script right after "<head>", while
			// "<HTML><body>x" gets "<head>" plus script plus "</head>" inserted after "<HTML>".
			data = head.find() ? data.substring(0, head.end()) + javascript + data.substring(head.end())
					: data.substring(0, html.end()) + "<head>" + javascript + "</head>" + data.substring(html.end());
		} else {
			// A fragment such as "<img src=a.png>" becomes a whole document, with the script in
			// head and the fragment as the body.
			data = "<!DOCTYPE html><html><head>" + javascript.toString() + "</head><body>" + data + "</body></html>";
		}
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	public void loadExpandUrl(String url) {
		if (url != null) {
			// about:blank clears the view through the data path instead of fetching, which also
			// cancels any fetch and empties the stored ad HTML.
			if (url.equals("about:blank")) {
				loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			} else {
				saveBaseUrl(url);
				executeLoadTask(url);
			}
		}
	}

	private void addHistoryItem(String item) {
		int historySize = historyArray.size();
		// A URL equal to the last entry, while that entry is current, is not added again, as on a
		// reload.
		if (historySize > 0 && currentHistoryIndex == (historySize - 1) && item.equals(historyArray.get(historySize-1))) {
			// duplicity detected
		} else {
			// Adding after going back drops every entry past the current one. Example: with
			// [a,b,c] at index 0, adding d moves the index to 1, removes c and b, and gives [a,d].
			currentHistoryIndex++;
			int size = historyArray.size();
			if (currentHistoryIndex != size) {
				for (int i = size - 1; i >= currentHistoryIndex; i--) {
					Logger.logDebug("remove item from history list - pos:" + i);
					historyArray.remove(i);
				}
			}
			historyArray.add(item);
		}
	}
	
	@Override
	public boolean canGoBack() {
		// Index 0 is the first entry, so going back needs an index of 1 or more.
		return (currentHistoryIndex > 0) ? true : false;
	}
	
	@Override
	public boolean canGoForward() {
		if (currentHistoryIndex + 1 < historyArray.size()) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public void goBack() {
		// Callers must check canGoBack first: from index 0 the decrement gives -1 and get throws.
		currentHistoryIndex--;
		String item = historyArray.get(currentHistoryIndex);
		isBackOrForward = true;
		// Entry 0 is rebuilt from the stored ad HTML and saved base URL instead of loading its
		// recorded URL.
		if (currentHistoryIndex == 0) {
			Logger.logDebug("goBack to pos:" + currentHistoryIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, currentHtml, "text/html", "utf-8", baseUrl);
		} else {
			Logger.logDebug("goBack to pos:" + currentHistoryIndex + " url:" + item);
			loadUrl(item);
		}
	}
	
	@Override
	public void goForward() {
		// Callers must check canGoForward first, since get throws past the last entry.
		currentHistoryIndex++;
		String url = historyArray.get(currentHistoryIndex);
		isBackOrForward = true;
		if (currentHistoryIndex == 0) {
			Logger.logDebug("goForward to pos:" + currentHistoryIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, currentHtml, "text/html", "utf-8", baseUrl);
		} else {
			Logger.logDebug("goForward to pos:" + currentHistoryIndex + " url:" + url);
			loadUrl(url);
		}
	}
	
	@Override
	protected void onSetWebViewClientEx(WebViewClient client) {
		// The cast means only an AdWebViewClient may be set here. This view registers itself
		// weakly as the client's page-finished listener.
		super.onSetWebViewClientEx(client);
		((AdWebViewClient)client).setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// A finish caused by goBack or goForward clears the flag once instead of adding an entry.
		if (isBackOrForward == false){
			addHistoryItem(url);
		}else {
			isBackOrForward = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		OnSizeChangeListener listener = sizeListener.get();
		if (listener != null) {
			listener.onWebViewSizeChanged(w,h,ow,oh);
		}
	}

	/**
	 * The caller must keep the listener reachable, since the view holds only this weak reference.
	 */
	public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> listener) {
		sizeListener = listener;
	}
}
