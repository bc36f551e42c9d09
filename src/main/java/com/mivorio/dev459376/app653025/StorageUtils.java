/*
 * Static checks that storage and network are ready, plus a process-wide throttle for requeueing
 * downloads. canRead also accepts read-only storage, while canDownload needs writable storage and
 * a network.
 */
package com.mivorio.dev459376.app653025;

import android.os.Environment;
import android.os.SystemClock;

public final class StorageUtils {
	/**
	 * Queued downloads are sent again at most once in this many milliseconds.
	 */
	private static final long REQUEUE_INTERVAL = 60000;
	/**
	 * 0 means no requeue has happened yet. The value counts milliseconds since boot, so changes to
	 * the wall clock do not affect it.
	 */
	private static long lastRequeue;

	private StorageUtils() {
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean canRead() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean canDownload() {
		return isExternalStorageAvailable() && NetworkUtil.isAvailable();
	}

	/**
	 * @return <code>true</code> the first time and then once the interval has passed since the
	 * last <code>true</code>.
	 */
	public static synchronized boolean isRequeueIntervalElapsed() {
		long now = SystemClock.elapsedRealtime();
		// For example, calls at 5000, 30000 and 65000 ms return true, false and true. The method
		// is synchronized, so two threads cannot both get true within one interval.
		if(lastRequeue == 0 || now - lastRequeue >= REQUEUE_INTERVAL) {
			lastRequeue = now;
			return true;
		}
		return false;
	}
}
