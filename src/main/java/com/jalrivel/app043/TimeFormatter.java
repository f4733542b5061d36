package com.jalrivel.app043;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as clock text ("m:ss", or "h:mm:ss" from one hour on) and download sizes for
 * the status texts and progress bars.
 */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /** A position in milliseconds as clock text; 65000 gives "1:05". */
  public static String formatDuration(long millis) {
    return formatSeconds(millis / 1000);
  }

  /** Same as formatDuration. */
  public static String formatMillis(long millis) {
    return formatSeconds(millis / 1000);
  }

  /** A time in seconds as clock text; 90 gives "1:30", 3661 gives "1:01:01". Negative times give "0:00". */
  public static String formatSeconds(long seconds) {
    long s = Math.max(0, seconds);
    long hours = s / 3600;
    long minutes = (s / 60) % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, s % 60);
    }
    return String.format(Locale.US, "%d:%02d", minutes, s % 60);
  }

  /** format (two %s) filled with the two byte counts as short sizes, e.g. "1.2 MB of 3.4 MB". */
  public static String formatByteProgress(Context context, long done, long total, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, done),
        Formatter.formatShortFileSize(context, total));
  }

  /** format (one %s) filled with the byte count as a short size. */
  public static String formatByteCount(Context context, long bytes, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes));
  }

  /**
   * A byte count scaled to fit a ProgressBar's int range (KiB), so a download's progress and its
   * total scale the same way and meet when it is complete.
   */
  public static int toProgressValue(long bytes) {
    return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
  }
}
