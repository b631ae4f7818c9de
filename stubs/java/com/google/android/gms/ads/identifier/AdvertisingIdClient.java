// Stand-in for Google Play services' ads.identifier.AdvertisingIdClient: not Google's code. There
// are no Play services on this host, so getAdvertisingIdInfo always throws
// GooglePlayServicesNotAvailableException, as the real client does on such a device.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    /** Play services' code for "service missing". */
    private static final int SERVICE_MISSING = 1;

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Throws even when called on the main thread, where the SDK's client throws
        // IllegalStateException instead.
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
