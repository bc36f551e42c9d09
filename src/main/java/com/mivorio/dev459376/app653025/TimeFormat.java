/*
 * Turns milliseconds and seconds into clock-style text, and byte counts into either ProgressBar
 * values or localized size text. formatTime truncates to whole seconds and hands over to
 * formatDuration. The two formatProgress methods fill a caller-supplied format string with sizes
 * from Formatter.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playing times and download sizes.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour up. 95000 gives "1:35".
	 */
	public static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	public static String formatDuration(int seconds) {
		// A negative count is clamped to 0 and shows as "0:00".
		if(seconds < 0) seconds = 0;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		// The hour field appears only from 3600 s up: 3725 s gives 1 h, 2 min, 5 s, shown as
		// "1:02:05", while 3599 s gives "59:59".
		if(hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Byte counts in kilobytes, so that a ProgressBar's int range holds large files.
	 */
	public static int toProgressValue(long bytes) {
		// Integer division truncates, so 1500 bytes gives 1; the int holds up to 2^31 kilobytes
		// before the cast wraps.
		return (int) (bytes / 1024);
	}

	/**
	 * format needs two string slots: the first gets bytes and the second totalBytes, both already
	 * formatted as sizes for the context's locale.
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}
}
