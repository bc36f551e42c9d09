/*
 * Receives the TrackTags of a file once they have been read.
 */
package com.mivorio.dev459376.app653025;

public interface TrackTagsListener {
	void onTagsRead(TrackTags tags);
}
