/*
 * Runs as a TrackInfoTask. In the background it copies the asset's bytes into memory and parses
 * them with TrackTags.read, giving null on an I/O failure. The result then goes to the callback
 * when one was given.
 */
package com.mivorio.dev459376.app653025;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ID3 tag of a bundled asset through its file descriptor. The asset is the descriptor's
 * length of bytes from its start offset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
	private final FileInfoTask.Callback callback;
	private final TrackInfoTask.Listener listener;

	public AssetInfoTask(FileInfoTask.Callback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		try {
			try {
				FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
				// The descriptor can point into a larger file, so the stream is moved to the
				// asset's start offset before the length is read.
				in.getChannel().position(descriptor.getStartOffset());
				byte[] data = TrackTags.readFully(in, (int) descriptor.getLength());
				return TrackTags.read(new ByteArrayInputStream(data));
			} finally {
				descriptor.close();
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
			// With a listener the parsed tags are not passed on; it always gets
			// ShoutcastStatus.empty().
			listener.onTrackInfo(ShoutcastStatus.empty());
		}
	}
}
