/*
 * Two constants with no fields or methods; callers choose behavior by comparing them.
 */
package com.mivorio.dev459376.app653025;

/**
 * How an episode that is not cached is played: streamed from its address, or downloaded first
 * and played from the cache. The preference DEFAULT_PLAY_MODE holds one of these names.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
