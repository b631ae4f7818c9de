/*
 * Reads the whole body at a URL as text and returns null on any failure. This lets callers such as
 * UrlLoadTask tell a failed load from an empty one.
 */
package com.talvetix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class StringLoader {
    private static final String TAG = StringLoader.class.getSimpleName();

    public static String loadString(String dataLink) {
        StringBuilder data = new StringBuilder();

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new URL(dataLink).openStream()));

            String s = null;
            // readLine strips line terminators and lines are appended without them, so a body of
            // "a\nb" comes back as "ab".
            while ((s = br.readLine()) != null) {
                data.append(s);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while loading data from " + dataLink, ex);
            // return null on exception to signal there may have been a network or server problem
            data = null;
        } finally {
            // The reader is closed on success and on failure; a failure to close is only logged
            // and does not change the returned value.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException closing reader.", ioe);
                }
            }
        }

        return data == null ? null : data.toString();
    }
}
