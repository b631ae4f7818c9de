/*
 * Downloads the text at one URL on a background thread and hands it to a listener. doInBackground
 * reads the address given as the first parameter, and onPostExecute passes the result, or null
 * after any failure, to the listener on the main thread.
 */
package com.talvetix.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class WebLoadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = WebLoadTask.class.getSimpleName();

    private final WebLoadTaskListener _listener;

    public WebLoadTask(WebLoadTaskListener listener) {
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String data = null;
        BufferedReader br = null;
        String dataLink = params[0];
        StringBuilder sb = new StringBuilder();

        try {
            br = new BufferedReader(new InputStreamReader(new URL(dataLink).openStream()));
            String line;

            while ((line = br.readLine()) != null) {
                // readLine drops line terminators and none are added back, so a body of "a\nb"
                // arrives as "ab".
                sb.append(line);
            }

            data = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Exception while loading data from " + dataLink, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException closing reader.", ioe);
                }
            }
        }

        return data;
    }

    @Override
    protected void onPostExecute(String data) {
        // A null listener is allowed; the result is then dropped.
        if (_listener != null) {
            _listener.onWebLoadTaskComplete(data);
        }
    }

    public interface WebLoadTaskListener {
        public void onWebLoadTaskComplete(String data);
    }
}
