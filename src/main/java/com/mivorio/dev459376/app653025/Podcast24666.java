/*
 * Shows a podcast episode list in a RecyclerView and acts as the front end for three services: a
 * bound audio player, a bound download cache and a playlist manager that is driven by started
 * intents. The playlist is either built at once from resource arrays or loaded or expanded by the
 * playlist manager, which reports back through broadcasts. Each receiver then adopts the manager's
 * current playlist, hands it to the player when the player holds no list or the same one, and
 * refreshes the adapter. onStart binds both services and registers four receivers, and onStop
 * undoes each of these, so broadcasts reach this screen only between those two calls. A background
 * task keeps the cache service's per-item status in line with the files on disk and with what the
 * player is doing, while menus and buttons send play, download, delete, share and ringtone
 * requests.
 */
package com.mivorio.dev459376.app653025;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons, as the row-click listener that opens the
 * episode screen, and as the builder of each row's context menu, whose group ids are decoded again
 * in onContextItemSelected.
 */
public class Podcast24666 extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener {

    /**************************************************************************************
     *
     *    INNER CLASSES
     *
     *************************************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the player holds the same playlist as this screen, so
         * playback of another list never moves this screen's seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row so that each re-bound row can show the new
                    // play, pause or stop state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop. Positions are in the same units
                    // TimeFormat.formatTime takes.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", 0);
                        // The maximum is reset from the player's current duration on each position
                        // update, so after a track change to a different length the bar is
                        // rescaled before the new progress is applied.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.formatTime(pos));
                    }
                } else if ("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // No action required
                } else if ("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED".equals(action)) {
                    // No action required
                } else if ("com.mivorio.dev459376.app653025.broadcast.ERROR".equals(action)) {
                    // Update the status display
                    String message = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it is. setTitleText also stores the text
                    // in statusText, which onSaveInstanceState keeps across recreation.
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the cache service's broadcasts. Status changes redraw the rows, finished or
         * already-present downloads may start playback, deletions of this list's files raise a
         * toast, and loading this screen's cache file re-runs the synchroniser.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // We need to update the indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The FROM_URI extra is matched by address against this playlist through
                // indexOf(String), so downloads that belong to other lists fall through at the -1
                // check.
                String path = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    int pos = playlist.indexOf(path);
                    if (pos != -1) {
                        // See if the item is supposed to be autoplayed.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
                        // AUTOPLAY is true only for downloads that were requested as
                        // download-and-play, for example context action 11, which sends it with
                        // the started DOWNLOAD intent.
                        if (autoPlay) {
                            // The player is given this playlist first, so that the TRACK_INDEX in
                            // the PLAY intent below refers to positions in this list.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // The PLAY intent is started even when the player is not bound yet.
                            // startAudioService then binds it, unless it is already bound or a
                            // bind is pending.
                            Intent playIntent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null,
                                    Podcast24666.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    int pos = playlist.indexOf(path);
                    if (pos != -1) {
                        // We need to let the user know
                        Toast.makeText(Podcast24666.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILENAME");
                // Only the LOADED broadcast for this screen's own cache file counts.
                // cacheConnection asks for that file with requestFile(CACHE_FILENAME) as soon as
                // the service connects.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    // The cache file list is loaded; re-run the cache synchronizer.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED".equals(action)) {
                // No action required
            } else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR".equals(action)) {
                // Display the message if possible.
                String message = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24666.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager's results. A loaded or expanded list replaces the
            // shown one, a failed load starts an expansion, and an expansion error hides the
            // refresh spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player's list with the
                // list shown so far. For example, if the player is busy with another podcast the
                // flag is false, and that podcast is left alone.
                boolean playerRequiresUpdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each load resets repeat to OFF, while shuffle is carried over from the list
                // shown before, or from the player, or defaults to sequential.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands its result over through a static getter, not through the
                // broadcast intent; a null result leaves the current list and the menu untouched.
                Playlist loadedList = Podcast24666_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the adapter is refreshed. It may copy the player's
                    // current index and playback state into the new list, so the rows bind with
                    // the right highlighted track.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Save the current list to a standard location, overwriting any
                    // previously saved list.
                    savePlaylist();
                    if (playerRequiresUpdate) {
                        // Update audioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The menu is rebuilt so that onPrepareOptionsMenu can re-evaluate whether "go
                    // to current track" should be visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand fresh list
                expandPlaylist();
            } else if ("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for PLAYLIST_LOADED, but with no save here, because
                // expandPlaylist asks the manager to save by itself through SAVE_AFTER_EXPANDING.
                boolean playerRequiresUpdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedList = Podcast24666_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playerRequiresUpdate) {
                        // Update audioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is cleared whether or not the manager returned a list, so a null
                // result does not leave the refresh item busy.
                hideRefreshProgress();
            } else if ("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required
            } else if ("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that matches
                // no constant, so the extra must carry an exact enum name. Only ERROR_EXPANDING
                // has any effect.
                String statusName = intent.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the "refresh in progress" spinner.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and changes only the cache service. It clears downloaded flags
     * whose files are gone, re-queues stale queued downloads, and rewrites PLAYING, STREAMING and
     * PAUSED marks from the player's state. It returns Boolean true when any of these changed, so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The list as it was at the start; the main thread may replace the field meanwhile.
            final Playlist playlist = Podcast24666.this.playlist;
            boolean found = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and the re-queue interval are read once per run, so the
                // whole pass uses one consistent answer.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean intervalsHavePassed = StorageUtils.isRequeueIntervalElapsed();
                if (audioService != null) {
                    // For a list the player is not holding, an empty placeholder item stands in
                    // for the current track, so the loop can call matches without a null check.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrackItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so that cancel(true) from onStop ends the pass at
                        // the next item.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrackItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is kept only if storage is available and the
                                // file exists. For example, if the user deleted the file,
                                // isDownloadPresent returns false and the item is marked as not
                                // downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && isDownloadPresent(uri))) {
                                    // This file thought to be downloaded, cannot be confirmed.
                                    // Mark it as not downloaded.
                                    audioCacheService.setDownloaded(uri, false);
                                    found = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED items are sent to download again only after the re-queue
                                // interval has passed, and only for downloadable items that are
                                // not live streams. The arguments are the same as for the plain
                                // download menu action.
                                if (intervalsHavePassed
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Re-queue the download.
                                            audioCacheService.download(item.uri,
                                                    false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Another playlist or another track is playing,
                                    // so we must stop this track
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    found = true;
                                }
                            }
                            // (Re-)evaluate the status, if the audioservice
                            // is playing this playlist and this track
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Streaming playback is told apart from playing a local copy, so
                                // the row can show which of the two is happening.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                        found = true;
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                        found = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    // Our internal audioservice is not running.
                    // All we can do is notice files that the user may have deleted directly.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)
                                    && audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && isDownloadPresent(uri))) {
                                // This file thought to be downloaded, cannot be confirmed.
                                // Mark it as not downloaded.
                                audioCacheService.setDownloaded(uri, false);
                                found = true;
                            }
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask type passes its result as an Object to
            // onPostExecute.
            return Boolean.valueOf(found);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or a pass that changed nothing skips the redraw; recyclerView is
            // checked because the view may already be gone.
            Boolean found = (Boolean)result;
            if (!isCancelled() && found && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Force an update, as we probably just changed some
                    // things awaiting display.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty on purpose: a cancelled pass needs no cleanup, since onStop has already dropped
         * the reference.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart so the ringtone service's result broadcasts have a receiver. Both
     * results are ignored, and the service's own behaviour decides what the user sees.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev459376.app653025.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }


    /**************************************************************************************
     *
     *    CONSTANTS
     *
     *************************************************************************************/

