/*
 * Connects an ad's WebView to the MRAID JavaScript library in the page. Page script calls into the
 * inner interface object, which is registered under a fixed global name, and the bridge answers
 * with state, sizes and positions, or acts by expanding, resizing, closing, opening URLs, storing
 * pictures, creating calendar events and playing video. Replies and events go back to the page as
 * "javascript:" URLs loaded on the main thread, and to native handlers and listeners, most of them
 * held weakly. One internal state enum drives everything: setStateAndNotify changes it, informs
 * the script and the listener, then rechecks viewability. Size and position queries only return
 * values after onReady has computed the visible area, max size, screen size and default position,
 * all in dip.
 */
package com.garrotor.advert;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.mraidtools.DeviceSupport;
import com.garrotor.advert.mraidtools.Dialogs;
import com.garrotor.advert.mraidtools.DownloadImageHandler;
import com.garrotor.advert.mraidtypes.CalendarEvent;
import com.garrotor.advert.mraidtypes.ExpandProperties;
import com.garrotor.advert.mraidtypes.InvalidPropertyException;
import com.garrotor.advert.mraidtypes.MRAIDListener;
import com.garrotor.advert.mraidtypes.MRAIDState;
import com.garrotor.advert.mraidtypes.OrientationProperties;
import com.garrotor.advert.mraidtypes.OrientationPropertiesListener;
import com.garrotor.advert.mraidtypes.Position;
import com.garrotor.advert.mraidtypes.ResizeProperties;
import com.garrotor.advert.mraidtypes.Size;
import com.garrotor.advert.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.urlhandling.SMSUrlOpener;
import com.garrotor.advert.urlhandling.TelUrlOpener;
import com.garrotor.advert.urlhandling.UrlHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Also acts as the first-call listener of the proxy that wraps JavascriptInterfaceImpl, so the
 * first script call marks the ad as an MRAID ad through onMraidFirstCall.
 */
class MRAIDBridge implements MraidJavascriptCallsProxy.MraidFirstCallListener {
    /**
     * Page script reaches the interface object through this global name; initJavascriptInterface
     * registers it under this name.
     */
    static final String MRAID_JAVASCRIPT_INTERFACE_NAME = "inova_android_mraid";
    /**
     * Returned unchanged by getVersion to the page.
     */
    private static final String MRAID_VERSION = "2.0";

    /**
     * Read from the current container on every call, so after setContainer all dip conversions use
     * the new WebView's context.
     */
    private Context getContext() {
        return container.getContext();
    }

    /**
     * Weak references do not keep the view, handler or listeners alive; each use calls get() and
     * skips the work when the referent has been collected.
     */
    private WeakReference<AdView> adView = new WeakReference<>(null);
    /**
     * Holds the proxy built in the constructor, not the implementation itself; both the WebView
     * registration and close() go through it.
     */
    private MraidJavascriptInterface javascriptInterface;
    private AdWebView container;

    private DeviceSupport deviceSupport;
    /**
     * Current state, read by almost every method here; it changes only through setState, which
     * setStateAndNotify also uses.
     */
    private InternalState state;
    /**
     * Last viewability reported to the script; notifyViewableChange compares against it so that
     * only changes are sent.
     */
    private boolean viewable;
    /** See useCustomClose mraid function. */
    private boolean useCustomCloseIndicator = false;
    /**
     * Created once by init and then reset and reparsed in place by setOrientationProperties, so
     * listeners that keep the object see later values.
     */
    private OrientationProperties orientationProperties;
    private WeakReference<OrientationPropertiesListener> orientationPropertiesListener = new WeakReference<>(null);
    /** The rectangle of the screen that is left when the title bar and status bar are subtracted. Used in calculations. */
    private Rect visibleArea;
    /** current ad position when ad view is in default state.  */
    private Position defaultPosition;
    /**
     * Visible area in dip; stays null until updateScreenSizes runs, and getMaxSize reports an
     * error while it is null.
     */
    private Size maxSize;
    /**
     * Full screen size in dip, computed alongside maxSize by updateScreenSizes.
     */
    private Size screenSize;
    /**
     * Created lazily by getExpandPropertiesObject; while it keeps its default size,
     * updateScreenSizes resizes it to the screen.
     */
    private ExpandProperties expandProperties;
    /**
     * Null until setResizeProperties parses JSON successfully; resize refuses to run and reports
     * an error while it is null.
     */
    private ResizeProperties resizeProperties;
    /**
     * Fixed at construction; decides whether the inline branches or the full-screen branches apply
     * throughout the bridge.
     */
    private AdType adType;
    /** Is called when ad is properly destroyed through AdView.destroy. */
    private boolean destroyed = false;
    /**
     * Set once by mraidAdDetected and never cleared, so the detect listener fires at most once per
     * bridge.
     */
    private boolean mraidAd = false;

    private WeakReference<MraidHandler> mraidHandler = new WeakReference<>(null);
    /**
     * Held strongly, unlike the handler and the other listeners, and captured into local variables
     * before main-thread posts.
     */
    private MRAIDListener mraidListener = null;
    private WeakReference<MraidAdDetectListener> mraidAdDetectListener = new WeakReference<>(null);

