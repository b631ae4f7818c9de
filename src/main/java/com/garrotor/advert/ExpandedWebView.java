/*
 * Web view for the expanded ad. Its client first offers each clicked URL to a chain of openers
 * (the ad click listener, SMS and tel) and falls back to the default handling of the base client.
 * The client also maps the bridge state to a loaded state. JavaScript is enabled and caching is
 * turned off. The bridge's JavaScript interface is registered on this view. Only the four-argument
 * constructor can be used; the layout constructors throw right after calling super.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.urlhandling.SMSUrlOpener;
import com.garrotor.advert.urlhandling.TelUrlOpener;
import com.garrotor.advert.urlhandling.UrlHandler;
import com.garrotor.advert.urlhandling.UrlOpener;

/**
 * Webview used for expanding to full screen.
 */
public class ExpandedWebView extends AdWebView {

    /**
     * Read when a URL is clicked, so a listener replaced through update() takes effect.
     */
    private ExpandedAdClickListenerObserver adClickListenerObserver;

    /**
     * Throws after super, so inflating this view from XML fails.
     */
    public ExpandedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        throw new IllegalStateException("Use (context, activityContext, mraidBridge) constructor!");
    }

    public ExpandedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new IllegalStateException("Use (context, activityContext, mraidBridge) constructor!");
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param activityContext Activity context.
     * @param mraidBridge MRAID bridge.
     */
    public ExpandedWebView(Context context, Context activityContext, MRAIDBridge mraidBridge, ExpandedAdClickListenerObserver adClickListenerObserver) {
        super(context, activityContext);

        this.adClickListenerObserver = adClickListenerObserver;

        init(mraidBridge);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void init(MRAIDBridge mraidBridge) {
        setWebViewClient(new AdWebViewClient(mraidBridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A fresh handler is built for every URL, with openers added as click listener,
                // SMS, then tel. A true result from handleUrl stops the web view from loading the
                // URL.
                UrlHandler urlHandler = new UrlHandler();
                urlHandler.addUrlOpener(new UrlOpenerImpl());
                urlHandler.addUrlOpener(new SMSUrlOpener(getActivityContext()));
                urlHandler.addUrlOpener(new TelUrlOpener(getActivityContext()));

                // For URL loading handling.
                if (urlHandler.handleUrl(url)) {
                    // if custom action was done do not do anything more.
                    return true;
                }
                // Handle all other schemes like before(default implementation) in case custom action cannot be taken
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public MRAIDBridge.InternalState getMraidLoadedState() {
                // EXPANDED only if the activity set EXPANDED_WEBVIEW_LOADING before loading the
                // URL; any other state reports WEBVIEW_DESTROYED. Here this.mraidBridge is the
                // client's own field.
                return this.mraidBridge.getStateType() == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING ? MRAIDBridge.InternalState.EXPANDED : MRAIDBridge.InternalState.WEBVIEW_DESTROYED;
            }

            class UrlOpenerImpl implements UrlOpener {
                @Override
                public boolean openUrl(String url) {

                    // Without an observer or URL it returns false, which leaves the URL to the
                    // other openers. Otherwise the listener's answer for a null view and the
                    // parsed URI is the result.
                    if(adClickListenerObserver != null && url != null) {
                        AdClickedListener listener = adClickListenerObserver.getAdClickedListener();
                        return listener.onAdClicked(null, Uri.parse(url));
                    }

                    return false;
                }
            }
        });

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings s = getSettings();
        s.setUseWideViewPort(false);
        s.setJavaScriptEnabled(true);
        // Plugin state is set only up to API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            s.setPluginState(WebSettings.PluginState.ON);
        }

        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registered after the settings, with JavaScript already enabled.
        mraidBridge.initJavascriptInterface(this);
    }
}
