/*
 * Parses a cached or downloaded JSON array into a list, turning each element into an item through
 * the subclass's createFromJsonObject. Its constructors use only the age-based cache mode.
 */
package com.talvetix.loader;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachedJsonArrayLoader<T> extends CachedFileLoader<List<T>> {
    private static final String TAG = CachedJsonArrayLoader.class.getSimpleName();

    public CachedJsonArrayLoader(Context context, String cacheName, String dataLink) {
        this(context, cacheName, DEFAULT_CACHE_TIME, dataLink);
    }

    public CachedJsonArrayLoader(Context context, String cacheName,
                                 long cacheTime, String dataLink) {
        super(context, cacheName, cacheTime, dataLink);
    }

    protected abstract T createFromJsonObject(JSONObject jsonObject);

    @Override
    protected List<T> createFromStream(InputStream inputStream) {
        List<T> result = null;
        // The whole stream is read into one string before parsing; dropping the line breaks leaves
        // valid JSON unchanged, since there they only separate tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException parsing data.", e);
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(builder.toString());
            int arrayLength = jsonArray.length();
            result = new ArrayList<T>(arrayLength);
            for (int i = 0; i < arrayLength; i++) {
                T item = createFromJsonObject(jsonArray.getJSONObject(i));
                // Elements the subclass rejects with null are skipped, so the list can be shorter
                // than the array; an empty array yields an empty list, not null.
                if (item != null) {
                    result.add(item);
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "JSONException parsing data.", e);
            // Text that is not an array, or any element that is not an object, discards the whole
            // list; the null makes CachedFileLoader delete the cache file.
            result = null;
        }

        return result;
    }
}
