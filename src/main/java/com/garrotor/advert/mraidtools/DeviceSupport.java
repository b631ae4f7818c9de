package com.garrotor.advert.mraidtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import com.garrotor.advert.Utils;

/**
 * Checks support for special MRAID functions
 */
public class DeviceSupport {

    private Context context;
    private boolean isHardwareAccelerated;

    /**
     * Constructs supports
     *
     * @param context    should be activity context
     * @param isHardwareAccelerated does activity use hardware acceleration?
     */
    public DeviceSupport(Context context, boolean isHardwareAccelerated) {
        this.context = context;
        this.isHardwareAccelerated = isHardwareAccelerated;
    }

    /**
     * @param feature feature name: "sms", "tel", "calendar", "storePicture" or "inlineVideo"
     * @return is specific feature supported? false for unknown features
     */
    public boolean isSupported(String feature) {
        // The feature must not be null, or equals throws; names are matched case-sensitively and
        // anything unknown returns false.
        return feature.equals("sms") ? isSmsSupported()
                : feature.equals("tel") ? isTelSupported()
                : feature.equals("calendar") ? isCalendarSupported()
                : feature.equals("storePicture") ? isStorePictureSupported()
                : feature.equals("inlineVideo") ? isInlineVideoSupported()
                : false;
    }

    /**
     * Sets the hardware accelerated state that is reported for inline video support.
     *
     * @param isHardwareAccelerated
     */
    public void setHardwareAccelerated(boolean isHardwareAccelerated) {
        // Only isInlineVideoSupported reads this flag, so changing it affects that answer alone.
        this.isHardwareAccelerated = isHardwareAccelerated;
    }

    /**
     * @return is launching native app for handling SMS supported?
     */
    public boolean isSmsSupported() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        // Support means some installed activity can take an SMS SENDTO intent; no message is sent.
        return Utils.isIntentAvailable(context, smsIntent);
    }

    /**
     * @return is launching native telephony dialer supported?
     */
    public boolean isTelSupported() {
        Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return Utils.isIntentAvailable(context, dialerIntent);
    }

    /**
     * @return is possible download picture to external storage?
     */
    public boolean isStorePictureSupported() {
        // Both the write permission and a mounted external storage are needed; a read-only mount
        // also returns false.
        int permission = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String storage = Environment.getExternalStorageState();
        return permission == PackageManager.PERMISSION_GRANTED && storage.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @return is adding event to calendar supported?
     */
    @SuppressLint("NewApi")
	public boolean isCalendarSupported() {
        // API 14 is where CalendarContract was added; below it the calendar insert intent is not
        // built at all.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.setData( CalendarContract.Events.CONTENT_URI);
        return Utils.isIntentAvailable(context, intent);
    }

    /**
     * Inline video is reported as supported only for hardware accelerated activities.
     *
     * @return is inline video supported?
     */
    public boolean isInlineVideoSupported() {
        return isHardwareAccelerated;
    }
}
