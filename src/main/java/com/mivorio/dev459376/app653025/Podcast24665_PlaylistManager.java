/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and rejects it if it is too old. EXPAND rebuilds the current playlist from
 * string-array resources and can save it afterwards. SAVE writes the current playlist to a file.
 * The shared static currentPlaylist is set by LOAD and EXPAND, and EXPAND and SAVE read it. Each
 * step writes its status to shared preferences, so other components can poll it through readStatus
 * and the isX helpers, and the outcome goes out as a broadcast. CANCEL is handled in
 * onStartCommand on the main thread: it flags the running job and stops the service.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24665_PlaylistManager extends IntentService {
    /**
     * Static, so it lasts across intents and can be read and replaced from outside through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast take
     * their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24665_PlaylistManager() {
        super("Podcast24665_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Podcast24665_PlaylistManager.currentPlaylist;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeTime) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load sets no status here and leaves the one the caller set; a failed
                // one reports ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    long age = now - this.loader.timestamp;
                    // A maxAgeTime of 0 or less turns the age check off. A timestamp in the
                    // future, which gives a negative age, also counts as stale. Example: with the
                    // one-day default of 86,400,000 ms, a file stamped 25 hours ago has an age of
                    // 90,000,000 and is rejected as STALE.
                    if (maxAgeTime > 0 && (age < 0 || age > maxAgeTime)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(
                "com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string is an enum name written by setStatus.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast24665_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or an empty filename skips the save and falls through to ERROR_SAVING
        // and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(savedIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // An IOException falls through to the same ERROR_SAVING path as bad input.
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor spe = sharedPrefs.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call elsewhere sees the new value
                // once this returns.
                spe.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Expanding counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Expanding also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left as is; otherwise a pending or running
        // loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME");
                // If no max-age extra is given, files older than one day are rejected.
                final long maxAgeTime = intent.getLongExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeTime);
                // A cancel that arrives during the load wins over any result, including one that
                // was loaded successfully.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast so receivers can fetch the
                        // playlist with getCurrentPlaylist; the status stays FRESH from
                        // loadPlaylist.
                        Podcast24665_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                        return;
                    }
                } else {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    loadedIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS", status.name());
                    loadedIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(loadedIntent);
                }
            } else if ("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = null;
                Playlist expandedPlaylist = null;
                originalPlaylist = Podcast24665_PlaylistManager.currentPlaylist;
                // Expanding needs a playlist already loaded or set.
                if (originalPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist.id;
                // The four resource ids are read as parallel string arrays: files, titles,
                // descriptions and track types.
                final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (originalPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources res = this.getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The new playlist keeps the original id and title, and the fields below
                        // carry its author, image, description and link.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (this.expander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.link = originalPlaylist.link;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel made through onStartCommand during expansion overrides the built
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast,
                        // which sends its id.
                        Podcast24665_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The status then goes from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING, and a separate broadcast reports the result.
                        this.savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
            } else if ("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is shared at this moment; if none is set, the result is
                // ERROR_SAVING.
                this.savePlaylist(Podcast24665_PlaylistManager.currentPlaylist, filename);
            } else if ("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent joins the queue, so CANCEL can reach a
        // job that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL is still passed to super, so it is queued as well, and onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
