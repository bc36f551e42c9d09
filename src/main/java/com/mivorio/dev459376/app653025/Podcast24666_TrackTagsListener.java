/*
 * Receives the tags read for one item and turns them into the owner's track-info fields. It then
 * swaps the progress dialog for the track-info dialog. It is the tag-reading counterpart of
 * Podcast24666_TrackInfoWithoutTags and sets the same fields.
 */
package com.mivorio.dev459376.app653025;

final class Podcast24666_TrackTagsListener
		implements TrackTagsListener
{
	final Podcast24666 owner;
	final AudioItem item;

	Podcast24666_TrackTagsListener(Podcast24666 podcast, AudioItem item)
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
		this.owner.removeDialog(Podcast24666.DIALOG_GETTING_TRACK_INFO);
		// The pending task is cleared at the start, but pendingTrackItem is cleared only after
		// every field is set, just before the track-info dialog opens.
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (tags != null)
		{
			this.owner.trackInfoArtist = tags.artist;
			this.owner.trackInfoAlbum = tags.album;
			this.owner.trackInfoYear = tags.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// As in the no-tags path, the scroll position is reset and showingTrackInfo is set before
		// the dialog is shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		this.owner.showDialog(Podcast24666.DIALOG_TRACK_INFO_DIALOG);
	}
}
