// Stand-in for Google Play services' common.GooglePlayServicesRepairableException: not Google's
// code; the "can be fixed by the user" failure. The stand-in client never throws it.
package com.google.android.gms.common;

/**
 * Has no status code or intent, unlike the SDK's exception, which offers getConnectionStatusCode
 * and getIntent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
