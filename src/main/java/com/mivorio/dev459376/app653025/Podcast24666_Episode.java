/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, stream, download
 * or delete it. It binds to AudioService for playback and to AudioCacheService for downloaded
 * files and saved positions. It also listens for broadcasts from both services and from a file
 * downloader, and mirrors them into the seek bar, time labels, status text, play/pause buttons and
 * menus. The shown item is always `playlist.getItem(trackIndex)`, and most handlers compare
 * broadcast URIs against its URI from getCurrentUrl. onStart loads the playlist, binds both
 * services and registers the receivers; onStop saves the cache, unbinds, unregisters and drops
 * cached views so the next onStart starts fresh.
 */
package com.mivorio.dev459376.app653025;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen whose service references, receivers and several cached views exist only
 * between onStart and onStop, so nearly every use checks for null first.
 */
public class Podcast24666_Episode extends MivorioActivity
{
    /**
     * -1 means not yet resolved; onCreate looks it up through AppHelper.getIdentifier and
     * showTrack passes it to AppHelper.getLabel.
     */
    int podcastId = -1;

    /**
     * Playlist whose item at trackIndex is shown; loaded from Podcast24666_PlaylistManager, or
     * swapped for the service's own instance when the service reports the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown; showTrack sets it only when the index resolves to an item, and
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareOption = false;
    /**
     * Mode used by the play button and context item 15; onStart overwrites it from
     * PodcastPreferences, and playWithMode treats every mode other than STREAM as a request to
     * download uncached remote items.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the options
     * menu exists, so every updater checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;

    /**
     * Play, pause and the container around them are looked up lazily; updatePlayPauseButtons keeps
     * exactly one of the two buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Background colour from the toolbar swatch, applied to the controls bar and episode header.
     */
    private int toolbarColor;

    private final Handler handler = new Handler();
    /**
     * Icon tint color — computed from the toolbar swatch for contrast.
     * Default: white with about 87% opacity.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * One instance of each listener is reused; updatePlayPauseButtons swaps which one the buttons
     * container gets, so tapping the container toggles play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private AudioService audioService;
    /**
     * True once onServiceConnected got a non-null service; together with serviceBinding it stops a
     * second bindService call and tells onStop it must unbind.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop; onServiceDisconnected leaves it set, so onStop
     * still unbinds after a disconnect.
     */
    private boolean serviceBinding;

    private AudioCacheService audioCache;
    /**
     * Same bound/binding pair as for the playback service, for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Progress is in the units of AudioService.getPosition, seekTo and the cached progress;
     * showTrack sets the max to the item duration times 1000, and syncWithService replaces it with
     * the service's duration once the track is prepared.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;

    private TextView timeCurrent;
    private TextView timeTotal;

    /**
     * A non-null receiver means it is registered; onStart registers each one only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Static flag gating download entries in both the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One checker shared by all instances of this activity.
     */
    private final static ParentChecker parentChecker = new ParentChecker();

