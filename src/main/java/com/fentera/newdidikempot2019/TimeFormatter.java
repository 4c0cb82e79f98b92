/*
 * Turns a millisecond count into "minutes:seconds" text by truncating to whole seconds; minutes
 * never roll into hours, so 3600000 gives "60:00".
 */
package com.fentera.newdidikempot2019;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss" (for example 75000 gives
 * "1:15"). Negative times give "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int totalSeconds = (ms > 0) ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
