package com.talvetix.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    private ViewUtils() {}

    /**
     * Generate a value suitable for use in setId(int).
     * This value will not collide with ID values generated at build time by aapt
     * for R.id.
     *
     * @return a generated ID value
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int generateViewId() {
        // On API 17 and above the platform's own counter is used, so values from the two branches
        // never mix on one device.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // The compare-and-set loop retries when another thread moves the counter, so every
            // caller gets a distinct value.
            for (;;) {
                final int result = nextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                // Wrapping keeps results in 1..0x00FFFFFF: above that they could clash with aapt
                // ids, and 0 is never returned. Example: after 0x00FFFFFF is handed out, the next
                // result is 1.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    /**
     * Starts at 1 so the first id is 1.
     */
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);
}
