package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.mraidtypes.ResizeProperties;
import com.garrotor.advert.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.urlhandling.SMSUrlOpener;
import com.garrotor.advert.urlhandling.TelUrlOpener;
import com.garrotor.advert.urlhandling.UrlHandler;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * View that requests ads from the ad server and shows them in a web view that speaks MRAID. The
 * web view and its MRAID bridge are made on the first request or ad, after construction, so that
 * a subclass has set its fields (interstitial or not, hardware acceleration) by then.
 *
 * Inline ads can be resized (the web view moves into a container laid over the activity's content
 * view) and expanded (an {@link ExpandedAdActivity} shows either this web view or a new one for the
 * expand URL); both come back to the default state on close.
 */
public class AdView extends RelativeLayout {

	private static final String PREFERENCES_NAME = "garrotor_advert";

	/** Minimum resize width and height in dip; the close region alone takes 50x50. */
	private static final int MIN_RESIZE_SIZE = 50;

	/** Set by InterstitialAdView; the bridge then treats the ad as an interstitial. */
	protected boolean isInterstitialAdView = false;
	/** Whether links clicked in the ad are opened outside the ad (SMS, dialer, browser). */
	protected boolean overrideUrlLoading = true;
	protected FullscreenAdSize fullscreenAdSize;
	protected MRAIDBridge mraidBridge;

	private String serverUrl;
	private boolean hardwareAccelerationEnabled;
	private AdWebView webView;
	private AdListener adListener;
	private GetAdsTask getAdsTask;
	/** True from showAd until the ad's page has finished loading the first time. */
	private boolean adPageLoading = false;

	private RelativeLayout resizeContainer;

	private MRAIDViewScrollListener scrollListener;
	private MRAIDVisibilityCheck visibilityCheck;
	private MRAIDUpdateDefaultPosition updateDefaultPosition;

	/**
	 * The bridge and the web view hold these only weakly, so the view keeps them.
	 */
	private final MRAIDBridge.MraidHandler mraidHandler = new AdViewMraidHandler();
	private final AdWebView.OnSizeChangeListener webViewSizeListener = new AdWebView.OnSizeChangeListener() {
		@Override
		public void onWebViewSizeChanged(int w, int h, int oldW, int oldH) {
			// In the default state the view's own size change reports it.
			if (mraidBridge != null && mraidBridge.getStateType() == MRAIDBridge.InternalState.RESIZED)
				mraidBridge.appOnSizeChanged(w, h);
		}
	};