    private final static int ACTION_SET_RINGTONE = 1;
    /**
     * Together with ACTION_SET_RINGTONE, these codes serve as pendingRequestCode values and as
     * permission request codes, and onRequestPermissionsResult switches on them. -1 means that no
     * request is pending.
     */
    private final static int ACTION_SET_NOTIFICATION = 2;
    private final static int ACTION_SET_ALARM = 3;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the maximum age of a saved playlist when
     * loading.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24; // time units are milliseconds

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO_DIALOG = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Compared against the FILENAME extra of the cache service's LOADED broadcast to recognise
     * this screen's own cache index.
     */
    private static final String CACHE_FILENAME = "Podcast24666_cache.dat";
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three
     * operate on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24666_playlist.json";



    /**************************************************************************************
     *
     *    INSTANCE FIELDS
     *
     *************************************************************************************/
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it from the theme, and the share text uses it to
     * pick a share name.
     */
    int toolbarSwatch = -1;
    /**
     * With pendingItemId, holds the ringtone action and list index across the write-settings
     * screen and the permission dialogs. Both return to -1 when the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * The last text passed to setTitleText, saved and restored so that an error message survives
     * recreation.
     */
    private String statusText;
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so quick taps on repeat replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int cachedFlags = -536870913;
    private int cachedMask = -536870913;

