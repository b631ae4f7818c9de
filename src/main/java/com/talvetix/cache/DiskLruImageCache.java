/*
 * Stores and reads bitmaps through a DiskLruCache opened in a named folder under the app cache
 * directory, with one stream per key. If opening fails, the cache field stays null and every
 * method returns null or does nothing, so callers see a miss instead of an error. IOExceptions are
 * logged and turned into null the same way. Callers write through the editor from
 * getEditorForOutput, and getBitmap reads the entry's first stream, sampled down if asked.
 */
package com.talvetix.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps kept on disk in the app cache directory, one value per DiskLruCache entry.
 */
public class DiskLruImageCache {
    private final static String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * Both values go to DiskLruCache.open; one value per key is why every stream is read at index
     * 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    /**
     * Null when open failed; every public method checks it before use.
     */
    private DiskLruCache _diskCache;

    public DiskLruImageCache(Context context, String uniqueName, int maxBytes,
            Bitmap.CompressFormat compressFormat, int quality) {
        // maxBytes caps the total size on disk, and least recently used entries are evicted beyond
        // it.
        try {
            _diskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName),
                    APP_VERSION, VALUE_COUNT, maxBytes);
        } catch (IOException e) {
            Log.e(TAG, "IOException opening disk cache", e);
        }
    }

    public Bitmap getBitmap(String key) {
        return getBitmap(key, 0, 0);
    }

    /**
     * Decodes the stored image, scaled down by a power of two while it stays at least
     * reqWidth x reqHeight; 0 for both decodes it at full size.
     */
    public Bitmap getBitmap(String key, int reqWidth, int reqHeight) {
        if (_diskCache == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (reqWidth > 0 && reqHeight > 0) {
                // The first pass decodes only outWidth and outHeight, with no pixels allocated, to
                // choose the sample size.
                options.inJustDecodeBounds = true;
                if (!decode(key, options)) {
                    return null;
                }
                // Doubles the sample while halving once more still meets both minimums. For a
                // 1600x1200 image and a request of 400x300: 1 becomes 2 (800x600), then 4
                // (400x300), and stops before 8 (200x150), so the result is 4.
                int sampleSize = 1;
                while ((options.outWidth / (sampleSize * 2)) >= reqWidth
                        && (options.outHeight / (sampleSize * 2)) >= reqHeight) {
                    sampleSize *= 2;
                }
                // Fresh options turn inJustDecodeBounds off again for the real decode.
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            // A second snapshot is needed because the bounds pass consumed the first stream and
            // closed it. The entry may also be gone by now, which gives null.
            DiskLruCache.Snapshot snapshot = _diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            try {
                // The snapshot is closed even if decoding throws; undecodable data comes back as a
                // null bitmap.
                return BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
            } finally {
                snapshot.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException reading disk cache", e);
            return null;
        }
    }

    /**
     * False when the key has no entry; otherwise it fills options, which with inJustDecodeBounds
     * means only the size fields.
     */
    private boolean decode(String key, BitmapFactory.Options options) throws IOException {
        DiskLruCache.Snapshot snapshot = _diskCache.get(key);
        if (snapshot == null) {
            return false;
        }
        try {
            InputStream in = snapshot.getInputStream(0);
            BitmapFactory.decodeStream(in, null, options);
            return true;
        } finally {
            snapshot.close();
        }
    }

    /**
     * DiskLruCache.edit returns null while another edit of the same key is open; the caller must
     * commit or abort the editor.
     */
    public DiskLruCache.Editor getEditorForOutput(String key) {
        if (_diskCache == null) {
            return null;
        }
        try {
            return _diskCache.edit(key);
        } catch (IOException e) {
            Log.e(TAG, "IOException opening cache editor", e);
            return null;
        }
    }

    public void clearCache() {
        if (_diskCache != null) {
            try {
                // delete closes the cache and removes its files.
                _diskCache.delete();
            } catch (IOException e) {
                Log.e(TAG, "IOException clearing disk cache", e);
            }
        }
    }

    public void close() {
        if (_diskCache != null) {
            try {
                _diskCache.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException closing disk cache", e);
            }
        }
    }
}
