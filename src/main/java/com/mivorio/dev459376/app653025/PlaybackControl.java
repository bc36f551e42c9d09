/*
 * Wraps MediaPlayer with a package-private prepared flag that supports reports and that reset and
 * release clear.
 */
package com.mivorio.dev459376.app653025;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer, which also tells which controls its current state allows: pausing
 * and seeking need prepared media.
 */
public class PlaybackControl extends MediaPlayer {
	public enum Action {
		PAUSE, SEEK_TO
	}

	boolean prepared;

	public boolean supports(Action action) {
		return prepared;
	}

	@Override
	public void reset() {
		// Cleared first, so supports answers false once the player leaves its prepared state.
		prepared = false;
		super.reset();
	}

	@Override
	public void release() {
		prepared = false;
		super.release();
	}
}
