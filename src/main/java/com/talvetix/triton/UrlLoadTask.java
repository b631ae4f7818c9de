/*
 * Fetches a URL's text off the main thread through StringLoader, then reports back to a
 * UrlLoadHandler on the main thread. A non-null string goes to onUrlLoaded, and a null result,
 * which StringLoader returns for any failure, goes to onNetworkError. With no handler, the result
 * is dropped.
 */
package com.talvetix.triton;

import android.os.AsyncTask;

import com.talvetix.util.StringLoader;

public class UrlLoadTask extends AsyncTask<Void, Void, String> {
    private String mSourceUrl;
    private UrlLoadHandler mLoadHandler;

    public UrlLoadTask(String sourceUrl, UrlLoadHandler loadHandler) {
        mSourceUrl = sourceUrl;
        mLoadHandler = loadHandler;
    }

    @Override
    protected String doInBackground(Void... params) {
        return StringLoader.loadString(mSourceUrl);
    }

    @Override
    protected void onPostExecute(String result) {
        if(mLoadHandler == null) {
            return;
        }

        if(result != null) {
            mLoadHandler.onUrlLoaded(result);
        } else {
            mLoadHandler.onNetworkError();
        }
    }
}