    /**
     * Current phase of the paused-time blink; flipped on each blink tick.
     */
    private boolean blinkVisible;

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability, given this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looks the seek bar up on first use; callers then use the seekBar field directly, relying on
     * a non-null return.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's view of the URL and falls back only when the cache is unbound or reports
     * NONE; for example, DOWNLOADED from the cache wins over a PLAYING fallback, while NONE yields
     * the fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String url, final CacheItem.CacheStatus fallback)
    {
        final CacheItem.CacheStatus cacheStatus = audioCache != null ? audioCache.getStatus(url) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    // ─── Toolbar swatch callback ────────────────────────────────────────────────

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 is the sentinel for "no swatch colour", in which case the current backgrounds are
        // left alone.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        // The foreground colour is applied even without a background; -1 makes applyTint fall back
        // to the theme.
        applyTint(fgColor);
    }

    /** Push a colour to every icon / text element in this activity's body. */
    private void applyTint(int color) {
        // Same -1 sentinel as the swatch callback; onCreate also calls this with -1 to set the
        // initial tint.
        if (color == -1) {
            // No colour given — derive one from the theme's toolbar theme.
            int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // A zero resource id is treated as "theme has no toolbar theme".
            if (toolbarThemeRes != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
            // Otherwise tintColor keeps its current value.
        } else {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
        ImageView playImg  = (ImageView) findViewById(R.id.play);
        if (playImg  != null) playImg.setColorFilter(tintColor,  PorterDuff.Mode.SRC_IN);

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) pauseImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurTv = (TextView) findViewById(R.id.time_current);
        if (timeCurTv != null) timeCurTv.setTextColor(tintColor);

        // This local lookup shadows the field, so the field is neither read nor filled here.
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(tintColor);

        TextView timeTotalTv = (TextView) findViewById(R.id.time_total);
        if (timeTotalTv != null) timeTotalTv.setTextColor(tintColor);

        TextView trackTv = (TextView) findViewById(R.id.track_text);
        if (trackTv != null) trackTv.setTextColor(tintColor);

        TextView dateTv = (TextView) findViewById(R.id.date_text);
        if (dateTv != null) dateTv.setTextColor(tintColor);
    }

    /**
     * startService lets playback outlive this screen's binding; if already bound,
     * onServiceConnected will not fire again, so the UI is synced directly instead.
     */
    private void startPlayback(Intent intent)
    {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            // onServiceConnected sets serviceBound and syncs once the connection arrives.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            syncWithService();
        }
    }

    /**
     * Skips IDs already present so repeated calls for the same menu never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Example: a finished download shows the DOWNLOADED label, while a stopped track shows
            // nothing.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Views are looked up on first use and kept in fields for later calls.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // While playing, tapping the container pauses; otherwise it plays.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * A download is allowed only with the cache bound and the URL not already queued, downloading,
     * downloaded or playing; NONE, CANCELLED or ERROR give true.
     */
    private boolean canDownloadFile(String url)
    {
        if (audioCache != null) {
            final CacheItem.CacheStatus status = audioCache.getStatus(url);
            if (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING)
                return true;
        }
        return false;
    }

    /**
     * Starts playback of the shown track: directly for local or asset items, from the cache when
     * the file is cached, from the network in STREAM mode, and otherwise by queueing a download.
     */
    private void playWithMode(PlayMode mode)
    {
        // Nothing happens without a playlist and a valid shown index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hands the service this playlist and player type 2 ahead of the PLAY intent, which
            // carries only a track index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and asset items skip every cache check; the seek bar position becomes
                // SEEK_TO and is also stored as the item's cached progress.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    final Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                        audioCache.setProgress(audioItem.uri, seekPosition);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlayback(intent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCache != null) {
                        // A cached file plays from the cache; the status reads STREAMING only if
                        // the service is already streaming this same file, otherwise PLAYING.
                        if (audioCache.isCached(audioItem.uri)) {
                            final Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(audioItem.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            else
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            startPlayback(intent);
                        }
                        else if (mode == PlayMode.STREAM) {
                            final Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(audioItem.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            else
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            startPlayback(intent);
                        }
                        else if (canDownloadFile(audioItem.uri)) {
                            final String fileUrl = audioItem.uri;
                            // A null or empty URI is ignored without any message.
                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The current seek position is stored first, so the later
                                    // playback can resume from it.
                                    audioCache.setProgress(audioItem.uri, getSeekPosition());
                                    // A false result means the cache could not start the download,
                                    // which the user sees as a toast.
                                    if (!audioCache.download(fileUrl, false, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adopts or hands over the playlist when the playback service connects, depending on what the
     * service is already holding.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Rebuilds the menu and, if the service is paused on the shown track, starts the blinking
        // time label.
        private void updateTrack()
        {
            supportInvalidateOptionsMenu();
            if (audioService != null && (playlist.getCurrentIndex() == trackIndex) && audioService.playbackState == AudioService.PlaybackState.Paused) {
                final AudioItem audioItem = playlist.getCurrentItem();
                if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem()))
                    startBlink();
            }
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; a null result leaves the activity
            // unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Syncs the seek bar, time labels and buttons before the playlist is compared.
                syncWithService();
                if (playlist != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    // The service holds nothing, so it takes this screen's playlist.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (!playlist.isSamePlaylist(currentPlaylist)) {
                        if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.state != AudioService.PlaybackState.Playing &&
                                currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else {
                        // For the same playlist, the service's instance is used so its current
                        // index and state are seen here.
                        playlist = currentPlaylist;
                    }
                    updateTrack();
                }
                else {
                    // Without its own playlist, the screen adopts the service's one, but only for
                    // player type 2 and a matching activity class.
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        final String activityClassName = Podcast24666_Episode.this.getClass().getName();
                        // Matches either the exact class name or one containing the playlist's
                        // class-name fragment.
                        if (activityClassName.equals(currentPlaylist.className) || activityClassName.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag and reference are cleared; the binding flag stays set, so onStop
            // still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Marks the cache bound even if the reference is null, but every later step needs a
            // non-null cache.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            if (audioCache != null) {
                // Requests this podcast's cache file; when the service broadcasts LOADED for that
                // name, the download menu is refreshed.
                audioCache.requestFile("Podcast24666_cache.dat");
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shows the cached status of the shown item as soon as the cache is
                        // available.
                        updateCacheStatus(audioItem.uri);
                        if (audioService != null) {
                            final Playlist currentPlaylist = audioService.getPlaylist();
                            boolean playing = false;
                            // While the service plays this exact track, its live position drives
                            // the seek bar, so stored progress is applied only when it is not
                            // playing.
                            if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex)
                                playing = true;
                            if (!playing)
                                updateCacheProgress(audioItem.uri);
                        }
                        else
                            updateCacheProgress(audioItem.uri);
                    }
                    // Runs whenever a playlist is present, even if the shown index resolves to no
                    // item.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Turns cache broadcasts into status text, menu changes and optional autoplay; except for
     * LOADED, each branch acts only when the broadcast URI equals the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILENAME");
                // LOADED counts only for this podcast's cache file name.
                if (fileName != null && fileName.equals("Podcast24666_cache.dat"))
                    updateDownloadMenu();
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                    updateDownloadMenu();
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    // Hides the download progress bar once the file is complete.
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenu();
                    // AUTOPLAY set means the download was started as "download and play".
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final Intent playIntent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        // Records the new status at the service's current position when one is
                        // available; -1 means no bound service, so only the status is set.
                        if (fromUri != null && audioCache != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null)
                                currentPosition = audioService.getPosition();
                            if (currentPosition != -1)
                                audioCache.setItemStatusAt(fromUri, currentPosition, CacheItem.CacheStatus.PLAYING);
                            else
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                        }
                        // Unlike playWithMode, this PLAY intent carries no SEEK_TO extra.
                        playIntent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                        startPlayback(playIntent);
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null && audioCache != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null)
                                currentPosition = audioService.getPosition();
                            if (currentPosition != -1)
                                audioCache.setItemStatusAt(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Shows a "deleted" message, then 4.5 seconds later replaces it with the
                    // status from the service, or from the cache when the service is neither
                    // playing nor paused.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCache != null)
                                        setStatusText(audioCache.getStatus(getCurrentUrl()));
                                }
                                else if (audioCache != null)
                                    setStatusText(audioCache.getStatus(getCurrentUrl()));
                                // The delayed run also refreshes the menu, since Delete should
                                // disappear and Download may come back.
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    // Uses the activity context rather than the receiver's context for the toast.
                    Toast.makeText(Podcast24666_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A non-empty error text is shown inside the error_message format; otherwise
                    // the generic ERROR label is used.
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URL under FILE rather than FROM_URI.
                final String file = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    final String status = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant;
                        // Enum.valueOf throws for any other string.
                        final CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Mirrors download progress, cancellation and errors for the shown item into the status line,
     * the progress bar and the download menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev459376.app653025.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev459376.app653025.extra.TOTAL_BYTES", 0);
                    // With a known total, both sizes are shown and the bar is driven; with a total
                    // of 0, only the byte count is shown and the bar is left as is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through TimeFormat.toProgressValue before being used
                        // as the bar's int progress and max.
                        final int progress = TimeFormat.toProgressValue(bytesDownloaded);
                        final int max = TimeFormat.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches max; for example, 5 of 10 units
                            // stays visible, 10 of 10 hides it.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormat.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    // Refreshed on every progress broadcast so Cancel stays in step with the
                    // download state.
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download hides the bar immediately, even if it was partly
                    // filled.
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Renders the item at index and makes it the shown track; an index that resolves to no item
     * leaves everything, including trackIndex, unchanged.
     */
    private void showTrack(int index)
    {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                final String title = audioItem.title;
                final String description = audioItem.description;

                String dateInfo = "";
                // The raw date string is the fallback when DateParser cannot parse it.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    dateInfo = audioItem.date;
                    final Date date = DateParser.parse(audioItem.date);
                    final Date now = new Date();
                    // Relative text at minute resolution with abbreviated units and months,
                    // measured against the current time.
                    if (date != null)
                        dateInfo = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }

                final TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);

                final TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is 1-based; index 0 in a 12-item playlist reads as 1 of 12.
                    final String tracknum = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(tracknum);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateInfo != null && dateInfo.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateInfo);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    if (description != null)
                        descriptionTextView.setText(description);
                    else
                        descriptionTextView.setText(getString(R.string.no_description));
                }

                // With the artist a fixed empty string, the else branch runs and all three artist
                // views are hidden.
                final String artist = "";
                final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                final View artistLineView = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Status and stored position come from the cache first; the service state below
                // can then override them.
                updateCacheStatus(audioItem.uri);
                updateCacheProgress(audioItem.uri);

                // A zero or negative duration leaves the previous total time and seek bar max in
                // place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormat.formatDuration(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // Menus depend on trackIndex, so they are refreshed after it changes.
                updateGotoMenu();
                updateDownloadMenu();

                // Mirrors the handling of a STATE_CHANGED broadcast, so a freshly shown track
                // matches the live playback state.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        // Cache status wins over PLAYING, so a cached or downloaded file keeps its
                        // own label.
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null && ai.isRemote()) {
                                // "Buffering" appears only for remote items that are not cached or
                                // when the cache is unbound.
                                if (audioCache == null || !audioCache.isCached(ai.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                AppHelper.getLabel(this, podcastId);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on and whatever its
     * state.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache is unbound.
     */
    private boolean isQueuedOrDownloading(final String url)
    {
        if (audioCache != null) {
            final CacheItem.CacheStatus status = audioCache.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                return true;
        }
        return false;
    }

    /**
     * True when the service holds this playlist and is on the shown track; its play state is not
     * checked.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty never matches, so an empty URL from getCurrentUrl cannot match an empty extra.
     */
    private boolean isCurrentFile(String url)
    {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Pauses only when the service is on the shown track of this playlist; otherwise the tap does
     * nothing.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            boolean playing = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                playing = true;
            if (playing) {
                // The cache is marked PAUSED before the service receives the PAUSE action.
                if (audioCache != null)
                    audioCache.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
                startService(new Intent("com.mivorio.dev459376.app653025.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Shows free text, unlike setStatusText, which shows a status label.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns 0 when the seek bar is missing.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    private void updateCacheStatus(String url)
    {
        if (audioCache != null)
            setStatusText(audioCache.getStatus(url));
    }

    /**
     * Returns "" when there is no playlist or no track is shown.
     */
    private String getCurrentUrl()
    {
        // Starts empty so callers comparing broadcast URIs never match when nothing is shown.
        String currentUrl = "";
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                currentUrl = audioItem.uri;
        }
        return currentUrl;
    }

    /**
     * Only positive stored positions are applied; 0 leaves the bar and time label untouched.
     */
    private void updateCacheProgress(String url)
    {
        if (audioCache != null) {
            final int seekPosition = audioCache.getProgress(url);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.formatTime(seekPosition));
            }
        }
    }

    /**
     * Go to current track is offered only when the service is bound, a track is shown, the service
     * holds this playlist and its current index differs from the shown one.
     */
    private void updateGotoMenu()
    {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean make_visible = true;
            if (audioService == null || trackIndex == -1)
                make_visible = false;
            else if (!isPlaylistPlaying())
                make_visible = false;
            else if ((playlist != null &&  playlist.getCurrentIndex() == trackIndex))
                make_visible = false;
            // The menu is invalidated only when the visibility actually changes.
            if (visible != make_visible) {
                gotoTrackItem.setVisible(make_visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(totalTime);
    }

    /**
     * Incrementally updates the download, cancel and delete items, invalidating the menu only if
     * one changed; without cache or playlist all three are hidden.
     */
    private void updateDownloadMenu()
    {
        boolean changed = false;
        if (audioCache != null && playlist != null) {
            final String fileUrl = getCurrentUrl();

            final AudioItem audioItem = playlist.getItem(trackIndex);
            boolean visible = false;
            // Download and cancel are possible only for remote items that are not cached yet.
            if (audioItem != null && audioItem.isRemote() && !audioCache.isCached(fileUrl))
                visible = true;

            if (downloadItem != null) {
                boolean old_visible = downloadItem.isVisible();
                boolean make_visible = false;
                if (visible && canDownloadFile(fileUrl))
                    make_visible = true;
                if (old_visible != make_visible) {
                    downloadItem.setVisible(make_visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean old_visible = cancelDownloadItem.isVisible();
                boolean make_visible = false;
                if (visible) {
                    if (audioCache != null) {
                        final CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
                        // Cancel is shown here only while DOWNLOADING, whereas
                        // onPrepareOptionsMenu also shows it for QUEUED.
                        if (status == CacheItem.CacheStatus.DOWNLOADING)
                            make_visible = true;
                    }
                }
                if (old_visible != make_visible) {
                    cancelDownloadItem.setVisible(make_visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean old_visible = deleteItem.isVisible();
                boolean make_visible = false;
                // Delete is shown for remote items with a cached file.
                if (audioItem != null && audioItem.isRemote() && audioCache.isCached(getCurrentUrl()))
                    make_visible = true;
                if (old_visible != make_visible) {
                    deleteItem.setVisible(make_visible);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String currentTime)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(currentTime);
    }

    /**
     * Looks the seek bar up if needed, then zeroes it and the time label.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Pulls position, duration and play state from the service into the seek bar, times and
     * buttons, and reattaches the seek listener.
     */
    private void syncWithService()
    {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playing = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                playing = true;
            // Live values are used only when the service is prepared on the shown track; otherwise
            // the cache's saved position is shown.
            if (audioService.isPrepared() && playing) {
                // Replaces the max from showTrack with the service's own duration.
                seekBar.setMax(audioService.getDuration());
                final int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormat.formatTime(duration));
                }
                else
                    setTotalTime("0:00");

                // Starts the one-second progress ticks; progressUpdater keeps rescheduling itself
                // while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if (audioCache != null && audioItem != null) {
                    final int seekPosition = audioCache.getProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without cache or item, the bar is zeroed but the time label is left alone.
                    seekBar.setProgress(0);
                }
            }
            // A fresh listener is attached on every sync; it reads the shared fields, so earlier
            // listeners are simply replaced.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Programmatic updates, such as those from progressUpdater, are ignored so
                    // they never cause seeks.
                    if (!fromUser)
                        return;
                    if (audioService != null) {
                        boolean playing = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            playing = true;
                        // Seeks only when the shown track is loaded; otherwise the position is
                        // just stored so the next play sends it as SEEK_TO.
                        if (playing)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.formatTime(progress));
                        // The position is saved per URL, so leaving the screen and returning
                        // resumes from it.
                        if (audioCache != null)
                            audioCache.setProgress(getCurrentUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Shows the pause button only when the service is playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Refreshes the seek bar and time once a second while playing; when paused it updates once and
     * stops, and it stops at once if the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar == null || audioService == null)
                return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playing = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                    playing = true;
                // While another track plays, the bar is left alone, but the ticks continue.
                if (playing) {
                    final int currentTime = audioService.getPosition();
                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.formatTime(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Rescheduling on the seek bar ties the ticks to that view's message queue.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reacts to playback state, position, track and error broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE");
                final int playertype = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev459376.app653025.extra.CURRENT_ITEM");

                // Applies the state only for player type 2 when the service's item is this
                // playlist's current item and that item is the shown track.
                if (playertype == 2 && (playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem()))) {
                    // The STATE extra must be the exact name of a PlaybackState constant for
                    // valueOf to succeed.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null && ai.isRemote()) {
                                if (audioCache == null || !audioCache.isCached(ai.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Going to Playing can change whether the shown track is the current one, so
                    // the goto item is rechecked.
                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateGotoMenu();
                }
                else {
                    // Any other player or track resets this screen to an idle look.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILE");
                // Only the shown file's positions move the bar; each one is also stored as the
                // cached progress.
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    }
                    if (audioCache != null)
                        audioCache.setProgress(file, seekPosition);
                }
            }
            else if ("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen.
            }
            else if ("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; a repeat of the current index is skipped.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                    showTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev459376.app653025.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private void startBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stopping forces the label visible because a blink tick may have left it INVISIBLE; nothing
     * happens until timeCurrent has been looked up.
     */
    private void stopBlink()
    {
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // Uses the preferred mode rather than always streaming.
            playWithMode(playbackMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible; it does nothing
     * until the label has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (timeCurrent != null) {
                if (blinkVisible)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the layout through setContentView(), so the views below exist from
        // here on.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24666_activity_title);

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Both buttons and their container get a context menu with the full set of episode
            // actions.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        // Resolved only once per instance.
        if (podcastId == -1)
            podcastId = AppHelper.getIdentifier(this, "com.mivorio.dev459376.app653025.Podcast24666");
        if (savedInstanceState != null) {
            // The saved index is restored before the playlist is loaded; onStart then shows it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24666_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the initial tint from the theme; onToolbarSwatchReady may later replace it.
        applyTint(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the episode actions for the shown track; item IDs 11 to 19 match the cases in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // Remote items not yet cached get download, cancel and stream choices; every other
                // item gets play, pause and stop.
                if (audioItem != null && audioItem.isRemote() && !audioCache.isCached(getCurrentUrl())) {
                    if (downloadsEnabled && canDownloadFile(getCurrentUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is hidden when the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean collision = false;
                    if (audioCache != null) {
                        final CacheItem.CacheStatus status = audioCache.getStatus(getCurrentUrl());
                        if (status == CacheItem.CacheStatus.STREAMING ||
                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.PAUSED)
                            collision = true;
                    }
                    if (!collision) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop appear only when the service is on the shown track, with
                    // pause needing it to be playing.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                    else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered only when the seek bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete appears for any cached file here, local or remote.
                if (audioCache.isCached(getCurrentUrl()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the action chosen in the context menu; unknown IDs go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
        case 15: // play
            playWithMode(playbackMode);
            handled = true;
            break;
        case 14: // stream
            // Streams whatever playbackMode is set to.
            playWithMode(PlayMode.STREAM);
            handled = true;
            break;
        case 16: // pause
            if (isCurrentTrackPlaying())
                pausePlayback();
            handled = true;
            break;
        case 17: // stop
            // Stop acts when the service holds this playlist, even if it is on another track.
            if (isPlaylistPlaying())
                startService(new Intent("com.mivorio.dev459376.app653025.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            handled = true;
            break;
        case 18: // rewind
            // Rewinds the service's current item, which may differ from the shown track; the seek
            // bar resets only when the shown track is the one playing.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                        audioCache.setProgress(audioItem.uri, 0);
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            handled = true;
            break;
        case 11: // download and play
            // Without a bound cache, the same request goes to the cache service as an intent whose
            // AUTOPLAY matches download's third argument.
            if (audioCache != null)
                audioCache.download(getCurrentUrl(), false, true);
            else {
                final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", true);
                startService(intent);
            }
            handled = true;
            break;
        case 12: // download only
            if (audioCache != null)
                audioCache.download(getCurrentUrl(), false, false);
            else {
                final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
                startService(intent);
            }
            handled = true;
            break;
        case 13: // cancel download
            // Cancel needs a bound cache; otherwise the item only counts as handled.
            if (audioCache != null)
                audioCache.cancelDownload(getCurrentUrl());
            handled = true;
            break;
        case 19: // delete
            if (audioCache != null)
                audioCache.deleteCachedFile(getCurrentUrl());
            else {
                final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
            handled = true;
            break;
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Captures the menu items for later visibility updates and shows share as an action icon only
     * when sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        // Finishes through the base class overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every item's visibility each time the menu is prepared, instead of relying on the
     * incremental updaters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    playing = true;
                int currentTrackIndex = playlist.getCurrentIndex();
                // Goto is visible when this playlist is in the service and its current index is
                // set and differs from the shown one.
                gotoTrackItem.setVisible(playing && (currentTrackIndex != -1 && currentTrackIndex != trackIndex));
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // All three download items are hidden when downloads are disabled or the cache or playlist
        // is missing.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            final String fileUrl = getCurrentUrl();

            final AudioItem audioItem = playlist.getItem(trackIndex);
            boolean visible = false;
            if (audioItem != null && audioItem.isRemote() && !audioCache.isCached(fileUrl))
                visible = true;

            if (downloadItem != null)
                downloadItem.setVisible(visible && canDownloadFile(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCache.isCached(getCurrentUrl()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, navigation, stop, rewind, download, cancel, delete and preferences from the
     * options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String title = "";
                final String activityTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        final String episodeNumber = audioItem.episodeNumber;
                        final String season = audioItem.season;
                        final String date = audioItem.date;
                        boolean featEpisodeNumber = false;
                        if (episodeNumber != null && episodeNumber.length() > 0)
                            featEpisodeNumber = true;
                        boolean featSeason = false;
                        if (season != null && season.length() > 0)
                            featSeason = true;
                        boolean featDate = false;
                        if (date != null && date.length() > 0)
                            featDate = true;
                        // The info in parentheses joins what exists in the order episode, season,
                        // date; for example, episode "5", season "2" and no date gives "Intro (5,
                        // 2)" followed by a space and the URI.
                        boolean hasInfo = featEpisodeNumber || featSeason || featDate;
                        if (hasInfo) {
                            String info = "";
                            if (featEpisodeNumber) {
                                info += episodeNumber;
                                if (featSeason)
                                    info += ", " + season;
                                if (featDate) {
                                    final Date episodeDate = DateParser.parse(date);
                                    // A date that fails to parse is silently left out, so the info
                                    // can end up with no date part.
                                    if (episodeDate != null)
                                        info += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (featSeason) {
                                info += season;
                                if (featDate) {
                                    final Date episodeDate = DateParser.parse(date);
                                    if (episodeDate != null)
                                        info += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (featDate) {
                                final Date episodeDate = DateParser.parse(date);
                                if (episodeDate != null)
                                    info += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += " (" + info + ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    }
                }
                else
                    title = activityTitle;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                final int currentTrack = playlist.getCurrentIndex();
                // -1 means the playlist has no current track.
                if (currentTrack != -1)
                    showTrack(currentTrack);
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.stop:
            if (isPlaylistPlaying())
                startService(new Intent("com.mivorio.dev459376.app653025.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            handled = true;
            break;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                // Like the rewind context item: it rewinds the service's current item and resets
                // the bar only when the shown track is playing.
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                        audioCache.setProgress(audioItem.uri, 0);
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            handled = true;
            break;
        case R.id.download:
            // Download without autoplay, the same as context item 12.
            if (audioCache != null)
                audioCache.download(getCurrentUrl(), false, false);
            else {
                final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
                startService(intent);
            }
            handled = true;
            break;
        case R.id.cancel_download:
            if (audioCache != null)
                audioCache.cancelDownload(getCurrentUrl());
            handled = true;
            break;
        case R.id.delete:
            if (audioCache != null)
                audioCache.deleteCachedFile(getCurrentUrl());
            else {
                final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown index for recreation; onCreate reads it back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows a track, reads the play mode, binds both services, registers the
     * receivers and syncs the UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24666_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored index takes precedence; otherwise the launching intent's TRACK_INDEX is
            // used.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor binding, so repeated onStart calls without an onStop
        // do not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 2 is sent only through bindService here;
            // startPlayback later calls startService.
            Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so a broadcast with categories matches only if
            // those categories are part of this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app653025.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheReceiver, filter);
        }
        // Called before either connection arrives; with no service it only looks up the seek bar
        // again.
        syncWithService();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers and drops cached views,
     * undoing onStart so the next start rebinds cleanly.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving happens before unbinding; with no bound cache, the save goes to the service as an
        // intent.
        if (audioCache != null)
            audioCache.saveCache("Podcast24666_cache.dat");
        else {
            final Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", "Podcast24666_cache.dat");
            startService(intent);
        }
        // Unbinds even if only binding was in progress, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cleared so later lookups fetch the views again after the screen restarts.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // Stores the new intent so later getIntent calls, such as in onStart, read its extras.
            setIntent(intent);
            final Playlist currentPlaylist = Podcast24666_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the current one.
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown track unchanged.
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

}
