/*
 * Opens the URL through HttpUtils with 15-second timeouts, parses the tag from the response stream
 * on a background thread, and delivers the result on the main thread to whichever receiver the
 * chosen constructor set.
 */
package com.mivorio.dev459376.app653025;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of a file by its URL. A tag that cannot be read is reported as null.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackTags> {
	public interface Callback {
		void onTagRead(TrackTags tag);
	}

	private final Callback callback;
	private final TrackInfoTask.Listener listener;

	public FileInfoTask(Callback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public FileInfoTask(TrackInfoTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... urls) {
		try {
			InputStream in = HttpUtils.openConnection(urls[0], null, null, 15000, 15000).getInputStream();
			try {
				return TrackTags.read(in);
			} finally {
				in.close();
			}
		} catch(IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackTags tag) {
		if(callback != null) {
			callback.onTagRead(tag);
		} else {
			listener.onTrackInfo(ShoutcastStatus.empty());
		}
	}
}