    /**
     * Constructor to instantiate a new MRAIDBridge.
     * @param adType adType.
     * @param adView Parent view that holds instance of AdWebView.
     * @param container WebView container for HTML content that handles MRAID JavaScript.
     */
    public MRAIDBridge(AdType adType, AdView adView, AdWebView container) {
        this.adType = adType;
        this.adView = new WeakReference<>(adView);
        this.container = container;
        this.state = InternalState.LOADING;
        this.viewable = false;
        // Feature support is worked out from the AdView's context and its hardware acceleration
        // flag, and is later queried by supports and createCalendarEvent.
        deviceSupport = new DeviceSupport(adView.getContext(), adView.isHardwareAccelerationEnabled());

        // The proxy forwards script calls to the inner implementation and reports the first one
        // back through the listener set on the next line.
        MraidJavascriptCallsProxy proxy = new MraidJavascriptCallsProxy(new JavascriptInterfaceImpl());
        proxy.setFirstCallListener(this);
        javascriptInterface = proxy;

        // Sets the default orientation properties before any script call can reach
        // setOrientationProperties.
        init();
    }

    /**
     * Swaps the WebView; runJavascript reads the field when its task runs, so JavaScript already
     * queued goes to the new container.
     */
    public void setContainer(AdWebView webView) {
        container = webView;
    }

    public AdWebView getContainer() {
        return container;
    }

    private void init() {
        orientationProperties = new OrientationProperties(true, OrientationProperties.Orientation.NONE);
    }

    /**
     * Must be called on each WebView that should reach the bridge; by WebView rules the object
     * becomes visible to pages loaded after this call.
     */
    public void initJavascriptInterface(AdWebView webView) {
        webView.addJavascriptInterface(javascriptInterface, MRAID_JAVASCRIPT_INTERFACE_NAME);
    }

    /**
     * Changes state without telling the script; it also publishes to GlobalState whether an ad is
     * expanded, counting EXPANDED_WEBVIEW_LOADING as expanded.
     */
    public synchronized void setState(InternalState state) {
        this.state = state;
        boolean isExpanded = state == InternalState.EXPANDED;
        boolean isAdExpanded = isExpanded  | state == InternalState.EXPANDED_WEBVIEW_LOADING;
        GlobalState.setAdExpanded(isAdExpanded);
    }

    /**
     * Closes the Advert.
     */
    public void close() {
        // Goes through the interface, so a native close takes the same state and ad type checks as
        // a close from script.
        javascriptInterface.close();
    }

    public boolean isAdViewDestroyed() {
        return destroyed;
    }

    public void onAdViewDetached() {
        // Sends a viewable change only if the ad was viewable, because notifyViewableChange
        // filters out repeats.
        notifyViewableChange(false);
    }

    public void onAdViewDestroyed() {
        // Only sets the flag that isAdViewDestroyed reports; no other state is touched.
        destroyed = true;
    }

    /**
     * Callback for the life cycle of the webview. Notifies the MraidHandler about it.
     */
    public interface MraidHandler {
        /**
         * Called when the ad is closed.
         */
        void onClose();

        /**
         * Called when the value by setUseCustomClose is changed.
         * @param useCustom useCustom.
         */
        void onUseCustomCloseChanged(boolean useCustom);

        /**
         * Needed in order to open URLs. The current visible context can be different from the
         * context provided in the constructor so it should be acquired through this method in order to open URLs.
         * @return Current visible context.
         */
        Context getVisibleContext();
    }

    /** Listener for when mraid ad is detected. */
    public interface MraidAdDetectListener {
        void onMraidAdDetected();
    }

    /**
     * EXPANDED_WEBVIEW_LOADING is reported as EXPANDED, and LOADING and WEBVIEW_DESTROYED both
     * fall through to LOADING.
     */
    private MRAIDState mapInternalStateToPublic(InternalState state) {
        MRAIDState publicState;
        switch (state) {
            case DEFAULT: publicState = MRAIDState.DEFAULT; break;
            case EXPANDED:
            case EXPANDED_WEBVIEW_LOADING: publicState = MRAIDState.EXPANDED; break;
            case HIDDEN: publicState = MRAIDState.HIDDEN; break;
            case RESIZED: publicState = MRAIDState.RESIZED; break;
            default: publicState = MRAIDState.LOADING;
        }
        return publicState;
    }

