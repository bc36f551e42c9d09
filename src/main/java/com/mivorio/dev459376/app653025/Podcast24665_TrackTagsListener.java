/*
 * Receives the tags read for one item and turns them into the owner's track-info fields. It then
 * swaps the progress dialog for the track-info dialog. It is the tag-reading counterpart of
 * Podcast24665_TrackInfoWithoutTags and sets the same fields.
 */
package com.mivorio.dev459376.app653025;

final class Podcast24665_TrackTagsListener
		implements TrackTagsListener
{
	final Podcast24665 owner;
	final AudioItem item;

	Podcast24665_TrackTagsListener(Podcast24665 podcast, AudioItem item)
	{
		this.owner = podcast;
		this.item = item;
	}

	/**
	 * A null tags result blanks artist, album and year, so no values from a previous track remain.
	 * The Shoutcast field is always cleared on this path.
	 */
	@Override
	public final void onTagsRead(TrackTags tags)
	{
		this.owner.removeDialog(3);
		// The pending task is cleared at the start, but pendingItem is cleared only after every
		// field is set, just before dialog 2 opens.
		this.owner.pendingTask = null;
		this.owner.trackTitle = this.item.title;
		if (tags != null)
		{
			this.owner.trackArtist = tags.artist;
			this.owner.trackAlbum = tags.album;
			this.owner.trackYear = tags.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// As in the no-tags path, the scroll position and showingTrackInfo are set before the
		// dialog opens.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