    /**
     * The bound and binding flags together stop a second bind while one is pending, and let onStop
     * unbind in either state.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * The synchroniser that is running or last started; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The same bound and pending pair as for the cache service, set by startAudioService and
     * playTrack and cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The context actions in groups 1 to 3 (ringtone, notification, alarm) act only while these
     * flags are true; shareEnabled gates group 4 and the menu's share entry.
     */
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible action
     * or removed.
     */
    private boolean showShareAction = false;
    /**
     * Toggled on each blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up again in each onStart and nulled in onStop, which is why the position receiver
     * checks it for null.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * True while the track-info dialog is meant to be showing. It is saved with the instance state
     * and cleared by the dialog's OK or cancel.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Vertical scroll of the track-info text. It is saved in onSaveInstanceState, restored by a
     * posted scrollTo, and reset to 0 for each newly fetched dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched. When non-null it is saved as a parcelable, and
     * onCreate then asks for a playlist of maximum age 0.
     */
    AudioItem pendingTrackItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown. It may be replaced by the player's own instance on connect, or by the
     * manager's list after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Null whenever the refresh item is absent, in which case showRefreshProgress only records a
     * request through progressStarted.
     */
    private MenuItem refreshMenuItem;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean progressStarted; // indicates whether to start progress when the action is ready
    /**
     * When true, the next connect or adapter refresh starts the first track and then clears the
     * flag.
     */
    private boolean resumeOnConnect;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch, kept so that the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Address of a stream whose info should not be fetched again. It is volatile because
     * background work may read it, and it is saved with the instance state.
     */
    volatile String lastBadHtml;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheStore cacheIndex;
    private int displayRotation = -1;


    /**************************************************************************************
     *
     *    STATIC FIELDS
     *
     *************************************************************************************/
    private static boolean showDownloadOptions = true;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();



