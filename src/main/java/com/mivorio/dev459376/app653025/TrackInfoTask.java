/*
 * Gives AsyncTask fixed types for track info lookups that report no progress, and names the
 * callback that receives their ShoutcastStatus.
 */
package com.mivorio.dev459376.app653025;

import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread and reports on it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	public interface Listener {
		void onTrackInfo(ShoutcastStatus status);
	}
}
