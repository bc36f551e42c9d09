/*
 * Drives one PlaybackControl through Stopped, Preparing, Playing and Paused. Start intents pick a
 * source, either a playlist index or a data URL. prepare sets the data source and prepares
 * asynchronously, onPrepared starts playback and a handler loop that broadcasts the position every
 * second, and completion either advances the playlist or stops. Every state change is mirrored
 * into the playlist, broadcast with the player type and current item, and shown in a foreground
 * notification.
 */
package com.mivorio.dev459376.app653025;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist, or a single URL, through one MediaPlayer. Screens bind to it to
 * hand over their playlist and read its state, drive it with start intents, and follow it through
 * its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Copied into Playlist.state and sent by name in STATE_CHANGED broadcasts, so renaming a
	 * constant changes what receivers see.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	public enum AudioFocus {
		NoFocus, Focused
	}

	private static final String ACTION_START = "com.mivorio.dev459376.app653025.audio.action.START";
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.mivorio.dev459376.app653025.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev459376.app653025.extra.PLAYER_TYPE";
	private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev459376.app653025.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.mivorio.dev459376.app653025.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev459376.app653025.extra.SEEK_POSITION";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev459376.app653025.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.mivorio.dev459376.app653025.extra.SEEK_TO";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "playback";
	/**
	 * Every update uses this one id, so each updateNotification replaces the notification rather
	 * than adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final long POSITION_INTERVAL = 1000;

	/**
	 * Created by the first prepare, reset for each later one, and set to null when released on a
	 * stop or error.
	 */
	PlaybackControl player;
	AudioFocusHelper focusHelper;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	public PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Sent with every state broadcast, so a screen can tell its own player from another.
	 */
	public int playerType;
	/**
	 * The playlist index of the item being played, or -1 while a URL or nothing is played.
	 */
	public int trackIndex = -1;
	private Playlist playlist;
	private AudioItem playingItem;
	private String url;
	/**
	 * Read only by onCompletion and false by default, so until a client calls setActive(true)
	 * every finished item stops playback.
	 */
	private boolean active;
	/**
	 * True when the source is fetched over the network, as decided in prepare; a URL counts as
	 * streaming when no file exists at that path.
	 */
	private boolean streaming;
	/**
	 * Milliseconds to seek to once preparing finishes; -1 means none, and startPlayback treats 0
	 * the same way.
	 */
	private int pendingSeek = -1;
	/**
	 * NOW_PLAYING_TEXT_CHANGED carries no text, so receivers read this back through
	 * getNowPlayingText.
	 */
	private String nowPlayingText;
	/**
	 * Created when the service is created, on the main thread, so the position loop runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until the binding to AudioCacheService connects, and until then remote items always
	 * stream.
	 */
	private AudioCacheStore cacheStore;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop reschedules itself only while Playing, so it ends on its own once the state
			// changes.
			if(playbackState == PlaybackState.Playing) {
				int position = getPosition();
				broadcastPosition(position);
				onPositionUpdate(getCurrentFile(), position);
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose service implements AudioCacheStore;
			// anything else throws ClassCastException here.
			cacheStore = (AudioCacheStore) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheStore = null;
		}
	};

	public String getPlayAction() {
		return "com.mivorio.dev459376.app653025.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev459376.app653025.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev459376.app653025.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev459376.app653025.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev459376.app653025.audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return "com.mivorio.dev459376.app653025.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mivorio.dev459376.app653025.audio.action.REWIND";
	}

	/**
	 * These hooks are empty here and are called at fixed points: reset before each prepare, then
	 * started, paused, stopped and URL changed.
	 */
	protected void onPositionUpdate(String name, long position) {
	}

	protected void onPlaybackReset() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackStarted() {
	}

	protected void onUrlChanged(String url) {
	}

	/**
	 * The player type this service reports until a client sets one.
	 */
	int getServiceType() {
		return 2;
	}

	/**
	 * The foreground service type the playback notification is shown with.
	 */
	int getServiceFlags() {
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		playerType = getServiceType();
		nowPlayingText = getString(R.string.no_track);
		// BIND_AUTO_CREATE starts the cache service if needed, and the binding is undone in
		// onDestroy.
		bindService(new Intent("com.mivorio.dev459376.app653025.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Stops the position loop so it does not keep broadcasting after the service is destroyed.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		giveUpAudioFocus();
		unbindService(cacheConnection);
		cacheStore = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this service, and clients reach the instance
		// through it.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, START or an unknown action only keeps the service running.
		if(intent != null) {
			String action = intent.getAction();
			// The player type is taken before the action runs, so the state broadcasts that action
			// causes already carry it.
			if(intent.hasExtra(EXTRA_PLAYER_TYPE)) {
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			}
			if(getPlayAction().equals(action))
				handlePlay(intent);
			else if(getPauseAction().equals(action))
				handlePause(true);
			else if(getStopAction().equals(action))
				handleStop();
			else if(getNextAction().equals(action))
				handleNext();
			else if(getPreviousAction().equals(action))
				handlePrevious();
			else if(getSkipAction().equals(action))
				handleSkip();
			else if(getRewindAction().equals(action))
				handleRewind();
		}
		return START_NOT_STICKY;
	}

	void requestAudioFocus() {
		// Nothing changes when focus is already held or the request is refused, and the callers go
		// on to play either way.
		if((audioFocus == AudioFocus.Focused) || (focusHelper == null) || (!focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) return;
		audioFocus = AudioFocus.Focused;
	}

	private void giveUpAudioFocus() {
		// The flag is cleared only when the system confirms the release.
		if((audioFocus == AudioFocus.Focused) && (focusHelper != null) && focusHelper.abandonFocus()) {
			audioFocus = AudioFocus.NoFocus;
		}
	}

	void onAudioFocusChange(int focusChange) {
		// Any transient loss pauses just like a full loss, other codes such as ducking change
		// nothing, and regaining focus does not resume playback.
		if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AudioFocus.Focused;
		} else if(focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			audioFocus = AudioFocus.NoFocus;
			pauseIfPlaying();
		}
	}

	/**
	 * TRACK_INDEX picks the playlist item, by default the one already chosen; a data URI plays
	 * that address instead. The item already playing or paused goes on (a paused one resumes)
	 * and any other is prepared from the start. SEEK_TO gives the position to play from.
	 */
	void handlePlay(Intent intent) {
		String dataUrl = intent.getDataString();
		// Only an address different from the current url restarts through handleUrl; the same
		// address falls through and counts as the same source.
		if((dataUrl != null) && !dataUrl.equals(url)) {
			handleUrl(intent);
			return;
		}
		requestAudioFocus();
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		boolean sameSource;
		int index = -1;
		if(dataUrl != null) {
			sameSource = true;
		} else {
			// By default this is the index playing, else the playlist's current one; without a
			// playlist, or with an index the playlist rejects, the intent is ignored.
			index = intent.getIntExtra(EXTRA_TRACK_INDEX, (trackIndex != -1) ? trackIndex : ((playlist != null) ? playlist.getCurrentIndex() : -1));
			if((playlist == null) || !playlist.isValidIndex(index)) return;
			// The same source needs no URL in play, the same index, and a playlist item still
			// matching the one prepared, so a playlist swapped in under the same index is prepared
			// again.
			sameSource = (url == null) && (index == trackIndex) && playlist.getItem(index).matches(playingItem);
		}
		if(sameSource && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			// Example: paused at 40000 ms with SEEK_TO 10000 seeks to 10000, then onPrepared sets
			// Playing and starts from there.
			if(seekTo >= 0) player.seekTo(seekTo);
			// Resuming does what a newly prepared player does.
			if(playbackState == PlaybackState.Paused) onPrepared(player);
		} else if(sameSource && playbackState == PlaybackState.Preparing) {
			// While preparing, a new SEEK_TO replaces the pending one, and a missing one keeps it.
			if(seekTo >= 0) pendingSeek = seekTo;
		} else {
			if(dataUrl == null) {
				// Clearing url before selectTrack ends URL playback, so prepare reads the item at
				// the new index.
				url = null;
				selectTrack(index);
			}
			// An absent SEEK_TO (-1) also clears any seek left over from the previous source.
			pendingSeek = seekTo;
			prepare();
		}
	}

	/**
	 * Plays the address in the intent's data from the start.
	 */
	void handleUrl(Intent intent) {
		String dataUrl = intent.getDataString();
		if(dataUrl == null) return;
		requestAudioFocus();
		url = dataUrl;
		// trackIndex becomes -1, and TRACK_CHANGED announces that unless it was already -1.
		selectTrack(-1);
		onUrlChanged(url);
		pendingSeek = -1;
		prepare();
	}

	void handlePause(boolean leaveForeground) {
		if(playbackState == PlaybackState.Playing) {
			handler.removeCallbacks(positionUpdater);
			// A player without PAUSE support keeps playing, but the service still reports Paused.
			if(player.supports(PlaybackControl.Action.PAUSE)) player.pause();
			setPlaybackState(PlaybackState.Paused);
			if(leaveForeground) stopForeground(false);
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		if(playbackState == PlaybackState.Playing) handlePause(true);
	}

	void playIfPaused(Intent intent) {
		if(playbackState == PlaybackState.Paused) handlePlay(intent);
	}

	void handleStop() {
		if(playbackState != PlaybackState.Stopped) stopPlayback();
	}

	private void stopPlayback() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		giveUpAudioFocus();
		onPlaybackStopped();
	}

	/**
	 * Back to the start of the current item.
	 */
	void handleRewind() {
		if((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) && player.supports(PlaybackControl.Action.SEEK_TO)) {
			seekTo(0);
		}
	}

	/**
	 * Goes on to the item that would play after this one ends, by the repeat and shuffle modes.
	 */
	void handleSkip() {
		// Ignored while a URL plays; trackEnded true makes it use Playlist.Advance.AUTO, the same
		// advance as a natural end.
		if(playlist != null && url == null) {
			requestAudioFocus();
			playNext(true);
		}
	}

	private void handleNext() {
		// Unlike skip, this also runs during URL playback, and it advances with MANUAL.
		if(playlist != null) {
			requestAudioFocus();
			playNext(false);
		}
	}

	private void handlePrevious() {
		if(playlist != null && playlist.moveToPrevious()) {
			requestAudioFocus();
			playCurrent();
		}
	}

	/**
	 * Past the last item with nothing repeating, playback stops.
	 */
	private void playNext(boolean trackEnded) {
		if(playlist.moveToNext(trackEnded ? Playlist.Advance.AUTO : Playlist.Advance.MANUAL)) {
			playCurrent();
		} else {
			handleStop();
		}
	}

	private void playCurrent() {
		url = null;
		selectTrack(playlist.getCurrentIndex());
		pendingSeek = -1;
		prepare();
	}

	private void selectTrack(int index) {
		// The playlist's own index is moved only for an index it accepts, but trackIndex takes any
		// value, including -1.
		if(playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		}
		// TRACK_CHANGED goes out only when the index really changes, so replaying the same index
		// sends nothing.
		if(index != trackIndex) {
			trackIndex = index;
			Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(intent);
		}
	}

	/**
	 * An asset plays from the playlist folder in assets, a file from its path, a remote item from
	 * its cached file when the cache has it and otherwise streamed from its address.
	 */
	private void prepare() {
		handler.removeCallbacks(positionUpdater);
		// One player is reused, and reset clears the previous source so a new one can be set.
		if(player == null) {
			player = new PlaybackControl();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		onPlaybackReset();
		// For a URL the playing item is the empty item, so getCurrentItem reports no playlist
		// track.
		playingItem = (url != null) ? AudioItem.empty() : playlist.getItem(trackIndex);
		streaming = false;
		try {
			if(url != null) {
				// A URL that names an existing file plays locally, and anything else counts as
				// streaming.
				streaming = !new File(url).exists();
				player.setDataSource(url);
			} else if(playingItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open "music/a.mp3" from assets, while a
				// null or empty folder opens the uri itself.
				String path = (folder != null && folder.length() > 0) ? folder + "/" + playingItem.uri : playingItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else if(playingItem.isLocalFile()) {
				player.setDataSource(playingItem.uri);
			} else if(cacheStore != null && cacheStore.isCached(playingItem.uri) && new File(cacheStore.getFilePath(playingItem.uri)).exists()) {
				// Reached only when the store marks the item downloaded and its file is still on
				// disk, so a deleted file falls back to streaming.
				player.setDataSource(cacheStore.getFilePath(playingItem.uri));
			} else {
				streaming = true;
				player.setDataSource(playingItem.uri);
			}
		} catch(IOException | RuntimeException exc) {
			// Any failure to set a source broadcasts ERROR and stops, releasing the player,
			// without ever entering Preparing.
			onError(exc.getMessage());
			return;
		}
		// Text, state and notification change before prepareAsync, so clients see Preparing with
		// the new title while loading.
		setNowPlayingText(getTrackTitle());
		setPlaybackState(PlaybackState.Preparing);
		updateNotification(getTrackTitle());
		player.prepareAsync();
	}

	/**
	 * Starts the prepared player at the pending SEEK_TO position and the position updates.
	 */
	void startPlayback() {
		if(player == null) return;
		player.prepared = true;
		// A pending seek of 0 or -1 is skipped, and the seek comes before start so that playback
		// begins at that position.
		if(pendingSeek > 0) player.seekTo(pendingSeek);
		pendingSeek = -1;
		player.start();
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
		onPlaybackStarted();
	}

	private void releasePlayer() {
		if(player != null) {
			// The field is nulled after release, so isPrepared turns false and the next prepare
			// builds a new player.
			player.reset();
			player.release();
			player = null;
		}
		streaming = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Playing is set before startPlayback, so the position loop it posts finds Playing on its
		// first run.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	/**
	 * While the service is active a finished playlist item is followed by the next one the
	 * repeat and shuffle modes choose; otherwise playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		handler.removeCallbacks(positionUpdater);
		// A finished URL always stops, even while active.
		if(active && playlist != null && url == null) {
			playNext(true);
		} else {
			handleStop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		onError("Media player error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void onError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
		// ERROR goes out first, and stopPlayback always follows it with a Stopped broadcast, even
		// when already stopped.
		stopPlayback();
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if(playlist != null) {
			playlist.state = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// CURRENT_ITEM is the item prepared last, so a Stopped broadcast still names the item that
		// was stopped.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, getCurrentFile());
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// text must not be null, and an unchanged text sends no broadcast.
		if(!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
	}

	/**
	 * Shows the text in the ongoing notification that keeps the service in the foreground.
	 */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from Android O on; this one is created once, the first time a
		// notification is shown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.build();
		// The overload that takes a service type exists from Android Q on, and getServiceFlags
		// supplies the type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, getServiceFlags());
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * The item's title, else its address.
	 */
	String getTrackTitle() {
		if(url != null) return url;
		AudioItem item = getCurrentItem();
		return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
	}

	private String getCurrentFile() {
		return (url != null) ? url : getCurrentItem().uri;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * While active, the end of a playlist item goes on to the next one.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if(playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The item played last, or an empty item before the first and for a URL.
	 */
	public AudioItem getCurrentItem() {
		return (playingItem != null) ? playingItem : AudioItem.empty();
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	/**
	 * The position in milliseconds, or -1 while no media is loaded.
	 */
	public int getPosition() {
		// Example: paused at 12.5 s gives 12500, and after a stop or error, when the player is
		// released, the result is -1.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if(isPrepared()) {
			player.seekTo(position);
			broadcastPosition(position);
		} else if(playbackState == PlaybackState.Preparing) {
			// While preparing, the seek is kept for startPlayback; in any other unprepared state
			// it is dropped.
			pendingSeek = position;
		}
	}

	public boolean hasTrack() {
		return playbackState != PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return player != null && player.prepared;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isStarting() {
		return playbackState == PlaybackState.Preparing;
	}

	public boolean isStreaming() {
		// Both this and isLocalPlayback are false while stopped, and during Preparing they already
		// reflect the chosen source.
		return streaming && playbackState != PlaybackState.Stopped;
	}

	public boolean isLocalPlayback() {
		// Without the state check this would be true while stopped, since streaming is false then.
		return !streaming && playbackState != PlaybackState.Stopped;
	}
}
