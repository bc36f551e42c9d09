/*
 * Wraps AudioManager's focus calls with itself as the listener, so the same object must be used
 * both to request and to abandon focus. Every focus change is passed straight on to
 * AudioService.onAudioFocusChange.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService and tells it when focus is lost or regained.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	public AudioFocusHelper(Context context, AudioService service) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	public boolean requestFocus(int streamType) {
		// True only when focus is granted at once; any other result returns false.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onAudioFocusChange(focusChange);
	}
}
