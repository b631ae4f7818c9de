/*
 * Loads a value of type T from a web address, keeping the downloaded bytes in a file in the app's
 * cache directory so later loads can read it locally. Freshness is judged either by age, comparing
 * the file's last-modified time with a cache time, or by version, comparing a version number with
 * the one saved in the "cachedFileLoaderPrefs" preferences under the cache name. loadInBackground
 * gets a stream from the cache logic, falls back to reading the link directly, and hands the
 * stream to the subclass's createFromStream; a null parse result deletes the cache file so the
 * next load downloads again.
 */
package com.talvetix.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvetix.util.SharedPreferencesEditorWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class CachedFileLoader<T> extends CompleteAsyncTaskLoader<T> {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 milliseconds.
     */
    public static final long DEFAULT_CACHE_TIME = 6 * 60 * 60 * 1000;   // 6 hours

    private final static String TAG = CachedFileLoader.class.getSimpleName();
    private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 4;

    private final Context _context;
    private final String _cacheName;
    private final String _dataLink;
    private final long _cacheTime;
    /**
     * Only compared when _useVersion is true; it is 0 in age mode and is still written to the
     * preferences after each download.
     */
    private final int _cacheVersion;
    /**
     * Chooses between the two freshness rules in getInputStream; set by which constructor was
     * used.
     */
    private final boolean _useVersion;

    public CachedFileLoader(Context context, String cacheName, String dataLink) {
        this(context, cacheName, DEFAULT_CACHE_TIME, dataLink);
    }

    public CachedFileLoader(Context context, String cacheName, long cacheTime, String dataLink) {
        super(context);

        _context = context;
        _cacheName = cacheName;
        _cacheVersion = 0;
        _cacheTime = cacheTime;
        _dataLink = dataLink;
        _useVersion = false;
    }

    /**
     * Version mode: the cache is replaced whenever cacheVersion is greater than the version saved
     * with the last download, regardless of the file's age.
     */
    public CachedFileLoader(Context context, int cacheVersion, String cacheName, String dataLink) {
        super(context);

        _context = context;
        _cacheName = cacheName;
        _cacheVersion = cacheVersion;
        _cacheTime = 0;
        _dataLink = dataLink;
        _useVersion = true;
    }

    /**
     * Subclasses parse the whole stream here and return null when it cannot be parsed; the caller
     * closes the stream afterwards.
     */
    protected abstract T createFromStream(InputStream inputStream);

    @Override
    public T loadInBackground() {
        InputStream inputStream = null;

        long currentTime = System.currentTimeMillis();
        long startTime = currentTime;

        CookieHandler current = CookieHandler.getDefault();
        // Installs a process-wide CookieManager when none exists, so cookies set by the server are
        // kept across the URL connections made here and elsewhere in the process.
        if (current == null) {
            Log.d(TAG, "CookieHandler is null");
            CookieHandler.setDefault(new CookieManager());
        }

        T result = null;
        try {
            inputStream = getInputStream();
            // A null here means neither the cache nor a fresh download gave a readable file, so
            // the link is read once more without saving it.
            if (inputStream == null) {
                // not cached, just get from the data link
                try {
                    URL url = new URL(_dataLink);
                    inputStream = url.openStream();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while opening data link: " + _dataLink, e);
                }
            }

            currentTime = System.currentTimeMillis();
            Log.d(TAG, "Loaded stream: " + (currentTime - startTime));
            startTime = currentTime;

            if (inputStream == null) {
                return null;
            }

            result = createFromStream(inputStream);

            // Deleting the file makes the next load a cache miss in both modes: a missing file
            // fails the exists() check in version mode, and its lastModified of 0 gives a huge age
            // in age mode.
            if (result == null) {
                // parse failed, delete the cache file and return null
                removeCacheFile();
            }
        }
        finally {
            // The stream is closed even if createFromStream throws.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing input stream.", e);
                }
            }
        }

        currentTime = System.currentTimeMillis();
        Log.d(TAG, "Created result: " + (currentTime - startTime));
        return result;
    }

    @Override
    protected void onStartLoading() {
        // With no result yet and a link to load from, a background load starts; otherwise the held
        // _data, possibly null, is delivered straight away.
        if ((_data == null) && (_dataLink != null)) {
            forceLoad();
        }
        else {
            deliverResult(_data);
        }
    }

    private void removeCacheFile() {
        File cache = _context.getCacheDir();
        File cacheFile = new File(cache, _cacheName);
        cacheFile.delete();
    }

    private InputStream getInputStream() {
        File cache = _context.getCacheDir();
        File cacheFile = new File(cache, _cacheName);

        InputStream inputStream = null;

        if (_useVersion) {
            SharedPreferences prefs = _context.getSharedPreferences("cachedFileLoaderPrefs", Context.MODE_PRIVATE);
            // A missing entry reads as -1, so any version of 0 or more counts as newer the first
            // time; for example version 3 against a saved 2 downloads again, while 3 against 3
            // reads the file.
            if (!cacheFile.exists() || (_cacheVersion > prefs.getInt(_cacheName, -1))) {
                Log.d(TAG, "Version Cache Miss");
                return saveFileToCache(cacheFile);
            }
            else {
                Log.d(TAG, "Version Cache Hit");
            }
        }
        else {
            // File.lastModified returns 0 for a missing file, so a cache that does not exist yet
            // always looks older than the cache time; with the default time, a file written 7
            // hours ago (25,200,000 ms) is downloaded again.
            long cacheAge = System.currentTimeMillis() - cacheFile.lastModified();
            if (cacheAge > _cacheTime) {
                return saveFileToCache(cacheFile);
            }
        }

        try {
            inputStream = new FileInputStream(cacheFile);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException getting input stream for cache: " + _cacheName, e);
        }

        return inputStream;
    }

    /**
     * Downloads the link into the cache file and returns a stream over that file. If the
     * connection fails but an older cache file exists, the download is skipped and the old file is
     * returned; a bad URL, or a failed connection with no file, returns null.
     */
    private InputStream saveFileToCache(File cacheFile) {
        URLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(_dataLink);
            urlConnection = url.openConnection();
            inputStream = urlConnection.getInputStream();
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException saving file to cache: " + _dataLink, e);
            return null;
        }
        catch (IOException e) {
            // try to open the existing cache file
            Log.e(TAG, "IOException connecting to data link: " + _dataLink, e);
            if (!cacheFile.exists()) {
                return null;
            }
        }

        if (inputStream != null) {
            File downloadFile = new File(cacheFile.getPath() + ".download");
            FileOutputStream outputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            try {
                outputStream = new FileOutputStream(downloadFile);
                bufferedOutputStream = new BufferedOutputStream(outputStream, DOWNLOAD_BUFFER_SIZE);

                byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
                int count;
                // Bytes go to a separate download file that replaces the cache file only once the
                // whole download is written, so a failure partway leaves the older cache file as is.
                while ((count = inputStream.read(data, 0, data.length)) >= 0) {
                    bufferedOutputStream.write(data, 0, count);
                }
                bufferedOutputStream.flush();
                downloadFile.renameTo(cacheFile);

                SharedPreferences prefs = _context.getSharedPreferences("cachedFileLoaderPrefs", Context.MODE_PRIVATE);
                // The saved version is written only after the copy finishes, so an IOException
                // while copying keeps the old version number and the next load is a miss again.
                new SharedPreferencesEditorWrapper(prefs.edit()).putInt(_cacheName, _cacheVersion).apply();
            }
            catch (IOException e) {
                Log.e(TAG, "IOException saving file to cache: " + _dataLink + " to " + _cacheName, e);
                downloadFile.delete();
            }
            finally {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IOException closing output stream.", e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IOException closing file stream.", e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IOException closing input stream.", e);
                    }
                }
            }
        }

        // The cache file is opened afresh whether or not a download happened, so a stale file is
        // still served when the network fails.
        try {
            inputStream = new FileInputStream(cacheFile);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException getting input stream for downloaded file.", e);
            inputStream = null;
        }

        return inputStream;
    }
}
