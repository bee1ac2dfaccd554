/*
 * Turns a millisecond count into minutes and seconds for display.
 */
package com.lormelin.korayavcinewsong;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (65000 gives "1:05"); a negative time gives "0:00". */
    public static String format(int ms) {
        // Integer division drops the part below one second, so 65999 gives "1:05". Minutes have no
        // upper limit: 3600000 gives "60:00".
        int seconds = ms < 0 ? 0 : ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
