package com.talvetix.util;

import java.util.Locale;

public final class Formats {
    private Formats() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(int ms) {
        // Division truncates: 3725999 ms gives 1:02:05, and 59999 gives 0:59.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
