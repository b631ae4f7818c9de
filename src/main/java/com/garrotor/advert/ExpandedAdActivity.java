/*
 * Shows an MRAID ad expanded to full screen inside a dimmed layout, with a centered container that
 * holds the ad's web view and a close control. onCreate reads an ExpandedAdActivityData from the
 * intent data and takes one of two paths. If a web view is passed in, it is detached from its
 * current parent and shown here, then put back on close. Otherwise a new ExpandedWebView is built
 * and made the bridge's container, and the previous container is restored in onDestroy. The bridge
 * reaches this activity through the MraidHandler callbacks, and web view size changes are
 * forwarded back to it.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.mraidtypes.ExpandProperties;
import com.garrotor.advert.webvideo.VideoFactory;
import com.garrotor.advert.webvideo.VideoHandler;
import com.garrotor.advert.webvideo.VideoWebView;
import com.garrotor.advert.webvideo.VideoWebViewDestroyTask;

import java.lang.ref.WeakReference;

class ExpandedAdActivity extends AdActivityBase implements MRAIDBridge.MraidHandler, AdWebView.OnSizeChangeListener {
    /**
     * Weak, so this activity does not keep the reused web view's original parent alive; onClose
     * re-adds the view only if the parent is still reachable.
     */
    private WeakReference<ViewGroup> webViewParent = new WeakReference<ViewGroup>(null);
    /**
     * Layout params of the reused web view as it was in its original parent, handed back when
     * onClose re-adds it there.
     */
    private ViewGroup.LayoutParams webViewParams;

    /**
     * Carries the objects handed to this activity; a null web view means a new ExpandedWebView
     * must be created.
     */
    static class ExpandedAdActivityData {

        private MRAIDBridge mraidBridge;
        private String url;
        private AdWebView webView;
        private ExpandedAdClickListenerObserver adClickListenerObserver;

        public ExpandedAdActivityData(MRAIDBridge mraidBridge, String url, AdWebView webView,
                ExpandedAdClickListenerObserver adClickListenerObserver) {
            this.mraidBridge = mraidBridge;
            this.url = url;
            this.webView = webView;
            this.adClickListenerObserver = adClickListenerObserver;
        }

        public MRAIDBridge getMraidBridge() {
            return mraidBridge;
        }

        public String getUrl() {
            return url;
        }

        public AdWebView getWebView() {
            return webView;
        }

        public ExpandedAdClickListenerObserver getAdClickListenerObserver() {
            return adClickListenerObserver;
        }
    }

    private MRAIDBridge mraidBridge;
    private RelativeLayout container;
    private CloseControl customClose;
    private AdWebView webView;
    private String url;
    private MraidOrientationHandler orientationHandler;
    private ExpandedAdClickListenerObserver adClickListenerObserver;
    /**
     * True when the web view came in with the intent data; it decides whether onClose re-parents
     * the view and how onDestroy cleans up.
     */
    private boolean reuseWebview;
    /**
     * The bridge's container from before getWebView replaced it with the new ExpandedWebView;
     * onDestroy gives it back to the bridge.
     */
    private AdWebView oldContainer;
    private VideoHandler videoHandler;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        // With no data, every field stays null, so the bridge check below finishes the activity.
        ExpandedAdActivityData extra = (ExpandedAdActivityData) getIntentData();
        if (extra != null) {
            url = extra.getUrl();
            webView = extra.getWebView();
            mraidBridge = extra.getMraidBridge();
            adClickListenerObserver = extra.getAdClickListenerObserver();

            if (webView != null) {
                reuseWebview = true;

                // A view can have only one parent, so the passed web view is removed from its
                // parent before init adds it to the container; the parent and params are kept for
                // onClose.
                ViewGroup parentWebView = (ViewGroup) webView.getParent();
                webViewParent = new WeakReference<ViewGroup>(parentWebView);
                webViewParams = webView.getLayoutParams();

                parentWebView.removeView(webView);
                createVideoHandler(webView);
            } else {
                reuseWebview = false;
                // Called for its side effect: it creates the web view and swaps the bridge's
                // container, so mraidBridge has to be assigned first.
                getWebView();
            }
        }

        // check if opening is legal
        if (mraidBridge == null) {

            // Without a bridge there is no ad to show, so the global expanded flag is cleared and
            // the activity ends before any window setup.
            GlobalState.setAdExpanded(false);
            activity.finish();
            return;
        }

        // Window features must be requested before setContentView, so this comes before the layout
        // is set.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only on API 11 and later.
            mraidBridge.getDeviceSupport().setHardwareAccelerated(true);
        }

        // Makes the bridge's close and custom-close changes arrive at onClose and
        // onUseCustomCloseChanged.
        mraidBridge.setMraidHandler(this);

        // Note: the following needs to be done AFTER we get the passed in
        // objects
        ViewGroup contentView = createLayout();
        activity.setContentView(contentView);

        // Depends on the container created by createLayout and on the non-null bridge checked
        // above.
        init(); // activity must NOT be null

        // set weak ref of onSizeChangeListener after onCreate to avoid memory leak
        getWebView().setOnSizeChangeListener(new WeakReference<AdWebView.OnSizeChangeListener>(this));

        // Created last; until then getOrientationHandler falls back to the base class.
        orientationHandler = new MraidOrientationHandler(getActivity(), mraidBridge);
    }

    /**
     * The outer layout fills the window with translucent black (alpha 70 of 255). The container's
     * wrap-content size is a placeholder that initLayoutParams replaces.
     */
    private ViewGroup createLayout() {
        Context context = getActivity();

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.argb(70, 0, 0, 0));

        container = new RelativeLayout(context);
        RelativeLayout.LayoutParams paramsContainer = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(paramsContainer);

        layout.addView(container);
        return layout;
    }

    private void createVideoHandler(VideoWebView webView) {
        // Built with the application context rather than the activity.
        videoHandler = VideoFactory.createVideoHandler(getActivity().getApplicationContext(), webView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // videoHandler is set only once onCreate has obtained a web view, so it may still be null
        // here.
        if (videoHandler != null) {
            videoHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoHandler != null) {
            videoHandler.onPause();
        }
    }

    @Override
    public OrientationHandlerInterface getOrientationHandler() {
        // Null until the end of a successful onCreate.
        if (orientationHandler != null) {
            return orientationHandler;
        }

        return super.getOrientationHandler();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The screen size caps the container size, so the container is sized again after a
        // rotation.
        initLayoutParams();
    }

    /**
     * Check if the reused webview instance can be also destroyed.
     *
     * @return true or false.
     */
    private boolean canDestroyReusedWebview() {
        // A reused web view still belongs to the ad view it came from, so it is destroyed only
        // when there is no bridge or that ad view is already destroyed.
        return mraidBridge == null || mraidBridge.isAdViewDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A web view this activity created is always destroyed, and the bridge gets its previous
        // container back unless its ad view is gone.
        if (!reuseWebview) {
            destroyWebView();

            if (mraidBridge != null && !mraidBridge.isAdViewDestroyed()) {
                mraidBridge.setContainer(oldContainer);
            }
        } else {

            if (canDestroyReusedWebview()) {
                destroyWebView();
            }

            // The reference is dropped in both cases so this activity no longer holds the view.
            webView = null;
        }
    }

    /**
     * Destroy webview and its dependencies.
     */
    private void destroyWebView() {

        if (webView != null) {

            if (videoHandler != null) {
                videoHandler.onDestroy();
            }

            // The video handler is torn down before the web view itself is processed.
            new VideoWebViewDestroyTask().process(webView);
            webView = null;
        }
    }

    @SuppressLint("NewApi")
    private void init() {
        Activity activity = getActivity();

        // Returns the web view already obtained in onCreate.
        AdWebView webView = getWebView();

        initLayoutParams();

        // put webView at index 0 so that close control is always on top of
        // webView
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(webView, 0, params);

        // Tapping the control closes through the bridge. The last argument shows the default
        // indicator only when the ad does not draw its own close; onUseCustomCloseChanged updates
        // it later.
        customClose = new CloseControl(activity, "top-right",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mraidBridge.close();
                    }
                }, !mraidBridge.getUseCustomClose());
        container.addView(customClose);

        // With a URL, the state is set to EXPANDED_WEBVIEW_LOADING before loading, which
        // ExpandedWebView's client reads. Without one, the web view keeps whatever it already
        // shows.
        if (url != null) {
            mraidBridge.setState(MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING);
            webView.loadExpandUrl(url);
        }
    }

    private void initLayoutParams() {
        Context context = getActivity();

        Point screenSize = Utils.getScreenSize(context);
        int w = screenSize.x;
        int h = screenSize.y;

        // get size from MRAID expand properties. If not available, use
        // device width/height
        ExpandProperties expandProperties = mraidBridge.getExpandPropertiesObject();

        RelativeLayout.LayoutParams containerParams = null;

        // Default size fills the screen. Otherwise each dip size is converted to pixels and
        // clamped: if the width comes to 800 px on a 720 px wide screen, or is negative, the
        // screen width of 720 is used.
        if (expandProperties.isDefaultSize()) {
            containerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

        } else {
            int exWidthPix = Utils.pixFromDip(context, expandProperties.getWidth());
            int exHeightPix = Utils.pixFromDip(context, expandProperties.getHeight());
            Logger.logDebug("MRAID exWidthPix " + exWidthPix);

            if (exWidthPix > w || exWidthPix < 0)
                exWidthPix = w;

            if (exHeightPix > h || exHeightPix < 0)
                exHeightPix = h;

            containerParams = new RelativeLayout.LayoutParams(exWidthPix, exHeightPix);
        }

        // Either way the container is centered in the dimmed layout.
        containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL);

        container.setLayoutParams(containerParams);
    }

    /**
     * The first call creates the view, stores the bridge's current container in oldContainer and
     * installs the new view in its place. It needs mraidBridge to be set.
     */
    private AdWebView getWebView() {
        AdWebView result = null;

        if (webView != null) {
            result = webView;

        } else {
            Activity activity = getActivity();

            webView = new ExpandedWebView(activity.getApplicationContext(), activity, mraidBridge,
                    adClickListenerObserver);

            oldContainer = mraidBridge.getContainer();
            mraidBridge.setContainer(webView);

            createVideoHandler(webView);

            result = webView;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back is routed through the bridge's close instead of finishing directly, and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && mraidBridge != null) {
            mraidBridge.close();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClose() {

        // A reused web view is moved out of the container and back into its original parent at
        // index 0 with its saved params. If that parent has been collected, the view stays
        // detached.
        if(reuseWebview) {
            ViewGroup currentWebViewParent = (ViewGroup) webView.getParent();
            currentWebViewParent.removeView(webView);

            ViewGroup parentWebView = webViewParent.get();
            if (parentWebView != null) {
                parentWebView.addView(webView, 0, webViewParams);
            }
        }

        getActivity().finish();
    }

    @Override
    public Context getVisibleContext() {
        return getActivity();
    }

    @Override
    public void onUseCustomCloseChanged(boolean useCustomClose) {
        // Show default close indicator in case that user does not want to use custom close.
        customClose.setShowDefaultIndicator(!useCustomClose);
    }

    /**
     * Only the new width and height are passed on; the old size is ignored.
     */
    @Override
    public void onWebViewSizeChanged(int w, int h, int ow, int oh) {
        if(mraidBridge != null) {
            // tells the bridge that the webview has changed size
            mraidBridge.onSizeChange(w, h);
        }
    }
}
