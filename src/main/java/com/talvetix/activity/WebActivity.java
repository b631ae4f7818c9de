/*
 * Shows a link or raw HTML passed in the launching intent inside a WebView, with back, forward and
 * stop buttons, a progress bar and optional per-URL shortcut buttons. onCreate reads the intent
 * extras, sets up the window and views, and installs a WebViewClient. That client updates the
 * buttons, finishes on a configured URL prefix, and hands mailto, tel, video and audio links to
 * other activities. MyWebChromeClient feeds page progress to the window and swaps full-screen
 * custom views in and out, sharing the _customView state that onPause and onBackPressed check. The
 * close button, the back key and a prefix match all leave through closeWebView, which sets the
 * result only once.
 */
package com.talvetix.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.talvetix.webactivity.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class WebActivity extends Activity implements View.OnClickListener {

    // CONSTANTS ===============================================================

    public static final String EXTRA_WEB_LINK = "link";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ANIMATION = "anim";
    /**
     * The same key names the incoming prefix extra and the extra that carries the matched URL back
     * in the result intent.
     */
    public static final String EXTRA_FINISH_ON_MATCH = "finishOnMatch";
    public static final String EXTRA_HIDE_TITLEBAR = "hideTitle";
    /**
     * A Bundle mapping each URL string to the int id of a view in the layout. Each view that is
     * found is shown and loads its URL when clicked.
     */
    public static final String EXTRA_SPECIAL_BUTTONS = "buttons";
    /**
     * When true, the page starts at a 50 percent scale.
     */
    public static final String EXTRA_ZOOM_OUT = "zoomout";

    /**
     * Result code used when a finished page's URL starts with the finish-on-match prefix. All
     * other closes return RESULT_OK.
     */
    public static final int RESULT_MATCHED = 75;

    private static final String TAG = WebActivity.class.getSimpleName();
    private static final String TAG_WEBCHROMECLIENT = TAG + "_WebChromeClient";

    // VARIABLES ===============================================================

    private WebView mainWeb;
    private ProgressBar prgBar;
    /**
     * Their selected state signals availability: back and forward are selected when history allows
     * that move, and stop is selected while a page loads.
     */
    private ImageButton backBt, forwardBt, stopBt;
    /**
     * Animation resource id played when leaving. A value of 0 means the default transition is
     * kept.
     */
    private int exitAnimation = 0;
    private String originalLink, originalTitle;

    /**
     * _customView and _customViewCallback are set together and cleared together. They are non-null
     * only while the chrome client shows a full-screen custom view.
     */
    private View _customView;
    private MyWebChromeClient _chromeClient;
    private ViewGroup _customViewContainer;
    private WebChromeClient.CustomViewCallback _customViewCallback;
    /**
     * Set by the first closeWebView call, so any later call, such as a prefix match arriving
     * during the close, does nothing.
     */
    private boolean _isClosing = false;

    /**
     * When specified, if the webView finishes loading a URL that starts with this, it will
     * {@link #closeWebView(int, String)}.
     */
    private String _finishOnMatch;

    // ACTIVITY ================================================================

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the window's progress bar, which MyWebChromeClient.onProgressChanged drives.
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // inflate
        Intent i = getIntent();
        // The link extra takes priority. The intent's data string is the fallback, so an intent
        // carrying only a data URI also works.
        originalLink = i.getStringExtra(EXTRA_WEB_LINK);
        if (originalLink == null) {
            originalLink = i.getDataString();
        }
        originalTitle = i.getStringExtra(EXTRA_TITLE);
        exitAnimation = i.getIntExtra(EXTRA_ANIMATION, 0);
        _finishOnMatch = i.getStringExtra(EXTRA_FINISH_ON_MATCH);
        boolean hideTitleBar = i.getBooleanExtra(EXTRA_HIDE_TITLEBAR, false);
        boolean zoomOut = i.getBooleanExtra(EXTRA_ZOOM_OUT, false);

        // call before setContentView
        if (originalTitle != null) {
            // this will appear in actionbar!
            setTitle(originalTitle);
        }

        // Like the progress feature, this request has to come before setContentView below.
        if (hideTitleBar) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_browser);
        setProgressBarVisibility(true);

        // configure actionbar for back button
        if (!hideTitleBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        mainWeb = (WebView) findViewById(R.id.browserWeb);
        prgBar = (ProgressBar) findViewById(R.id.prgWeb);
        prgBar.setVisibility(View.INVISIBLE);
        backBt = (ImageButton) findViewById(R.id.butBrowserLeft);
        forwardBt = (ImageButton) findViewById(R.id.butBrowserRight);
        stopBt = (ImageButton) findViewById(R.id.butBrowserStop);

        // look for value of EXTRA_SPECIAL_BUTTONS where we get a bundle of button ids we'll find in the UI, keyed by url string
        Bundle buttons = i.getBundleExtra(EXTRA_SPECIAL_BUTTONS);
        // Each entry, a URL mapped to a view id, makes that view visible, tags it with the URL and
        // routes its clicks to onClick, whose fallback branch loads the tag. Ids that the layout
        // does not contain are skipped.
        if (buttons != null) {
            for (String url : buttons.keySet()) {
                View bt = findViewById(buttons.getInt(url));
                if (bt != null) {
                    bt.setVisibility(View.VISIBLE);
                    bt.setTag(url);
                    bt.setOnClickListener(this);
                }
            }
        }

        _customViewContainer = (ViewGroup) findViewById(R.id.customViewContainer);

        // set up web view
        WebSettings webSettings = mainWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        _chromeClient = new MyWebChromeClient();
        mainWeb.setWebChromeClient(_chromeClient);

        mainWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted");
                prgBar.setVisibility(View.VISIBLE);
                stopBt.setSelected(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished");
                prgBar.setVisibility(View.INVISIBLE);
                // Back and forward are marked selected only when the history allows that move.
                // Stop is unmarked because loading has ended.
                if (mainWeb.canGoBack()) {
                    backBt.setSelected(true);
                } else {
                    backBt.setSelected(false);
                }
                if (mainWeb.canGoForward()) {
                    forwardBt.setSelected(true);
                } else {
                    forwardBt.setSelected(false);
                }
                stopBt.setSelected(false);

                // This is a plain prefix test on the finished URL: a prefix ending in /done
                // matches .../done?code=1. The full matched URL is returned to the caller with
                // RESULT_MATCHED.
                if (_finishOnMatch != null && url.startsWith(_finishOnMatch)) {
                    closeWebView(RESULT_MATCHED, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, errorCode + ": " + description);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.e(TAG, host + " " + realm);
                // No credentials are kept here, so the request is cancelled and the page ends.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // ret stays true for mailto and tel links, so the WebView never loads them itself,
                // even when no app can take the intent. Other URLs can change it below.
                boolean ret = true;
                // A mailto link becomes an ACTION_SEND intent with recipient, cc, subject and body
                // copied from the parsed address.
                if (MailTo.isMailTo(url)) {
                    // open the e-mail program to send message
                    MailTo mailTo = MailTo.parse(url);
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    if (mailTo.getTo() != null) {
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{mailTo.getTo()});
                    }
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                            mailTo.getBody());
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        intent.putExtra(android.content.Intent.EXTRA_CC,
                                new String[]{mailTo.getCc()});
                    }
                    intent.setType("message/rfc822");

                    // The intent starts only if some activity resolves it, so startActivity cannot
                    // throw ActivityNotFoundException here.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else if (url.startsWith("tel:")) {
                    // load the phone number in the Phone window
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    // look for video and open in new video activity
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(url));
                    if (mimeType != null) {
                        if (mimeType.startsWith("video/")) {
                            Intent videoIntent = new Intent(WebActivity.this, VideoPlayerActivity.class);
                            videoIntent.setData(Uri.parse(url));
                            startActivity(videoIntent);
                            // Returning true keeps the WebView from also navigating to the media
                            // URL.
                            return true;
                        } else if (mimeType.startsWith("audio/")) {
                            // open audio in an external player
                            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                            // The type is normalized first, lowercased and stripped of parameters,
                            // because intent filters match MIME types case-sensitively.
                            audioIntent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                            try {
                                startActivity(audioIntent);
                            } catch (ActivityNotFoundException ex) {
                                Log.e(TAG, "ActivityNotFoundException while trying to load " + url + " (" + mimeType + ")");
                            }
                            return true;
                        }
                    }

                    // let the web view decide how to load this page
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }
        });

        if (zoomOut) {
            mainWeb.setInitialScale(50);
        }

        // Starts the first load. Everything else in onCreate, listeners included, must already be
        // set up before this call.
        loadURL(originalLink);
    }

    /**
     * Loads <code>link</code> into our web view.  If it starts with "http",
     * we'll call {@link WebView#loadUrl(String)}.  Otherwise, we'll call
     * {@link WebView#loadDataWithBaseURL(String, String, String, String, String)},
     * with a null base URL, <code>text/html</code> mime type, and UTF-8 encoding.
     * @param link the URL to load into our web view.
     */
    public void loadURL(final String link) {
        // Lowercasing with Locale.US makes the test case-insensitive, and https links pass too
        // because they start with http. link must not be null. Anything else, such as an HTML
        // fragment, is rendered directly as page content.
        if (link.toLowerCase(Locale.US).startsWith("http")) {
            mainWeb.loadUrl(link);
        } else {
            // not a web URL, so treat it as HTML content
            mainWeb.loadDataWithBaseURL(null, link, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_customView != null) {
            // leave the custom view (e.g. full screen video) when the activity is paused
            _chromeClient.onHideCustomView();
        }
    }

    @Override
    protected void onDestroy() {
        // The timeout is in milliseconds and becomes the delay before the WebView is destroyed.
        long controlsTimeout = ViewConfiguration.getZoomControlsTimeout();

        // destroy the web view only after the zoom controls timeout has passed; the timer's thread
        // ends with its one task
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               timer.cancel();
                                               // The WebView is destroyed on the UI thread. mainWeb
                                               // is null afterwards, so nothing may use it once
                                               // this has run.
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       mainWeb.destroy();
                                                       mainWeb = null;
                                                   }
                                               });
                                           }
                                       },
            controlsTimeout
        );
        // super.onDestroy runs immediately, before the delayed destruction of the WebView.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button enabled in onCreate. It behaves exactly like the back
        // key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && item.getItemId() == android.R.id.home) {
            // up button / back button pressed
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (_customView != null) {
            // a custom view (e.g. full screen video) is showing... hide it instead of closing
            _chromeClient.onHideCustomView();
        } else {
            closeWebView();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.butBrowserX) { // this is the close button in our custom actionbar
            closeWebView();
        } else if (id == R.id.butBrowserLeft) { // previous page
            if (mainWeb.canGoBack()) {
                mainWeb.goBack();
            }
        } else if (id == R.id.butBrowserRight) { // next page
            if (mainWeb.canGoForward()) {
                mainWeb.goForward();
            }
        } else if (id == R.id.butBrowserStop) { // stop loading
            mainWeb.stopLoading();
        } else { // handles EXTRA_SPECIAL_BUTTONS; check for tag
            // Fallback for the shortcut buttons set up in onCreate, whose tag holds the URL to
            // load. A null or empty tag is skipped, and a tag that is not a String raises
            // ClassCastException, so that click is ignored.
            try {
                String url = (String) v.getTag();
                if (url != null && url.length() > 0) {
                    loadURL(url);
                }
            } catch (ClassCastException ex) {
                // ignored
            }
        }
    }

    // WebChromeClient

    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Decoded on first request and reused after that.
         */
        private Bitmap _defaultVideoPoster;
        private View _videoProgressView;
        /**
         * Window and action bar state from before the custom view was shown. onHideCustomView uses
         * it so it only undoes what onShowCustomView changed.
         */
        private boolean _wasFullScreen = false;
        private boolean _wasShowingActionBar = false;

        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.d(TAG_WEBCHROMECLIENT, "getDefaultVideoPoster");
            if (_defaultVideoPoster == null) {
                // there is not one by default, but it looks nice...
                _defaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.browser_video_poster);
            }
            return _defaultVideoPoster;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getVideoLoadingProgressView() {
            Log.d(TAG_WEBCHROMECLIENT, "getVideoLoadingProgressView");
            if (_videoProgressView == null) {
                // Create a little spinner thing
                LayoutInflater inflater = LayoutInflater.from(WebActivity.this);
                _videoProgressView = inflater.inflate(R.layout.browser_video_progress, null);
            }
            return _videoProgressView;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG_WEBCHROMECLIENT, "onShowCustomView");
            // Only one custom view is shown at a time. A second request is refused at once by
            // telling its callback that the view is hidden.
            if (_customView != null) {
                callback.onCustomViewHidden();
            } else {
                _customViewContainer.addView(view);
                _customView = view;
                _customViewCallback = callback;
                _customViewContainer.setVisibility(View.VISIBLE);
                Window window = getWindow();
                // Remembers whether the window was already full screen, so hiding later clears
                // only a flag this method added.
                _wasFullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                if (!_wasFullScreen)
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // hide our fancy actionbar too!
                    ActionBar actionBar = getActionBar();
                    if (actionBar != null) {
                        // Records that the action bar was hidden here, so onHideCustomView shows
                        // it again.
                        _wasShowingActionBar = true;
                        actionBar.hide();
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onHideCustomView() {
            Log.d(TAG_WEBCHROMECLIENT, "onHideCustomView");
            // Undoes onShowCustomView in order: remove the view, notify the WebView through the
            // saved callback, then restore the full-screen flag and the action bar. It does
            // nothing when no custom view is showing.
            if (_customView != null) {
                _customView.setVisibility(View.GONE);
                _customViewContainer.removeView(_customView);
                _customView = null;
                _customViewContainer.setVisibility(View.GONE);
                _customViewCallback.onCustomViewHidden();
                _customViewCallback = null;
                if (!_wasFullScreen)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (_wasShowingActionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // show our fancy actionbar again
                    getActionBar().show();
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d(TAG_WEBCHROMECLIENT, "onProgressChanged: " + newProgress);
            // WebView progress runs from 0 to 100, while the window progress bar takes 0 to 10000.
            // So 42 becomes 4200, and 100 fills the bar.
            setProgress(newProgress * 100);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG_WEBCHROMECLIENT, "onConsoleMessage: " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    // HELPERS =================================================================

    private void closeWebView() {
        // The normal close: RESULT_OK with no result intent.
        closeWebView(RESULT_OK, null);
    }

    /**
     * Closes this activity with result code <code>resultCode</code>.  If <code>matchedURL</code> is not null,
     * adds an intent extra, EXTRA_FINISH_ON_MATCH, with <code>matchedURL</code> to the result intent.
     * @param resultCode result code to return to previous activity.
     * @param matchedURL URL that matched {@link #_finishOnMatch}, or null.
     */
    private void closeWebView(final int resultCode, final String matchedURL) {
        // The guard lets only the first call set a result and finish. A back press during a
        // prefix-match close is then ignored.
        if (!_isClosing) {
            if (matchedURL != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FINISH_ON_MATCH, matchedURL);
                setResult(resultCode, intent);
            } else {
                setResult(resultCode);
            }
            this._isClosing = true;
            // overridePendingTransition has to follow finish. Here 0 means no animation for the
            // screen being revealed, while exitAnimation plays for this one.
            finish();
            if (exitAnimation != 0) {
                overridePendingTransition(0, exitAnimation);
            }
        }
    }

    /**
     * Returns the normalized mime type.  On API 16 and higher, this just returns {@link Intent#normalizeMimeType(String)}.
     * Otherwise, this lowercases <code>type</code> and trims it at the first semicolon.
     * @param type the MIME type.
     * @return the normalized MIME type.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        String ret;
        // Worked example for the manual branch: " Audio/MPEG; charset=x" is trimmed and lowercased
        // to "audio/mpeg; charset=x", then cut at the semicolon to "audio/mpeg".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ret = Intent.normalizeMimeType(type);
        } else if (type == null) {
            ret = null;
        } else {
            ret = type.trim().toLowerCase(Locale.US);
            int semicolonIndex = ret.indexOf(';');
            if (semicolonIndex != -1) {
                ret = ret.substring(0, semicolonIndex);
            }
        }
        return ret;
    }
}
