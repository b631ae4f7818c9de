// Stand-in for Google Play services' ads.AdSize: not Google's code; only the banner size that the
// app asks for (320x50 dip in the real SDK).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
