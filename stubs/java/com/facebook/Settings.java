// Stand-in for the Facebook SDK 3 Settings (a sign-in service): not Facebook's code; holds the
// application id that new sessions use by default.
package com.facebook;

public final class Settings {
    private static volatile String sApplicationId;

    private Settings() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
