package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatMillis(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(long seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * Fills the format's one placeholder with the byte count as a short size, such as "2.1 MB".
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills the format's two placeholders with the bytes so far and the total, as short sizes.
     */
    public static String formatBytesProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * A byte count in kilobytes, so progress bars keep to int range.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
