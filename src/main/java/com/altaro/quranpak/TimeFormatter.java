package com.altaro.quranpak;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from an hour on; 65000 gives "1:05".
     */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * How much of duration (in seconds) has been played, as "45%".
     */
    public static String formatPercent(int seconds, int duration) {
        return (duration > 0 ? Math.min(100, seconds * 100 / duration) : 0) + "%";
    }

    /**
     * Fills the format's two places with the two byte counts as sizes, such as "1.2 MB".
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills the format's place with the byte count as a size.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Kilobytes, so that a ProgressBar's int holds any file size.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
