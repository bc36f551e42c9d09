/*
 * Runs the soundboard's audio on top of AudioService. It supplies its own intent action strings
 * and leaves the position and playback-state hooks empty. onStartCommand sends each incoming
 * action to the matching base-class handler, so senders must use these exact strings. Pressing
 * play while a sound is already playing restarts it from the beginning. onPrepared marks playback
 * as playing, updates the notification and then starts the player.
 */
package com.mivorio.dev459376.app653025;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction()
    {
        // onStartCommand compares incoming actions against these strings, so any change must match
        // what the senders put in their intents.
        return "com.mivorio.dev459376.app653025.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev459376.app653025.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev459376.app653025.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev459376.app653025.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev459376.app653025.soundboard.action.REWIND";
    }

    /**
     * Empty hooks: this service shows no progress and no per-state UI.
     */
    @Override
    protected final void onPositionUpdate(String name, long position)
    {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackStarted()
    {
    }

    @Override
    final void requestAudioFocus() {
        // Returns early if focus is already held, if there is no focus helper, or if the request
        // is refused. audioFocus becomes Focused only after a successful request, so repeated
        // calls don't ask twice.
        if ((audioFocus == AudioService.AudioFocus.Focused) || (focusHelper == null) || (!focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) return;
        audioFocus = AudioService.AudioFocus.Focused;
    }

    @Override
    final void handlePlay(Intent intent) {
        // Play while already playing rewinds to 0 first, but only when the player supports
        // seeking. Then the base class handles the play request as usual.
        if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && (player.supports(PlaybackControl.Action.SEEK_TO)))
            player.seekTo(0);
        super.handlePlay(intent);
    }

    @Override
    protected final void onUrlChanged(String url) {}

    @Override
    final int getServiceType() { return 1; }

    /**
     * Declares the media-playback foreground service type for this service.
     */
    @Override
    final int getServiceFlags() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The state is set before the notification and before playback starts, so anything reading
        // the state during startPlayback already sees Playing.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing, and an unknown action is ignored. The first matching action
        // wins. The last three actions are matched only by their literal strings here.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (getPlayAction().equals(intentAction))
                handlePlay(intent);
            else if (getPauseAction().equals(intentAction))
                handlePause(true);
            else if (getSkipAction().equals(intentAction))
                handleSkip();
            else if (getStopAction().equals(intentAction))
                handleStop();
            else if (getRewindAction().equals(intentAction))
                handleRewind();
            else if ("com.mivorio.dev459376.app653025.soundboard.action.URL".equals(intentAction))
                handleUrl(intent);
            else if ("com.mivorio.dev459376.app653025.soundboard.action.PAUSE_IF_PLAYING".equals(intentAction))
                pauseIfPlaying();
            else if ("com.mivorio.dev459376.app653025.soundboard.action.PLAY_IF_PAUSED".equals(intentAction))
                playIfPaused(intent);
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }
}
