package com.mivorio.dev535138.app780636;

import java.util.Locale;

/** Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative values clamp to 0. For example, 3_725_000 gives "1:02:05" and 65_000 gives
        // "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
