package com.belrobex.TFLOW;

import java.util.Locale;

/** Formats playback positions. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; a negative time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
