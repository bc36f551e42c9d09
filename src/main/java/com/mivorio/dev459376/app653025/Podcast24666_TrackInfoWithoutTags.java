/*
 * Runnable that fills the owner's track-info fields for an item whose tags were not read. It then
 * closes the progress dialog and opens the track-info dialog.
 */
package com.mivorio.dev459376.app653025;

final class Podcast24666_TrackInfoWithoutTags
		implements Runnable
{
	final Podcast24666 owner;
	final AudioItem item;

	Podcast24666_TrackInfoWithoutTags(Podcast24666 podcast, AudioItem item)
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
		this.owner.removeDialog(Podcast24666.DIALOG_GETTING_TRACK_INFO);
		// Both the pending task and pendingTrackItem are cleared before the dialog opens, so no
		// request stays outstanding once the info shows.
		this.owner.pendingTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position is reset, so the new text opens at the top and not where the
		// previous track's text was scrolled.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Podcast24666.DIALOG_TRACK_INFO_DIALOG);
	}
}