    /**
     * Every call posts its own task to the main looper, so scripts run in call order; a task
     * finding the container destroyed at run time is dropped silently.
     */
    private void runJavascript(final String javascript) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(!container.isDestroyed()) {
                    container.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

    private void runOnMainThread(Runnable run) {
        // A fresh Handler on the main looper is used each time; even when called on the main
        // thread the task runs later, not inline.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(run);
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeJsString(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @SuppressWarnings("unused")
    /**
     * Called when Advert has finished loading and can respond to MRAID calls.
     */
    public void onReady() {
        Logger.logDebug("MRAID onReady");
        updateScreenSizes();
        updateDefaultPosition();

        runJavascript("mraid.notifyReadyEventListeners();");
    }

    /**
     * Error events from JavaScript library. This is from MRAID2 spec.
     * @param message
     * @param action
     */
    public void onError(String message, String action) {
        // Both values are escaped for the single-quoted literals in the script, while the log line
        // keeps the raw values.
        runJavascript(String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeJsString(message), escapeJsString(action)));
        Logger.logDebug(String.format("MRAID error - action = [%s] message = [%s]", action, message));
    }

    /**
     * Sent when the ad changes.
     * @param state New state
     */
    public void onStateChange(final InternalState state) {
        // The script gets the lowercase state string, and the MRAID listener gets the public state
        // on the main thread.
        Logger.logDebug("MRAID onStateChange: "+state);
        runJavascript(String.format("mraid.notifyStateChangeEventListeners('%s');", getStateString(state)));

        // notify
        final MRAIDListener lst = mraidListener;
        if (lst!=null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    lst.onStateChange(mapInternalStateToPublic(state));
                }
            });
        }
    }

    /**
     * Sent when display state has visibility. This is from MRAID2 spec.
     * @param onScreen True if the ad is viewable, false otherwise.
     */
    public void onViewableChange(boolean onScreen) {
        Logger.logDebug("MRAID onViewableChange: "+onScreen);
        // %b writes the literal true or false, which the script reads as a boolean argument.
        runJavascript(String.format("mraid.notifyViewableChangeEventListeners(%b);", onScreen));
    }

    /**
     * Takes sizes in pixels and sends them to the script in dip, converted with the visible
     * context from getVisibleContext.
     */
    public void onSizeChange(int w, int h) {
        Logger.logDebug("MRAID onSizeChange "+w+" x "+h+" (in pixels)");

        Context context = getVisibleContext();

        runJavascript(String.format("mraid.notifySizeChangeEventListeners(%d,%d);",
                Utils.dipFromPix(context, w), Utils.dipFromPix(context, h)));
    }

    /**
     * Set ad state and notifies the MraidHandler about it with the callback onStateChange.
     * @param state state.
     */
    public synchronized void setStateAndNotify(InternalState state) {
        // Order matters: the state is set before the script and listener are told, and viewability
        // is rechecked against the new state last.
        setState(state);
        onStateChange(state);
        checkVisibility(); // Reset viewability on state change.
    }

    /**
     * Both EXPANDED_WEBVIEW_LOADING and WEBVIEW_DESTROYED map to "loading" through the default
     * branch, unlike the public mapping, which reports the former as EXPANDED.
     */
    private String getStateString(InternalState state) {
        String stateName;
        switch (state) {
            case DEFAULT: stateName = "default"; break;
            case EXPANDED: stateName = "expanded"; break;
            case RESIZED: stateName = "resized"; break;
            case HIDDEN: stateName = "hidden"; break;
            case LOADING:
            default: stateName = "loading";
        }
        return stateName;
    }

    /**
     * Sets the MraidHandler.
     * @param handler handler.
     */
    public void setMraidHandler(MraidHandler handler) {
        // The handler must be non-null, because the log line calls getClass on it.
        Logger.logDebug("MRAID mraid handler: "+handler.getClass());

        this.mraidHandler = new WeakReference<>(handler);
    }

    /**
     * Get current set MraidHandler.
     * @return MraidHandler
     */
    public MraidHandler getMraidHandler() {
        return mraidHandler==null ? null : mraidHandler.get();
    }

    /**
     * Sets {@link MRAIDListener} to listen for MRAID state changes.
     * @param listener The new {@link MRAIDListener}
     */
    public void setMraidListener(MRAIDListener listener) {
        Logger.logDebug("MRAID mraid listener: " + (listener != null ? listener.getClass() : "null"));
        this.mraidListener = listener;
    }

    /**
     * Listener to be informed from the mraid bridge about mraid specific details.
     * @param listener listener.
     */
    public void setMraidAdDetectListener(MraidAdDetectListener listener) {
        this.mraidAdDetectListener = new WeakReference<>(listener);
    }

    /**
     * Runs on the main thread: the handler's onClose first, then AdView.onMraidClose, each skipped
     * if its reference has been collected.
     */
    public void callHandlerClose() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MraidHandler handler = mraidHandler.get();
                if(handler!=null) handler.onClose();
                AdView ad = adView.get();
                if (ad!=null) ad.onMraidClose();
            }
        });
    }

    /**
     * Called when the value by setUseCustomClose is changed.
     */
    public void callHandlerUseCustomChanged() {
        // The handler is read now, but the flag is read when the task runs, so it passes the
        // newest value.
        final MraidHandler mraidHandler = this.mraidHandler.get();
        if(mraidHandler!=null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mraidHandler.onUseCustomCloseChanged(useCustomCloseIndicator);
                }
            });

        }
    }

    /**
     * Needs to be called when the visibility of AdView has changed.
     * @param visibility visibility.
     */
    public void appOnAdViewVisibilityChanged(int visibility) {
        // Only VISIBLE triggers a full recheck; INVISIBLE and GONE report the ad as not viewable
        // right away.
        if(visibility == View.VISIBLE) {
            checkVisibility();
        } else {
            notifyViewableChange(false);
        }
    }

    //viewable is true if: [x] the creative is on screen, and [x] at least a pixel of the creative is being displayed, and the SDK does not know more specifically the percentage of time of visibility, then visibility is boolean based on the screen.

    /**
     * Calculate ad visibility and notify about it if changed.
     */
    private void checkVisibility() {
        // Resized and expanded ads count as viewable and hidden ads as not. A DEFAULT ad is
        // measured on screen, while LOADING and WEBVIEW_DESTROYED leave the flag unchanged.
        if(state == InternalState.RESIZED) { // resize has a own container inside default area, so we can go here.
            notifyViewableChange(true);
        } else if(state == InternalState.HIDDEN) {
            notifyViewableChange(false);
        } else if(state == InternalState.EXPANDED || state == InternalState.EXPANDED_WEBVIEW_LOADING) {
            notifyViewableChange(true);
        } else { // inline
            AdView ad = adView.get();
            if(state == InternalState.DEFAULT && ad != null) {
                Rect rect = new Rect();
                notifyViewableChange(ad.getLocalVisibleRect(rect)); // returns true if any part of the view is visible.
            }
        }
    }

    private void notifyViewableChange(boolean isViewable) {
        // Example: two false calls in a row send one event, or none if the flag was already false.
        if(viewable != isViewable) {
            viewable = isViewable;
            onViewableChange(viewable);
        }
    }

    /**
     * Unlike notifyViewableChange, this always sends the event, even when the value is unchanged.
     */
    public synchronized void setViewable(boolean isViewable) {
        this.viewable = isViewable;
        onViewableChange(isViewable);
    }

    public synchronized InternalState getStateType() {
        return state;
    }

    public synchronized boolean getUseCustomClose() {
        return useCustomCloseIndicator;
    }

    public DeviceSupport getDeviceSupport() {
        return deviceSupport;
    }

    /**
     * Prefers the handler's context; otherwise it uses the context of the AdView's parent, and
     * returns null when neither exists, which callers such as open and storePicture check for.
     */
    private Context getVisibleContext() {
        MraidHandler handler = mraidHandler.get();
        if(handler != null) {
            Context context = handler.getVisibleContext();
            if (context != null) {
                return context;
            }
        }

        // Fall back to the context of the ad view's parent.

        AdView ad = adView.get();
        if(ad != null) {
            ViewParent parent = ad.getParent();
            if(parent != null) {
                // The parent is cast to View; this holds when the AdView sits in a normal view
                // hierarchy.
                return ((View)parent).getContext();
            }
        }

        return null;
    }

    public synchronized void appOnSizeChanged(int w, int h) {
        // Ignored while loading, because the ready event has not yet gone out and the sizes are
        // not set.
        if (this.state == InternalState.LOADING) return;

        updateScreenSizes();
        // Default inline ads and full-screen types report the size passed in; expanded or resized
        // inline ads report the container's current size instead.
        if(this.state == InternalState.DEFAULT || this.adType == AdType.INTERSTITIAL || this.adType == AdType.SPLASH_AD)
            onSizeChange(w, h);
        else
            onSizeChange(container.getWidth(), container.getHeight());
    }

    private synchronized void updateScreenSizes() {
        AdView ad = adView.get();
        // Returns without changes if the AdView has been collected, so maxSize and screenSize can
        // stay null.
        if(ad == null) return;

        // Outside the expanded states a default expand size follows the screen in dip, so a
        // rotation updates it; a size the ad has set stays. While expanded it is left unchanged.
        if (expandProperties != null && expandProperties.isDefaultSize() && state!=InternalState.EXPANDED && state!=InternalState.EXPANDED_WEBVIEW_LOADING) {
            Point size = Utils.getScreenSize(ad.getContext());
            expandProperties.setWidth(Utils.dipFromPix(ad.getContext(), size.x));
            expandProperties.setHeight(Utils.dipFromPix(ad.getContext(), size.y));
            expandProperties.setIsDefaultSize(true);
        }
        Context context = ad.getContext();
        visibleArea = Utils.getVisibleArea(context);
        // Example: a visible area with left 0, right 1080, top 75 and bottom 1920 gives 1080 by
        // 1845 pixels before the dip conversion.
        maxSize = new Size(Utils.dipFromPix(context, visibleArea.right - visibleArea.left), Utils.dipFromPix(context, visibleArea.bottom - visibleArea.top));
        Point size = Utils.getScreenSize(context);
        screenSize = new Size(Utils.dipFromPix(context, size.x), Utils.dipFromPix(context, size.y));

        Logger.logDebug("MRAID updateScreenSizes - maxSize: "+maxSize.getWidth()+"x"+maxSize.getHeight()+", screenSize: "+screenSize.getWidth()+"x"+screenSize.getHeight());
    }

    synchronized void updateDefaultPosition() {
        // Needs updateScreenSizes to have run first; before that visibleArea is null and nothing
        // is scheduled.
        Rect rect = visibleArea;
        if (rect == null) return;

        final AdView ad = adView.get();
        if(ad == null) return;

        // The position is measured in a task posted to the AdView, and that task writes
        // defaultPosition through the synchronized setter.
        ad.post(new Runnable() {
            @Override
            public void run() {
                setDefaultPosition(getViewPosition(ad));
                Logger.logDebug("MRAID defaultPosition: " + defaultPosition.getX() + ", " + defaultPosition.getY() + "  " + defaultPosition
                                .getWidth() + "x" + defaultPosition.getHeight());
            }
        });
    }

    synchronized void setDefaultPosition(Position pos) {
        defaultPosition = pos;
    }

    public synchronized Rect getVisibleArea() {
        return visibleArea;
    }

    /**
     * Returns ExpandProperties object that is used for expand function and calculating default size.
     * @return ExpandProperties.
     * @throws IllegalStateException throws when mraid ad is in loading state.
     */
    public synchronized ExpandProperties getExpandPropertiesObject() throws IllegalStateException {
        // The error goes to the script before the throw; both interface callers catch the
        // exception and return early.
        if (state==InternalState.LOADING) {
            onError("getExpandProperties called while state is still loading", "getExpandProperties");
            throw new IllegalStateException("Cannot be called while state == loading");
        }

        if (expandProperties==null) {
            Context context = getContext();
            Point size = Utils.getScreenSize(context);
            // When created lazily, the expand size is the screen in dip, as updateScreenSizes keeps it.
            expandProperties = new ExpandProperties(Utils.dipFromPix(context, size.x), Utils.dipFromPix(context, size.y), null);
        }

        return expandProperties;
    }

    /**
     * Stores the weak reference it is given; setOrientationProperties calls get() on it each time.
     */
    public synchronized void setOrientationPropertiesListener(WeakReference<OrientationPropertiesListener> orientationPropertiesListener) {
        this.orientationPropertiesListener = orientationPropertiesListener;
    }

    public synchronized OrientationProperties getOrientationPropertiesObj() {
        return orientationProperties;
    }

    public synchronized Size getMaxSizeObj() {
        return maxSize;
    }

    public synchronized Size getScreenSizeObj() {
        return screenSize;
    }

    public synchronized ResizeProperties getResizePropertiesObj() {
        return resizeProperties;
    }

    public synchronized Position getCurrentPositionObj() {
        Position pos;

        // Expanded or resized inline ads are measured by their container; default ads and
        // full-screen types are measured by the AdView, which gives null if it has been collected.
        if(this.state != InternalState.DEFAULT && this.adType != AdType.INTERSTITIAL && this.adType != AdType.SPLASH_AD) {
            pos =  getViewPosition(container);
        } else {
            AdView ad = adView.get();
            pos = ad==null ? null : getViewPosition(ad);
        }
        return pos;
    }

    private Position getViewPosition(View view) {
        int[] x_y = new int[2];
        view.getLocationInWindow(x_y); // if spliced view, then this is full in-app area.
        // Inline ads outside the expanded states get positions relative to visibleArea, the area
        // below the bars. Full-screen types and expanded ads keep window coordinates. Example: a
        // view at window y 300 with visibleArea.top 75 reports y 225 before dip conversion.
        // Before onReady has computed visibleArea the window coordinates are kept.
        if(visibleArea != null && this.adType != AdType.SPLASH_AD && this.adType != AdType.INTERSTITIAL && state!=InternalState.EXPANDED && state!=InternalState.EXPANDED_WEBVIEW_LOADING) {
            x_y[0] -= visibleArea.left;
            x_y[1] -= visibleArea.top; // reduce title and notification bar if invisible
        }

        Context context = getContext();

        // All four values are converted from pixels to dip with the container's context.
        return new Position(
                Utils.dipFromPix(context, x_y[0]),
                Utils.dipFromPix(context, x_y[1]),
                Utils.dipFromPix(context, view.getWidth()),
                Utils.dipFromPix(context, view.getHeight()));
    }

    public synchronized Position getDefaultPositionObj() {
        return defaultPosition;
    }

    public synchronized AdType getPlacementTypeObj() {
        return adType;
    }

    /** downloadImageHandler binded listeners with a set to a list for notifying all listeners. */
    private List<DownloadImageHandler.DownloadImageHandlerListener> storePictureListeners;
    /**
     * Adds a new listener for handling completion or failure when storing a downloaded bitmap to gallery.
     * @param listener
     */
    private void addStorePictureListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
        // The list is created on the first download, so remove guards against it still being null.
        if(storePictureListeners == null) {
            storePictureListeners = new ArrayList<>();
        }

        storePictureListeners.add(listener);
    }

    /**
     * Removes the listener from the list.
     * @param listener
     */
    private void removeStorePictureListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
        if(storePictureListeners != null) {
            storePictureListeners.remove(listener);
        }
    }

    /**
     * The listener removes itself on success or on failure, so the list holds only pending
     * downloads. The download uses the application context, not the visible one.
     */
    private void downloadPicture(String uri) {
        DownloadImageHandler.DownloadImageHandlerListener listener = new DownloadImageHandler.DownloadImageHandlerListener() {
            @Override
            public void onFail(String url) {
                removeStorePictureListener(this);
            }

            @Override
            public void onCompleted(String url) {
                removeStorePictureListener(this);
            }
        };
        addStorePictureListener(listener);
        DownloadImageHandler downloadManager = new DownloadImageHandler(
                listener,
                getContext().getApplicationContext(), uri);
        downloadManager.startDownload();
    }

    /**
     * Reports the state the ad has closed to, mapped to the public state, on the main thread.
     */
    private void onClose(final InternalState newState) {
        final MRAIDListener lst = mraidListener;
        if(lst!=null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    lst.onClose(mapInternalStateToPublic(newState));
                }
            });
        }
    }

    /** onMraidFirstCall is called by MraidJavascriptCallsProxy on first javascript call by JavascriptInterfaceImpl. */
    @Override
    public void onMraidFirstCall() {
        // Both the first script call and a request for mraid.js lead to mraidAdDetected, which
        // fires only once.
        mraidAdDetected();
    }

    /** onMraidJsRequested is called when the mraid.js file is requested. */
    public void onMraidJsRequested() {
        mraidAdDetected();
    }

    private void mraidAdDetected() {
        // The flag is set before the listener call, so the listener is called at most once, on the
        // calling thread without a main-thread post.
        if (!mraidAd) {
            mraidAd = true;
            MraidAdDetectListener listener = mraidAdDetectListener.get();
            if (listener!=null) listener.onMraidAdDetected();
        }
    }

    public boolean isMraidAd() {
        return mraidAd;
    }

    /**
     * Page script calls these methods on a WebView background thread, so any UI work here is
     * posted to the main thread; the synchronized methods lock this inner object.
     */
    private class JavascriptInterfaceImpl implements MraidJavascriptInterface {

        @JavascriptInterface
        @Override
        public void onAddEventListener() {
            // noop
        }

        @JavascriptInterface
        @Override
        public void onRemoveEventListener() {
            // noop
        }

        @JavascriptInterface
        @Override
        public synchronized String getState() {
            // Returns the lowercase state string, so EXPANDED_WEBVIEW_LOADING reads as "loading"
            // here.
            String ret = getStateString(state);
            Logger.logDebug("MRAID getState: "+ret);
            return ret;
        }

        @JavascriptInterface
        @Override
        public String getVersion() {
            return MRAID_VERSION;
        }

        @JavascriptInterface
        @Override
        public synchronized String getPlacementType() {
            // Only INLINE reports "inline"; both INTERSTITIAL and SPLASH_AD report "interstitial".
            return adType==AdType.INLINE ? "inline" : "interstitial";
        }

        @JavascriptInterface
        @Override
        public synchronized void useCustomClose(boolean useCustom) {
            Logger.logDebug("MRAID useCustomClose: "+useCustom);
            // Stores the flag, then tells the handler on the main thread; setExpandProperties
            // calls this too when its JSON carries the value.
            useCustomCloseIndicator = useCustom;
            callHandlerUseCustomChanged();
        }

        @JavascriptInterface
        @Override
        public synchronized void expand() {
            // Expands with no URL, the same as expand(null).
            expand(null);
        }

        @JavascriptInterface
        @Override
        public synchronized void expand(String url) {
            Logger.logDebug("MRAID expand()");
            // The checks run on the main thread when the task runs, not at call time. DEFAULT and
            // RESIZED inline ads can expand, and the state becomes EXPANDED only if AdView.expand
            // reports success.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (state== InternalState.LOADING || state== InternalState.EXPANDED_WEBVIEW_LOADING || state == InternalState.EXPANDED || state == InternalState.HIDDEN || adType == AdType.INTERSTITIAL || adType == AdType.SPLASH_AD) {
                        // cannot expand, the ad is already at least a part of user view. Exceptions to this: interstitials
                        return;
                    }

                    AdView ad = adView.get();
                    if (ad!=null) {
                        if (ad.expand(url)) {
                            setStateAndNotify(InternalState.EXPANDED);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public synchronized void resize() {
            Logger.logDebug("MRAID resize()");
            // Loading, hidden and full-screen cases return silently; missing properties and
            // expanded states report errors. So resize works from DEFAULT and RESIZED.
            if(state== InternalState.LOADING || state== InternalState.HIDDEN || adType == AdType.INTERSTITIAL || adType == AdType.SPLASH_AD) {
                // cannot resize in these states or for interstitials
                return;
            } else if (resizeProperties==null) { // resize failed
                onError("resize properties are not setted", "resize");
                return;
            } else if (state==InternalState.EXPANDED || state==InternalState.EXPANDED_WEBVIEW_LOADING) {
                onError("Ad is in expanded state", "resize");
                return;
            }

            final AdView ad = adView.get();
                // The state becomes RESIZED only if the AdView reports that resizing the WebView
                // succeeded.
                if(ad != null) runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					if (ad.resizeWebView()) {
						setStateAndNotify(InternalState.RESIZED);
					}
				}
			});
		}

        @JavascriptInterface
        @Override
        public synchronized void setResizeProperties(String json) {
            Logger.logDebug("MRAID setResizeProperties: "+(json!=null ? json : ""));
            // Parses into a new object and assigns it only on success, so bad JSON keeps the
            // previous properties and sends an error.
            ResizeProperties properties = new ResizeProperties();
            try {
                properties.parseFromJson(json);
                resizeProperties = properties;
            } catch (JSONException e) {
                onError(e.getMessage(), "setResizeProperties");
            } catch (MissingPropertyException e) {
                onError(e.getMessage(), "setResizeProperties");
            } catch (InvalidPropertyException e) {
                onError(e.getMessage(), "setResizeProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getResizeProperties() {
            // Returns an empty string with an error when no properties were ever set.
            if(resizeProperties==null) {
                onError("Resize properties has never been setted", "getResizeProperties");
                return "";
            }
            String result = "";
            try {
                result = resizeProperties.getJson();
            } catch (JSONException e) {
                onError("generating json failed", "getExpandProperties");
            }

            return result;
        }

        @JavascriptInterface
        @Override
        public synchronized void close() {
            Logger.logDebug("MRAID close()");
            // Splash ads, loading and hidden ads ignore close.
            if (state==InternalState.LOADING || state==InternalState.HIDDEN || adType == AdType.SPLASH_AD) return;

            // Interstitials close to HIDDEN: handler first, then the state change, then the close
            // listener.
            if (adType == AdType.INTERSTITIAL) {
                callHandlerClose();
                setStateAndNotify(InternalState.HIDDEN);
                checkVisibility();
                onClose(InternalState.HIDDEN);
            } else {
                // Expanded or resized inline ads return to DEFAULT, with handler and listener
                // calls. In DEFAULT only the size and visibility updates below are sent.
                if (state!=InternalState.DEFAULT) {
                    callHandlerClose();
                    setStateAndNotify(InternalState.DEFAULT);
                    onClose(InternalState.DEFAULT);
                }
                AdView ad = adView.get();
                if(ad != null) {
                    // After closing, the script gets the AdView's size in dip, since the ad is
                    // back in its default place.
                    onSizeChange(ad.getWidth(), ad.getHeight());
                    checkVisibility();
                }
            }
        }

        @JavascriptInterface
        @Override
        public synchronized boolean isViewable() {
            // Returns the last value sent to the script, not a fresh measurement.
            return viewable;
        }

        @JavascriptInterface
        @Override
        public synchronized void open(String url) {
            Logger.logDebug("MRAID open: "+url);

            // Without a visible context the URL is dropped without an error.
            final Context context = getVisibleContext();
            if(context != null) {
                // The SMS, tel and browser openers are added in that order, then handleUrl is
                // given the URL.
                UrlHandler uriHandler = new UrlHandler();
                uriHandler.addUrlOpener(new SMSUrlOpener(context));
                uriHandler.addUrlOpener(new TelUrlOpener(context));
                uriHandler.addUrlOpener(new BrowserUrlOpener(context));
                uriHandler.handleUrl(url);
            }
        }

        @JavascriptInterface
        @Override
        public synchronized void setExpandProperties(String jsonObject) {
            Logger.logDebug("MRAID setExpandProperties: "+(jsonObject!=null ? jsonObject : ""));

            ExpandProperties props;
            try {
                // During loading this fails and reports an error, and the catch below reports a
                // second one.
                props = getExpandPropertiesObject();
            } catch (Exception e) {
                onError("called while ad is still in loading state", "setExpandProperties");
                return;
            }
            try {
                // Clearing useCustomClose first makes isUseCustomClose non-null only when this
                // JSON set it, so an older value is not forwarded again.
                props.setUseCustomClose(null);
                props.parseFromJson(jsonObject);

                Boolean exCustomClose = props.isUseCustomClose();
                if(exCustomClose != null)
                    useCustomClose(exCustomClose);

            } catch (JSONException e) {
                onError("parsing properties failed", "setExpandProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getExpandProperties() {
            // Returns an empty string during loading or when building the JSON fails.
            Logger.logDebug("MRAID getExpandProperties()");

            ExpandProperties props;
            try {
                props = getExpandPropertiesObject();
            } catch (Exception e) {
                onError("called while ad is still in loading state", "getExpandProperties");
                return "";
            }
            String ret = "";
            try {
                ret = props.getJson();
            } catch (JSONException e) {
                onError("parsing properties failed", "getExpandProperties");
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized void setOrientationProperties(String jsonObject) {
            try {
                Logger.logDebug("MRAID setOrientationProperties: "+(jsonObject!=null ? jsonObject : ""));
                // Resetting first makes fields left out of this JSON return to their defaults
                // instead of keeping earlier values.
                orientationProperties.resetToDefault();
                orientationProperties.parseFromJson(jsonObject);

                final OrientationPropertiesListener listener = orientationPropertiesListener.get();
                if(listener != null) {
                    // The listener gets the current shared object on the main thread, read when
                    // the task runs.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.orientationPropertiesChanges(getOrientationPropertiesObj());
                        }
                    });
                }
            } catch (JSONException e) {
                onError("parsing properties failed", "setOrientationProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getOrientationProperties() {
            String ret = "";
            try {
                // Returns an empty string when building the JSON fails.
                ret = orientationProperties.getJson();
            } catch (JSONException e) {
                onError("parsing properties failed", "getOrientationProperties");
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized String getMaxSize() {
            // Returns null with an error before updateScreenSizes has run; a JSON failure later
            // gives an empty string with no error.
            if(maxSize == null) {
                onError("called before mraid is ready", "getMaxSize");
                return null;
            }
            Logger.logDebug("MRAID getMaxSize(), return "+maxSize.getWidth()+"x"+maxSize.getHeight());
            String ret = "";
            try {
                ret = maxSize.getJson();
            } catch (JSONException e) {
                // silently ignore exception
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized String getScreenSize() {
            // Same null-before-ready rule as getMaxSize, using the full screen size.
            if(screenSize == null) {
                onError("called before mraid is ready", "getScreenSize");
                return null;
            }
            Logger.logDebug("MRAID getScreenSize(), return "+screenSize.getWidth()+"x"+screenSize.getHeight());
            String ret = "";
            try {
                ret = screenSize.getJson();
            } catch (JSONException e) {
                // silently ignore exception
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized String getCurrentPosition() {
            String ret = "";
            try {
                // Returns an empty string when the AdView has been collected and no position
                // exists.
                Position pos = getCurrentPositionObj();
                if(pos != null)
                    ret = pos.getJson();
            } catch (JSONException e) {
                // silently ignore exception
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized String getDefaultPosition() {
            // Stays null until the task posted by updateDefaultPosition has run after onReady.
            if(defaultPosition == null) {
                onError("called before mraid is ready", "getDefaultPosition");
                return null;
            }
            String ret = "";
            try {
                ret = defaultPosition.getJson();
            } catch (JSONException e) {
                // silently ignore exception
            }
            return ret;
        }

        @JavascriptInterface
        @Override
        public synchronized boolean supports(String value) {
            Logger.logDebug("MRAID supports("+(value != null ? value : "null")+")");
            // Delegates to DeviceSupport, which was built from the AdView's context and hardware
            // acceleration flag.
            return deviceSupport.isSupported(value);
        }

        @JavascriptInterface
        @Override
        public synchronized void storePicture(final String uri) {
            // A null URI and a missing visible context each send an error and return.
            if(uri == null) {
                onError("URI is not defined", "storePicture");
                return;
            }

            final Context context = getVisibleContext();
            if(context == null) {
                onError("ad view is not attached to window", "storePicture");
                return;
            }

            Logger.logDebug("MRAID storePicture: "+uri);
            // Confirming starts the download with a self-removing listener; cancelling sends an
            // error to the script.
            Dialogs.ConfirmationDialogListener listener = new Dialogs.ConfirmationDialogListener() {
                @Override
                public void onConfirmed() {
                    downloadPicture(uri);
                }

                @Override
                public void onCancel() {
                    onError("User cancelled download", "storePicture");
                }
            };
            Dialogs.showConfirmationDialog(context, listener, Strings.MRAID_STORE_PICTURE_DIALOG_TEXT,
                    Strings.MRAID_STORE_PICTURE_DIALOG_POSITIVE_BUTTON, Strings.MRAID_STORE_PICTURE_DIALOG_NEGATIVE_BUTTON);
        }

        @JavascriptInterface
        @Override
        public synchronized void createCalendarEvent(String json) {
            Logger.logDebug("MRAID createCalendarEvent: "+(json != null ? json : "null"));

            // Calendar support is checked before any parsing, so unsupported devices get this
            // error even for valid JSON.
            if(!deviceSupport.isCalendarSupported()) {
                onError("Calendar is not supported", "createCalendarEvent");
                return;
            }

            CalendarEvent event = new CalendarEvent();
            try {
                // Parse errors, missing fields and illegal arguments are all forwarded with their
                // own messages as errors.
                event.parseFromJson(json);

                Intent calendarIntent = event.createCalendarIntent();
                Context context = getVisibleContext();
                if(context == null) {
                    onError("ad view is not attached to window", "createCalendarEvent");
                    return;
                }
                context.startActivity(calendarIntent);
            } catch (JSONException e) {
                onError(e.getMessage(), "createCalendarEvent");
            } catch (MissingPropertyException e) {
                onError(e.getMessage(), "createCalendarEvent");
            } catch (IllegalArgumentException e) {
                onError(e.getMessage(), "createCalendarEvent");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized void playVideo(String url) {
            if(url == null) {
                onError("URI is undefined", "playVideo");
                return;
            }

            Logger.logDebug("MRAID playVideo: "+url);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");

                Context context = getVisibleContext();
                if(context == null) {
                    onError("ad view is not attached to window", "playVideo");
                    return;
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                onError("Video cannot be played", "playVideo");
            }
        }
    }

    /** Internal state of ad. */
    public enum InternalState {LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, EXPANDED_WEBVIEW_LOADING, WEBVIEW_DESTROYED}
    /**
     * SPLASH_AD takes the interstitial paths in expand, resize, sizes and positions, but close
     * ignores it.
     */
    public enum AdType {INLINE, INTERSTITIAL, SPLASH_AD}
}
