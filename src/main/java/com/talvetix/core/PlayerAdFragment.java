/*
 * Shows a link in a dialog-hosted WebView with JavaScript and DOM storage on, a progress view that
 * follows page loads, and one close button. newInstance puts the link into the fragment arguments,
 * so onCreateDialog can read it back even after the fragment is recreated. If the page navigates
 * to a URL starting with http (either case), the dialog is dismissed and that URL opens in
 * WebActivity instead. However the dialog goes away, onDismiss tells the listener given to
 * setListener, if there is one.
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.activity.WebActivity;
import com.talvetix.corelibrary.R;

import java.util.Locale;

public class PlayerAdFragment extends DialogFragment {
    private static final String ARG_LINK = "link";

    public interface PlayerAdFragmentListener {
        void onPlayerAdClosed();
    }

    /**
     * Kept only in memory, so a recreated fragment has no listener until setListener is called
     * again, and onDismiss then notifies nobody.
     */
    private PlayerAdFragmentListener _listener;

    public static PlayerAdFragment newInstance(String link) {
        PlayerAdFragment fragment = new PlayerAdFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PlayerAdFragmentListener listener) {
        _listener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the view is handed to the AlertDialog builder below;
        // the progress view starts visible until the first page finishes.
        View
            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null),
            progress = view.findViewById(R.id.playerAdProgress);
        progress.setVisibility(View.VISIBLE);
        WebView webView = (WebView) view.findViewById(R.id.playerAdWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url.toLowerCase(Locale.US).startsWith("http")) {
                    Intent i = new Intent(getActivity(), WebActivity.class);
                    i.putExtra("link", url);
                    // Dismissing here also leads to onDismiss, so the listener hears of the close
                    // just as it does for the close button.
                    dismiss();
                    startActivity(i);
                    handled = true;
                }
                return handled;
            }
        });
        webView.loadUrl(getArguments().getString(ARG_LINK));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(view)
            .setNegativeButton(R.string.player_ad_close, new DialogInterface.OnClickListener() {
                // Left empty because an AlertDialog button already closes the dialog, and that
                // close reaches onDismiss.
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles the dismissal first; the listener is told only afterwards.
        super.onDismiss(dialog);
        if (_listener != null) {
            _listener.onPlayerAdClosed();
        }
    }
}
