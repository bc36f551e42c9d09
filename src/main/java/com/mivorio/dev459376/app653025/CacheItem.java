/*
 * Plain mutable record whose fields callers read and write directly; its status enum pairs each
 * state with a string resource that is resolved on demand.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;

/**
 * The cache entry of one URI. progress holds the saved playback position.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * Resolves through the given context, so the label follows that context's locale.
		 */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public String path = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	/**
	 * Gives a fresh entry with an empty rather than null path, status NONE and progress zero.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
