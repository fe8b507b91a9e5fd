/*
 * Formats playback positions for the time labels, in US locale so the digits are always ASCII.
 */
package com.norretia.roddyricch.thebox.popular.song;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour. */
    public static String formatTime(int millis) {
        // Integer division drops fractions, so 59999 ms shows 0:59. For example, 3725000 ms is
        // 3725 s and gives 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
