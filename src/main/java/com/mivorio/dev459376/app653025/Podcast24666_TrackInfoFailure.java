/*
 * Runs when track info cannot be fetched. Unlike the other two runnables, it leaves the owner's
 * pendingTask and pendingTrackItem untouched.
 */
package com.mivorio.dev459376.app653025;

import android.widget.Toast;

final class Podcast24666_TrackInfoFailure
		implements Runnable
{
	final Podcast24666 owner;

	Podcast24666_TrackInfoFailure(Podcast24666 podcast)
	{
		this.owner = podcast;
	}

	/**
	 * Removes dialog 3 and shows a long toast; no track fields are changed.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(Podcast24666.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
