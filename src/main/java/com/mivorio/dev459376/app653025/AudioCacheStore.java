/*
 * Lets AudioService ask about cached downloads and update their state without knowing the
 * implementation. AudioCacheMap implements it, adding items on first write and returning an empty
 * item for unknown URIs, and setListener registers the one that hears status changes.
 */
package com.mivorio.dev459376.app653025;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

/**
 * The cache data behind AudioCacheService: one CacheItem per URI.
 */
public interface AudioCacheStore {
	boolean contains(String uriString);

	boolean isCached(String uriString);

	CacheItem getItem(String uriString);

	String getCacheDirectory();

	String getFileName(String uriString);

	String getFilePath(String uriString);

	String getTempPath(String uriString);

	int getProgress(String uriString);

	CacheStatus getStatus(String uriString);

	void setListener(StatusListener listener);

	void setProgress(String uriString, int progress);

	void setItemStatusAt(String uriString, int progress, CacheStatus status);

	void setStatus(String uriString, CacheStatus status);

	void setPath(String uriString, String path);

	void setDownloaded(String uriString, boolean isDownloaded);
}
