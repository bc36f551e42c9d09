/*
 * Single-method callback that receives an item's uri and its new cache status.
 */
package com.mivorio.dev459376.app653025;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

/**
 * Told when the cache status of an item changes.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheStatus status);
}
