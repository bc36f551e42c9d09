/*
 * Runnable that fills the owner's track-info fields for an item whose tags were not read, then
 * opens the track-info dialog.
 */
package com.mivorio.dev459376.app653025;

final class Podcast24665_TrackInfoWithoutTags
		implements Runnable
{
	final Podcast24665 owner;
	final AudioItem item;

	Podcast24665_TrackInfoWithoutTags(Podcast24665 podcast, AudioItem item)
	{
		this.owner = podcast;
		this.item = item;
	}

	/**
	 * Shows track info with no tags read: artist, album, year and Shoutcast fields are always
	 * blanked, and only title and description come from the item.
	 */
	@Override
	public final void run()
	{
		// The pending task and item are cleared before dialog 2 opens, so the owner has no request
		// outstanding once the info shows.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// The scroll position is reset, so the new text opens at the top and not where the
		// previous track left off.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
