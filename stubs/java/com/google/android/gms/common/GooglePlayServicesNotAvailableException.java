// Stand-in for Google Play services' common.GooglePlayServicesNotAvailableException: not Google's
// code; thrown when Play services are missing.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * The code is kept only in the message; the SDK's exception exposes it as the public errorCode
     * field.
     */
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (" + errorCode + ")");
    }
}
