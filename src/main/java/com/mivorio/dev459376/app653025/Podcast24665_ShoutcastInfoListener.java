/*
 * Passes the outcome of one item's Shoutcast status request back to the owning Podcast24665. A
 * status goes to showTrackInfo with that item, and the page text from a failed read is stored in
 * lastBadHtml.
 */
package com.mivorio.dev459376.app653025;

final class Podcast24665_ShoutcastInfoListener
		implements ShoutcastInfoTask.Listener
{
	final Podcast24665 owner;
	final AudioItem item;

	Podcast24665_ShoutcastInfoListener(Podcast24665 podcast, AudioItem item)
	{
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastStatus info)
	{
		this.owner.showTrackInfo(this.item, info);
	}

	/**
	 * Only codes -1 and -3 record the response on the owner; every other code is ignored.
	 */
	@Override
	public final void onError(String response, int code)
	{
		switch (code)
		{
			default:
				break;
			case ShoutcastInfoTask.ERROR_NOT_HTML:
			case ShoutcastInfoTask.ERROR_BAD_FIELDS:
				// A connection error stores nothing, because the task leaves the response null for
				// that code.
				this.owner.lastBadHtml = response;
		}
	}
}
