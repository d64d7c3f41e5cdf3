package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Clock text of the player bar.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 83000 gives "1:23". */
    public static String format(int millis) {
        // Negative input shows 0:00, and seconds truncate: 59999 gives "0:59", and 3600000 gives
        // "60:00".
        int seconds = Math.max(0, millis) / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