    /**************************************************************************************
     *
     *    UTILITY CLASSES
     *
     *************************************************************************************/
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time label according to blinkVisible and then flips it,
            // so successive ticks alternate. Nothing changes while the label has not been looked
            // up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**************************************************************************************
     *
     *    ContextMenuListener IMPLEMENTATION
     *
     *************************************************************************************/
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // An out-of-range index or a missing playlist leaves the menu empty, without even the
        // share entry.
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return; // Nothing to do
        }
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Every option except share needs the cache service. If it is not bound, only share may be
        // added.
        if (audioCacheService != null) {
            // Downloadable items that are not local files and not cached yet
            // get the download and stream options.
            if (item != null && item.isDownloadable() && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri)) {
                if (showDownloadOptions) {
                    String addr = item.uri;
                    // notQueued is true unless the item is already queued, downloading, downloaded
                    // or playing. For example, an item that is only streaming still gets Download,
                    // but not Download and play, because of the STREAMING check below.
                    boolean notQueued = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(addr);
                        if (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            notQueued = true;
                        }
                    }
                    if (notQueued) {
                        // If not currently streaming
                        if (audioCacheService.getStatus(item.uri)
                                != CacheItem.CacheStatus.STREAMING) {
                            // The group id carries the action (11 download and play, 12 download,
                            // 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
                            // delete, 4 share). The item id carries the list index, which
                            // onContextItemSelected reads back as trackId.
                            menu.add(11, listIndex, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, listIndex, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                String downloadAddr = item.uri;
                boolean downloading = false;
                if (audioCacheService != null
                        && audioCacheService.getStatus(downloadAddr) == CacheItem.CacheStatus.DOWNLOADING) {
                    downloading = true;
                }
                // This file is currently being downloaded, offer to cancel it.
                if (downloading) {
                    menu.add(13, listIndex, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                String streamAddr = item.uri;
                boolean notPlayingYet = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(streamAddr);
                    if (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        notPlayingYet = true;
                    }
                }
                if (notPlayingYet) {
                    menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // playNow means the player holds this playlist and this row is the list's current
                // index; only then do pause, stop and rewind act on live playback.
                boolean playNow = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(listIndex);
                if (playNow && audioService.isPlaying()) {
                    menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (playNow && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Paused or stopped, but past the beginning
                    menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch covers items that are local, cached or not downloadable, so they are
                // played straight away and never offered a download.
                boolean playNow = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(listIndex);
                // Uses the state recorded on the playlist, which syncPlaylist copies from the
                // player, rather than asking the player itself.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is shown unless this row is the current track and the list is in the
                // Playing state.
                if (!playNow || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, listIndex, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (playNow) {
                    // Pause is also offered while the track is preparing, so a start can be held
                    // before audio begins.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    // Paused or stopped, but past the beginning
                    menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // See if we can delete this file
                if (item != null) {
                    // Delete appears only for items the cache service reports as cached, which it
                    // removes through deleteCachedFile.
                    if (audioCacheService.isCached(item.uri)) {
                        menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
        // Share is added for every valid row, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**************************************************************************************
     *
     *    MivorioActivity IMPLEMENTATION
     *
     *************************************************************************************/
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // -1 means no swatch was found, and the stored toolbar colour is then left as it was.
        if (swatch != -1) {
            this.toolbarColor = swatch;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared static checker using the
        // key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**************************************************************************************
     *
     *    OnClickListener IMPLEMENTATION
     *
     *************************************************************************************/
    @Override
    public void onClick(View view) {
        // Play, pause and stop go through startService with the player's own action strings, while
        // previous and next act on the player only when it holds this list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The player is handed this list before PLAY, so TRACK_INDEX points into it. The
                // index is the list's current one, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the player is on this list, the service changes track. Otherwise only the
                // list's own cursor moves and the rows redraw, and no playback starts.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle is toggled on the in-memory list only; unlike repeat, it is not passed
                // to the player or written to preferences.
                String message;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the cycle starts from OFF, so the first tap sets ONE_TRACK on the
                // player and in preferences.
                String message = null;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**************************************************************************************
     *
     *    ItemClickListener IMPLEMENTATION
     *
     *************************************************************************************/
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, which covers the -1 that the adapter can report for a
        // row without a position.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast24666_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The episode screen gets this exact instance through the manager's static holder
            // rather than through the intent.
            Podcast24666_PlaylistManager.setCurrentPlaylist(playlist);
            // An interstitial may be shown first, and ActivityStarter then opens the episode
            // screen.
            AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }


    /**************************************************************************************
     *
     *    ACTIVITY LIFECYCLE IMPLEMENTATION, SAVED STATE AND FIELDS
     *
     *************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is expected to set the content view, since the recycler is looked up
        // right after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24666_activity_title);
        // Set up the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter changes its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarSwatch == -1) {
            toolbarSwatch = AppHelper.resolveThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the info progress dialog was up. It makes the playlist
            // request below ask for a maximum age of 0.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        resumeOnConnect = false;
        // When the manager is idle, an expandable list is requested from the saved file and
        // arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, while a fixed list is
        // built here at once.
        if (!Podcast24666_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24666_track_types, R.array.Podcast24666_track_files);
            if (playlistExpandable) {
                // Try to load a saved playlist
                refreshNeeded = true;
                // A saved list up to 86,400,000 ms old is accepted. The age drops to 0 while the
                // track-info dialog is open or being prepared, and the manager applies the limit.
                long maxAge = ONE_DAY;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built from the four resource arrays with manual order, the
                // current shuffle mode, repeat off and the episode screen as its detail activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast24666/podcast_playlist_653025_459376_24666";
                expander = expander.loadResources(this, R.array.Podcast24666_track_files,
                        R.array.Podcast24666_track_titles, R.array.Podcast24666_track_descriptions,
                        R.array.Podcast24666_track_types);
                expander.orderMode = Playlist.Ordering.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev459376.app653025.Podcast24666_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is already loading or expanding, for example after a rotation, no
            // new request is sent. The flags are recomputed only on a fresh start, and the spinner
            // shows until the result broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24666_track_types, R.array.Podcast24666_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean loading = Podcast24666_PlaylistManager.isLoadingOrExpanding(this);
            if (loading) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load banner ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-null pending item is stored, so a restore without the key leaves
        // pendingTrackItem null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured so that onPrepareDialog can restore it after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback state on each pause; refreshAdapter
        // scrolls back to that row.
        savePlaylistState();
        this.configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists resync on restart, following the manager's recorded status:
        // EXPANDED triggers a new expansion, SAVED a reload of a list up to one day old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast24666_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on each start, so preference changes made elsewhere
        // take effect when the user returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Looked up again on each start, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Bind to the audio service
        startAudioService();
        // Connect to the AudioCacheService
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            bindService(new Intent("com.mivorio.dev459376.app653025.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Our AudioCacheServiceReceiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added, so broadcasts must carry that category or none to pass
            // the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Our AudioServiceReceiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev459376.app653025.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        // Our SetRingtoneReceiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev459376.app653025.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        // Our Playlist Manager Receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager reports it as saved already.
        if (playlistExpandable && !Podcast24666_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        // Cancelling stops the synchroniser before the cache service binding it uses is released
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a pending bind, and both flags are reset. audioService itself is
        // kept until onDestroy.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // The adapter drops its reference to the cache service before the binding is released.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // Make sure the adapter nulls its reference to the service.
            adapter.setCache(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setTitleText looks the title view up again on next use, so nulling it here is enough.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, so its listener does not post into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**************************************************************************************
     *
     *    ACTIVITY LAYOUT IMPLEMENTATION
     *
     *************************************************************************************/
    @Override
    protected void setContentView() {
        // The layout must contain the recycler, seek bar, title, time and ad container views that
        // are looked up by id elsewhere in this class.
        setContentView(R.layout.audio_main);
    }


    /**************************************************************************************
     *
     *    DIALOG IMPLEMENTATION
     *
     *************************************************************************************/
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs
        // before every show.
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a closed dialog is not saved
                            // as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                result = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears the pending item and removes the
                        // dialog, so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progDialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each show of a managed dialog, so the info view is refilled from the
        // trackInfo fields every time.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                // Populate the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Populate the artist, if it exists
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Populate the album, if it exists
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Populate the year, if it exists
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Populate shoutcast info, if it exists
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Populate the description, if it exists
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the text has a
                        // height; trackInfoScrollY holds either the restored value or 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem, which context
            // action 6 or restored state has set.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A live stream is queried for stream status unless its address equals
                // lastBadHtml, in which case the item is shown at once with an empty status.
                if (trackItem.type.isLiveStream()) {
                    // Set up to receive the TrackInfoTask callback
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastStatus status) {
                                showTrackInfo(trackItem, status);
                            }
                        };
                        ShoutcastInfoTask t = new ShoutcastInfoTask(listener);
                        // Stored in pendingTask, so the dialog's cancel or onDestroy can stop it.
                        pendingTask = t;
                        t.execute(trackItem.uri);
                    } else {
                        // Try to show what we've been given.
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }
                } else {
                    // Set up to receive the TrackInfoTask callback
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastStatus status) {
                            showTrackInfo(trackItem, status);
                        }
                    };
                    // Asset items are opened from the APK, with the playlist folder as a prefix
                    // when set. For example, folder "audio" and address "ep1.mp3" open
                    // "audio/ep1.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask t = new AssetInfoTask(listener);
                        pendingTask = t;
                        try {
                            String path = trackItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            t.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared, and a
                            // posted runnable removes the progress dialog and shows the address as
                            // the title.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTitleText(trackItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is passed to FileInfoTask by its address.
                        FileInfoTask t = new FileInfoTask(listener);
                        pendingTask = t;
                        t.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The dialog is removed by a
                // posted runnable, which runs after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }


    /**************************************************************************************
     *
     *    (MENU METHODS AND FIELDS)
     *
     *************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh and share entries are removed or kept according to the current flags, so
        // each invalidation rebuilds them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If a spinner was requested before the menu existed, progressStarted is set, and it is
        // shown now that refreshMenuItem is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to the base overload, which may add its own entries.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share: {
                // The text is built from the player's now-playing title and the current address.
                // For example "Ep 1" and "ep1.mp3" give the listening_to text followed by "
                // ep1.mp3". Without a playing track, the list's current item is used; with nothing
                // at all, the share name is used.
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no_track string marks an empty now-playing text, so it is not shared
                        // as a title.
                        if (trackTitle.equals(getString(R.string.no_track))) {
                            // ignore this as it is a placeholder only
                        } else {
                            info = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If we have nothing, build a simple message.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppHelper.getShareName(this, toolbarSwatch));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position and state are saved before the expansion replaces the list.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            // These two cases leave handled false, so the selection is passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Opens the episode screen only when the player holds this list and the list has a
            // current index. Unlike onItemClick, no interstitial is shown.
            case R.id.goto_current_track: {
                Toast errorToast = null;
                if (playlist == null || audioService == null) {
                    errorToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                } else {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackId = playlist.getCurrentIndex();
                    if (!isOurPlaylist || trackId == -1) {
                        errorToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    } else {
                        Intent intent = new Intent(this, Podcast24666_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackId);
                        Podcast24666_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (errorToast != null) {
                    errorToast.show();
                }
                handled = true;
                break;
            }
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same test as the goto handler: the item is visible only when the player holds this list
        // and the list has a current index.
        MenuItem goItem = menu.findItem(R.id.goto_current_track);
        if (goItem != null) {
            if (playlist != null && audioService != null) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackId = playlist.getCurrentIndex();
                if (!isOurPlaylist || trackId == -1) {
                    goItem.setVisible(false);
                } else {
                    goItem.setVisible(true);
                }
            } else {
                goItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the list index that onCreateItemContextMenu stored, and the group id
        // picks the action.
        int trackId = item.getItemId();
        if (trackId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (groupOneEnabled) {
                        // Ringtone actions first need permission to change system settings; only
                        // then is the storage permission requested, and both paths continue with
                        // the same action code and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_RINGTONE, trackId);
                        } else {
                            requestWriteSettings(ACTION_SET_RINGTONE, trackId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (groupTwoEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_NOTIFICATION, trackId);
                        } else {
                            requestWriteSettings(ACTION_SET_NOTIFICATION, trackId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (groupThreeEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_ALARM, trackId);
                        } else {
                            requestWriteSettings(ACTION_SET_ALARM, trackId);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppHelper.getShareName(this, toolbarSwatch));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6: {
                    // Show the track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stream and play both go through playTrack, so the player decides from the item
                // whether to stream it.
                case 14:
                    playTrack(trackId);
                    handled = true;
                    break;
                case 15:
                    playTrack(trackId);
                    handled = true;
                    break;
                // Download and play goes through a started DOWNLOAD intent when the cache service
                // is not bound, and through a direct call otherwise. Either way the result comes
                // back as a DOWNLOADED broadcast that starts playback. Live streams are excluded.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", true);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as download and play, but with AUTOPLAY false, so the finished download
                // does not start playback.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Pause and stop act only when this row is the current track of the player's list,
                // so a stale menu on another row sends nothing.
                case 16: {
                    boolean talking = false;
                    if (audioService != null && playlist != null) {
                        talking = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackId);
                        if (talking) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    boolean talking = false;
                    if (audioService != null && playlist != null) {
                        talking = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackId);
                        if (talking) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // For the playing track, rewind seeks the player to 0 and clears the saved
                // position. For any other row, only the saved position is reset, which playTrack
                // would otherwise resume from.
                case 18: {
                    boolean changed = false;
                    boolean talking = false;
                    if (audioService != null && playlist != null) {
                        talking = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackId);
                        if (talking) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackId), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackId), 0);
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Force an update as we may have changed
                            // something awaiting display.
                            adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletion goes through a started DELETE intent when the cache service is not
                // bound; the DELETED broadcast later shows a toast if the file belongs to this
                // list.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled ||  super.onContextItemSelected(item);
    }


    /**************************************************************************************
     *
     *    CUSTOM CLASS FIELDS
     *
     *************************************************************************************/
    private final Handler uiHandler = new Handler();
    /**
     * Reschedules itself every 1000 ms on the seek bar while the player is playing and stops once
     * it is not. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.formatTime(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The binder must be a ServiceBinder from this app's AudioService, or the cast throws. If the
     * player already has a non-empty list matching ours, its instance is adopted so both sides
     * share the current index and state. A player with no list or an empty one is given ours. A
     * player holding a different non-empty list is left as is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null, which the check below handles before the playlist is
            // used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList != null && activeList.size() != 0) {
                    if (playlist.isSamePlaylist(activeList)) {
                        // Use the service's copy of our playlist
                        playlist = activeList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The cache synchroniser is started again now that player state is available to
                // compare with.
                startCacheSync();
                // A deferred play request runs once the service is known, starting the first
                // track.
                if (resumeOnConnect) {
                    playTrack(0);
                    resumeOnConnect = false;
                }
            }
            // Rebuilt so that "go to current track" reflects the newly connected player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache index file is requested. Its LOADED broadcast triggers
            // another sync and redraw.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.requestFile(CACHE_FILENAME);
            // The player is reactivated only when it already holds this list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // On disconnect, cacheIndex is dropped and the adapter stops using the cache service.
            // audioCacheService itself is not cleared here.
            cacheIndex = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem) {
        // Formats "title (artist, album, date) address" inside the listening_to string. For
        // example title "Ep 1", artist "Ann", no album or date and address "ep1.mp3" give "Ep 1
        // (Ann) ep1.mp3". Without a title only the address is used, and with neither the title
        // part is empty.
        String title = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The raw date string is parsed and rendered as an abbreviated locale
                            // date, not shown as stored.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The action and index are stored first, so that the rationale dialog and
     * onRequestPermissionsResult can finish the request later.
     */
    private void requestStoragePermission(int actionCode, int itemId) {
        pendingRequestCode = actionCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain what is going on and ask for permission
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The action code doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type was
                                // requested.
                                ActivityCompat.requestPermissions(Podcast24666.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener,
                        cancelListener);
            } else {
                // No explanation required. Ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionCode);
            }
        } else {
            // We have the needed permission, proceed
            switch (actionCode) {
                // setAsRingtone takes RingtoneManager types. ringtoneTypeName throws
                // IllegalArgumentException for anything else.
                case ACTION_SET_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Once the action has run directly, the pending request is cleared.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    // Callback with the request from calling requestStoragePermission
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The grant applies to pendingItemId, which was stored before the request. A denial does
        // nothing, and the pending values are cleared afterwards in every case.
        switch (requestCode) {
            case ACTION_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case ACTION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ACTION_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Opens the system screen for changing settings for this package, with request code 50.
     * onActivityResult then continues with the storage permission.
     */
    private void requestWriteSettings(int actionCode, int itemId) {
        pendingRequestCode = actionCode;
        pendingItemId = itemId;
        // Set up the callbacks
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev459376.app653025"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        // Show the dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener,
                cancelListener);
    }

    // Callback with the result from calling the intent to check "Manage write settings."
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code is not used. Permission is checked again, and the pending action
            // continues only if both stored values are still set.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(this.pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**************************************************************************************
     *
     *    CUSTOM METHODS
     *
     *************************************************************************************/
    private boolean differsFromLastBadHtml(String uri) {
        // A null address counts as not differing, so no fetch is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True if the cache service knows a local file for this address and the file exists
    private boolean isDownloadPresent(String uri) {
        // An empty address or an unbound cache service count as not present.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void loadPlaylist(long maxAge) {
        // Runs asynchronously. The list comes back through PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.LOAD", null,
                this, Podcast24666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.SAVE", null,
                this, Podcast24666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list to save from its static holder, so that holder must be set
        // before the service is started.
        Podcast24666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24666_PlaylistManager.class);
        // The manager is seeded with a list that carries only the id and modes. The resource ids
        // tell it where to read the episodes from, and SAVE_AFTER_EXPANDING makes it store the
        // result itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast24666/podcast_playlist_653025_459376_24666";
        expander.orderMode = Playlist.Ordering.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev459376.app653025.Podcast24666_Episode";
        Podcast24666_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24666_track_files);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24666_track_titles);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24666_track_descriptions);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24666_track_types);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop hides
        // it.
        showRefreshProgress();
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The shown list's mode, else the player's, else sequential.
        Playlist.ShuffleMode shuffleMode = null;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void refreshAdapter() {
        // The first call creates the adapter, possibly with a null cache. Later calls swap in the
        // current list and set the cache only when it is bound.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast24666));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first fully visible row that savePlaylistState stored, or to
                // 0 when none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Start playing if needed
            if (resumeOnConnect && playlist != null && audioService != null) {
                boolean forOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the player is starting, or when it
                // is paused on a different list.
                if (audioService.isStarting()
                        || audioService.isPaused() && !forOurList) {
                    playTrack(0);
                }
                resumeOnConnect = false;
            }
        }
    }

    /**
     * Called from the fetch listeners. The UI work is posted to uiHandler, which was created with
     * the activity and so runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcastStatus) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastStatus);
                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void startAudioService() {
        // Bind to the audio service unless it is already bound or binding.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent svcIntent = new Intent("com.mivorio.dev459376.app653025.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 2 matches the playerType value this screen assigns wherever it hands a
            // list to the player.
            svcIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startCacheSync() {
        // Start the Cache Synchronizer task
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    private void playTrack(int index) {
        // The list's current index is set first, so the player and the highlighted row agree on
        // the track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", index);
                // A saved position of 0 or more is passed as SEEK_TO, so playback resumes where
                // the cache service last recorded it.
                if (audioCacheService != null) {
                    int loc = audioCacheService.getProgress(audioItem.uri);
                    if (loc >= 0) {
                        intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", loc);
                    }
                }
                startService(intent);
                titleView = null;
                // When the player is not bound yet, a bind is started with this intent, and
                // onServiceConnected fills in audioService.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }


    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type. Each failure shows its own toast.
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean connected = true;
                        // Find out if we are on a phone network.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // if the device cannot use voice calls, it is likely not a phone
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                connected = false;
                            }
                        }
                        // If there is a ringtone being set, and the device is not a phone...
                        if (!connected && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work and broadcasts RINGTONE_SET or
                            // ERROR, which SetRingtoneReceiver accepts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String ringtoneTypeName(int mediaType) {
        String name;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return name;
    }

    /**
     * The mode goes to the player, the list and the shared preferences file, where commit writes
     * it synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev459376.app653025.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastStatus shoutcastStatus) {
        // With a status, the title becomes the item title, two line breaks and the stream's song
        // title when one is given. A non-zero serverStatus reads as online. Artist, album and year
        // are always cleared, which hides those dialog sections.
        if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastStatus.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shoutcastStatus.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = ((shoutcastStatus.serverStatus != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + newLine + getString(R.string.metadata_current_listeners,
                    shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners,
                    shoutcastStatus.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners,
                    shoutcastStatus.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate,
                    shoutcastStatus.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 no special permission is needed to change system settings, so the
        // check passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    private void showRefreshProgress() {
        // Before the menu exists, the request is only recorded in progressStarted, and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null) {
            // Show the "busy" progress
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    private boolean isPlayingOurPlaylist() {
        // False when there is no player or no list.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so the later scroll stays in
            // range.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTitleText(String message) {
        // The text is stored even when the view cannot be found, so it still survives recreation.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void setCurrentTimeText(String message) {
        // The time view is looked up on first use and kept, which the blinker also relies on.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Before handing a new list to the player, carries over the player's track position and
        // state. A different list is left alone, without touching the player.
        if (audioService != null && newPlaylist != null) {
            Playlist activeList = audioService.getPlaylist();
            if (activeList != null) {
                Playlist.checkInitialized();
                if (activeList.isEqualTo(playlist)) {
                    // Nothing to do.
                } else if (activeList.isSamePlaylist(newPlaylist)) {
                    // The player's index is kept if it still points at the player's current item.
                    // Otherwise the new list is searched by item and then by address. For example,
                    // if the current episode moved from 3 to 5, index 5 is set.
                    int pos = activeList.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areEqual(activeList.getItem(pos), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // When neither search finds the item, the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                } else {
                    return;
                }
                // The player's state is copied onto the list, which onCreateItemContextMenu reads
                // as playlist.state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
}
