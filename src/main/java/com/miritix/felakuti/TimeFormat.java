/*
 * Turns a millisecond position into a short minutes-and-seconds label.
 */
package com.miritix.felakuti;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 83000 -> "1:23" and 4500000 -> "75:00". Negative values, such as
     * the -1 of "no position", give "0:00".
     */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops the remainder, so 1999 shows as "0:01"; minutes never roll over
        // into hours.
        int totalSeconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