	/**
	 * From a layout; the server URL is read from a plain "serverUrl" attribute.
	 */
	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		// Read with no namespace: serverUrl="...", not an app-prefixed attribute.
		init(context, attributes != null ? attributes.getAttributeValue(null, "serverUrl") : null);
	}

	public AdView(Context context, VerveAdApi api) {
		super(context);
		init(context, api != null ? api.getServerUrl() : null);
	}

	/**
	 * A view with no server; it can only show ads given to it.
	 */
	public AdView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * @param context Activity context
	 * @param serverUrl URL of the ad server; the request parameters are added to it
	 */
	public AdView(Context context, String serverUrl) {
		super(context);
		init(context, serverUrl);
	}

	private void init(Context context, String serverUrl) {
		this.serverUrl = serverUrl;
		// Runs inside the constructor, so an override in a subclass sees that subclass's fields
		// still unset.
		hardwareAccelerationEnabled = detectHardwareAcceleration(context);
		scrollListener = new MRAIDViewScrollListener(this);
		visibilityCheck = new MRAIDVisibilityCheck(this);
		updateDefaultPosition = new MRAIDUpdateDefaultPosition(this);
	}

	/**
	 * Whether the activity window showing the ad draws with hardware acceleration, which inline
	 * video needs. Called from the constructor.
	 */
	@SuppressLint("InlinedApi")
	protected boolean detectHardwareAcceleration(Context context) {
		// The flag exists only from API 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			Window window = activity.getWindow();
			// The window flag is checked first. The manifest attribute of the activity is the
			// fallback.
			if (window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0)
				return true;
			try {
				ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
				return (info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logDebug("Activity info not found", e);
			}
		}
		return false;
	}

	public boolean isHardwareAccelerationEnabled() {
		return hardwareAccelerationEnabled;
	}

	MRAIDBridge getMraidBridge() {
		return mraidBridge;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * Asks the server for an ad in the background; the listener hears the outcome and a returned
	 * ad is shown. A request still running is canceled. While the ad is expanded or resized no new
	 * ad is requested, so the one in use is not replaced.
	 */
	@SuppressLint("NewApi")
	public void requestAd(AdRequest request) {
		// No web view is made, and the error carries no cause.
		if (serverUrl == null) {
			Logger.logWarning("No ad server URL set");
			if (adListener != null)
				adListener.onAdError(new AdError(AdError.Error.INVALID_REQUEST, null));
			return;
		}
		// Needed here because the state check below reads the bridge.
		ensureWebView();
		MRAIDBridge.InternalState state = mraidBridge.getStateType();
		if (state == MRAIDBridge.InternalState.EXPANDED || state == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING
				|| state == MRAIDBridge.InternalState.RESIZED) {
			Logger.logDebug("Ad is in use (" + state + "), no new ad requested");
			return;
		}
		// RequestListener clears getAdsTask on every outcome, so only a running task is canceled.
		if (getAdsTask != null)
			getAdsTask.cancel(true);
		Context context = getContext();
		// A fresh id per request, sent as "rid".
		getAdsTask = new GetAdsTask(serverUrl, UUID.randomUUID().toString(), new RequestListener(), context,
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
		getAdsTask.setHttpClient(AdHttpFactory.createHttpClient());
		// From API 11, execute() runs tasks one at a time on a shared serial executor. The pool
		// keeps this request from waiting behind other AsyncTasks of the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API11
			getAdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		} else {
			getAdsTask.execute(request);
		}
	}

	/**
	 * Receives the outcome of GetAdsTask on the main thread.
	 */
	private class RequestListener implements AdListener {

		@Override
		public void onAdError(AdError error) {
			// Cleared so the next requestAd does not cancel a task that has already finished.
			getAdsTask = null;
			if (adListener != null) adListener.onAdError(error);
		}

		@Override
		public void onAdLoaded(AdResponse response) {
			getAdsTask = null;
			// The server may send several ads; the first one is shown.
			showAd(response.getAds().get(0));
			if (adListener != null) adListener.onAdLoaded(response);
		}

		@Override
		public void onAdPageFinished() {
			if (adListener != null) adListener.onAdPageFinished();
		}

		@Override
		public void onNoAdReturned(AdResponse response) {
			getAdsTask = null;
			if (adListener != null) adListener.onNoAdReturned(response);
		}
	}

	/**
	 * Makes the web view and the MRAID bridge the first time they are needed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void ensureWebView() {
		if (webView != null) return;
		Context context = getContext();
		webView = new AdWebView(context.getApplicationContext(), context);
		// The ad type is fixed here, so isInterstitialAdView must be set before the first request
		// or ad.
		mraidBridge = new MRAIDBridge(isInterstitialAdView ? MRAIDBridge.AdType.INTERSTITIAL : MRAIDBridge.AdType.INLINE,
				this, webView);
		webView.setWebViewClient(new AdViewWebViewClient(mraidBridge));

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		// Plugin state is set only up to API 18, since later releases dropped plugin support.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			s.setPluginState(WebSettings.PluginState.ON);
		}

		// The interface is set up before any markup is loaded, so the ad's script finds the
		// bridge.
		mraidBridge.initJavascriptInterface(webView);
		mraidBridge.setMraidHandler(mraidHandler);
		// Held weakly; the webViewSizeListener field keeps the listener alive.
		webView.setOnSizeChangeListener(new WeakReference<AdWebView.OnSizeChangeListener>(webViewSizeListener));
		addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Loads the ad's markup (with the MRAID controller script) into the web view. The MRAID state
	 * goes back to loading until the page has finished.
	 */
	protected void showAd(Ad ad) {
		ensureWebView();
		// A new ad always starts inside this view, not in a resize container.
		closeResize();
		// Set again because an expanded ad may have made its activity the handler.
		mraidBridge.setMraidHandler(mraidHandler);
		mraidBridge.setState(MRAIDBridge.InternalState.LOADING);
		// Lets only the first onPageFinished after this load report the page finished.
		adPageLoading = true;
		// Relative links in the markup resolve against the ad server.
		webView.loadDataWithBaseURL(serverUrl, ad.getMarkup(), "text/html", "UTF-8", null);
	}

	/**
	 * Called once the page of a newly shown ad has finished loading.
	 */
	protected void adPageFinished() {
		Logger.logDebug("Ad page finished");
		if (adListener != null) adListener.onAdPageFinished();
	}

	/**
	 * Shows the ad full screen in an ExpandedAdActivity: this web view when url is null, else a new
	 * web view loading url.
	 *
	 * @return whether the activity was started
	 */
	boolean expand(String url) {
		if (mraidBridge == null) return false;
		// The expanded ad starts from the default state, not from a resized one.
		closeResize();
		Context context = getContext();
		ExpandedAdActivity.ExpandedAdActivityData data = new ExpandedAdActivity.ExpandedAdActivityData(mraidBridge, url,
				url == null ? webView : null, null);
		// Starting an activity from a context that is not an activity needs a new task.
		Intent intent = AdActivity.createIntent(context, ExpandedAdActivity.class.getName(), data, !(context instanceof Activity));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.logWarning("AdActivity is missing from the manifest", e);
			// The ad hears of the failure through an MRAID error for "expand".
			mraidBridge.onError("Ad cannot be expanded", "expand");
			return false;
		}
	}

	/**
	 * Applies the MRAID resize properties: the web view moves into a container of the given size,
	 * placed at the offset from the ad's default position over the activity's content view, with
	 * an invisible 50x50 dip close region at the custom close position (the ad draws its own close
	 * image). Calling it again while resized moves and sizes the container anew.
	 *
	 * @return whether the ad was resized
	 */
	boolean resizeWebView() {
		ResizeProperties props = mraidBridge.getResizePropertiesObj();
		Context context = getContext();
		if (props == null || webView == null || !(context instanceof Activity)) return false;
		// Checked in dip, before conversion; for example, 40x300 is refused.
		if (props.getWidth() < MIN_RESIZE_SIZE || props.getHeight() < MIN_RESIZE_SIZE) {
			mraidBridge.onError("Resize size is smaller than " + MIN_RESIZE_SIZE + "x" + MIN_RESIZE_SIZE, "resize");
			return false;
		}
		// The content frame is a FrameLayout, hence the FrameLayout.LayoutParams below.
		ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		if (root == null) return false;

		int width = Utils.pixFromDip(context, props.getWidth());
		int height = Utils.pixFromDip(context, props.getHeight());
		int[] adLocation = new int[2];
		getLocationInWindow(adLocation);
		int[] rootLocation = new int[2];
		root.getLocationInWindow(rootLocation);
		// For example, with the ad at window y 300, the root at y 75, offsetY 20 dip and density
		// 2, y = 300 - 75 + 40 = 265.
		int x = adLocation[0] - rootLocation[0] + Utils.pixFromDip(context, props.getOffsetX());
		int y = adLocation[1] - rootLocation[1] + Utils.pixFromDip(context, props.getOffsetY());
		if (!props.isAllowOffscreen()) {
			if (width > root.getWidth() || height > root.getHeight()) {
				mraidBridge.onError("Resized ad does not fit on the screen", "resize");
				return false;
			}
			// Moved back just enough to lie wholly on screen.
			x = Math.max(0, Math.min(x, root.getWidth() - width));
			y = Math.max(0, Math.min(y, root.getHeight() - height));
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.leftMargin = x;
		params.topMargin = y;
		if (resizeContainer == null) {
			// A view can have only one parent, so the web view leaves this view first.
			removeView(webView);
			resizeContainer = new RelativeLayout(context);
			resizeContainer.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Added last, so it draws above the rest of the content.
			root.addView(resizeContainer, params);
		} else {
			// The close control's position is fixed when it is made, so it is replaced.
			resizeContainer.setLayoutParams(params);
			// Child 0 is the web view. Every later child, the old close control, is removed.
			resizeContainer.removeViews(1, resizeContainer.getChildCount() - 1);
		}
		CloseControl closeControl = new CloseControl(context, props.getCustomClosePosition(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing through the bridge updates the MRAID state and brings onMraidClose.
				mraidBridge.close();
			}
		}, false);
		resizeContainer.addView(closeControl);
		return true;
	}

	/**
	 * Puts a resized web view back into this view; nothing happens when it is not resized.
	 */
	private void closeResize() {
		if (resizeContainer == null) return;
		// The web view leaves the container first so it can go back at index 0, below any other
		// children of this view.
		resizeContainer.removeView(webView);
		ViewParent parent = resizeContainer.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(resizeContainer);
		resizeContainer = null;
		addView(webView, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called by the bridge on the main thread after its handler heard of an MRAID close: a resized
	 * ad goes back into this view, and after an expanded ad (whose activity was the handler) this
	 * view is the handler again.
	 */
	void onMraidClose() {
		closeResize();
		// Only inline views take the handler back; interstitials keep the one they have.
		if (!isInterstitialAdView && mraidBridge != null)
			mraidBridge.setMraidHandler(mraidHandler);
		if (webView != null)
			webView.setOnSizeChangeListener(new WeakReference<AdWebView.OnSizeChangeListener>(webViewSizeListener));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewTreeObserver observer = getViewTreeObserver();
		// The observer belongs to the window, so these are added on attach and removed on detach.
		observer.addOnScrollChangedListener(scrollListener);
		observer.addOnGlobalLayoutListener(visibilityCheck);
		observer.addOnGlobalLayoutListener(updateDefaultPosition);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		ViewTreeObserver observer = getViewTreeObserver();
		observer.removeOnScrollChangedListener(scrollListener);
		observer.removeGlobalOnLayoutListener(visibilityCheck);
		observer.removeGlobalOnLayoutListener(updateDefaultPosition);
		// The bridge is told after the listeners are removed, and super runs last.
		if (mraidBridge != null)
			mraidBridge.onAdViewDetached();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (mraidBridge != null)
			mraidBridge.appOnAdViewVisibilityChanged(visibility);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (mraidBridge != null)
			mraidBridge.appOnAdViewVisibilityChanged(visibility);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mraidBridge != null)
			mraidBridge.appOnSizeChanged(w, h);
	}

	/**
	 * Opens a link clicked in the ad: SMS, dialer, else browser.
	 */
	private void openClickedUrl(String url) {
		Context context = getContext();
		UrlHandler urlHandler = new UrlHandler();
		urlHandler.addUrlOpener(new SMSUrlOpener(context));
		urlHandler.addUrlOpener(new TelUrlOpener(context));
		urlHandler.addUrlOpener(new BrowserUrlOpener(context));
		urlHandler.handleUrl(url);
	}

	private class AdViewWebViewClient extends AdWebViewClient {

		public AdViewWebViewClient(MRAIDBridge mraidBridge) {
			super(mraidBridge);
		}

		@Override
		public MRAIDBridge.InternalState getMraidLoadedState() {
			// Once the ad view is destroyed, a loaded page reports WEBVIEW_DESTROYED.
			if (mraidBridge.isAdViewDestroyed()) return MRAIDBridge.InternalState.WEBVIEW_DESTROYED;
			// A page loaded while this web view is shown expanded keeps the expanded state.
			return mraidBridge.getStateType() == MRAIDBridge.InternalState.EXPANDED
					? MRAIDBridge.InternalState.EXPANDED : MRAIDBridge.InternalState.DEFAULT;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (adPageLoading) {
				adPageLoading = false;
				adPageFinished();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// With overriding off, or with no URL, the web view handles the link itself.
			if (!overrideUrlLoading || url == null)
				return super.shouldOverrideUrlLoading(view, url);
			// Returning true keeps the web view on the ad page.
			openClickedUrl(url);
			return true;
		}
	}

	/**
	 * Handler of the bridge while the ad is inline (not expanded).
	 */
	private class AdViewMraidHandler implements MRAIDBridge.MraidHandler {

		@Override
		public void onClose() {
			// onMraidClose, called by the bridge right after, does the work.
		}

		@Override
		public void onUseCustomCloseChanged(boolean useCustom) {
			// Inline ads show no close control; the resize close region is always invisible.
		}

		@Override
		public Context getVisibleContext() {
			return getContext();
		}
	}
}
