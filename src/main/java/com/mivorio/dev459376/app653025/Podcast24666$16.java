package com.mivorio.dev459376.app653025;

final class Podcast24666$16
		implements TrackTagsListener
{
	final Podcast24666 owner;
	final AudioItem item;

	Podcast24666$16(Podcast24666 podcast, AudioItem item)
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
		Podcast24666.access$4500(this.owner);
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
		Podcast24666.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		Podcast24666.access$4700(this.owner);
		this.owner.showDialog(2);
	}
}
