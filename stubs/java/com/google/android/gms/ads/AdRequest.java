// Stand-in for Google Play services' ads.AdRequest: not Google's code; a request built with
// Builder (the test devices it names are of no use without Play services).
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    /** Error code given to AdListener.onAdFailedToLoad when the ad service cannot be used. */
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    public static final class Builder {
        /**
         * The id is ignored here; the SDK's builder records it so that device gets test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
