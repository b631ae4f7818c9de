package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Stand-in for the device's web engine (not part of the app), a plain one: Robolectric's WebView
 * keeps what it is asked to load but never reports a page's end and draws nothing. This shadow
 * reports each loaded page (not javascript: calls, which it does not run) to the WebViewClient as
 * started and finished, takes the size and place its parent gives it (through the platform's
 * WebView.PrivateAccess, as an engine does), and draws the page's text, tags left out, in black on
 * white.
 */
@Implements(WebView.class)
public class StandInWebEngine extends ShadowWebView {
    @RealObject
    private WebView _view;
    private String _html = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (!url.startsWith("javascript:")) {
            // Nothing is fetched: both callbacks come in one posted task, and pageText keeps the
            // last loaded data, unlike a real engine.
            finish(url);
        }
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        _html = data;
        finish("about:blank");
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        _html = data;
        finish(baseUrl == null ? "about:blank" : baseUrl);
    }

    /** The page's text as it reads, without tags, comments, scripts and styles. */
    public String pageText() {
        return _html.replaceAll("(?is)<!--.*?-->|<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        _view.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return _view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, _view.getWidth(), _view.getHeight(), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(_view.getResources().getDisplayMetrics().scaledDensity * 14);
        canvas.drawText(pageText(), 4, _view.getHeight() / 2f + paint.getTextSize() / 3, paint);
    }

    private void finish(final String url) {
        _view.setWillNotDraw(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(_view, url, null);
                    client.onPageFinished(_view, url);
                }
            }
        });
    }
}
