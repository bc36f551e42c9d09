/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast that carries the file name, the playlist id or the
 * status. The loaded or expanded playlist is kept in a static field shared by the whole process,
 * so an expand or save acts on whatever the last successful load or expand stored there. Each step
 * writes its PlaylistStatus both to a volatile field and to private shared preferences, so other
 * components can poll progress through the static status helpers without binding to the service. A
 * cancel request sets flags and cancels the active loader or expander from onStartCommand, and the
 * worker checks those flags after each step.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, expand and save playlists.
 * Provides static accessors to the current playlist and its status.
 * Communicates back its results via broadcast intents.
 */
public class Podcast24666_PlaylistManager extends IntentService
{
 	/**
 	 * The name passed to the superclass labels the worker thread that IntentService creates for
 	 * onHandleIntent.
 	 */
 	public Podcast24666_PlaylistManager() {
		super("Podcast24666_PlaylistManager");
	}

    /**
     * Loads a playlist from the file named by EXTRA_FILENAME and rejects it when it is older than
     * EXTRA_MAX_AGE_MILLISECS, which is one day if absent and no limit if zero or negative.
     */
    static final String ACTION_LOAD = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev459376.app653025.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * PLAYLIST_LOADED carries EXTRA_FILENAME, while NOT_LOADED also carries EXTRA_STATUS so
	 * receivers can tell causes such as STALE or NOT_FOUND apart.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Rebuilds the current playlist from four string-array resources whose ids come in the RES_ID
     * extras, and saves it afterwards to EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev459376.app653025.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev459376.app653025.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev459376.app653025.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev459376.app653025.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev459376.app653025.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Writes the current playlist to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure or cancellation, with EXTRA_STATUS and, when known, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev459376.app653025.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Acted on in onStartCommand, which runs on the main thread, so it takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager.action.CANCEL";

    /**
     * Written on the main thread and read on the worker thread, hence volatile; it is never reset,
     * so once set, every later load or expand handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the NOT_LOADED broadcast read it, so the
     * status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or expander used by the latest request, kept here so onStartCommand and onDestroy
	 * can cancel it from another thread; the save path also stores its loader in this field.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * A successful load or expand replaces this playlist, and expand and save read it; it lives
	 * only in memory, so it is gone once the process ends.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Holds the PlaylistStatus name under STATUS, so the status outlives a service instance and
	 * can be read by any component with a context.
	 */
	static final String PREFS_FILE = "com.mivorio.dev459376.app653025.Podcast24666.PlaylistManager",
						PREFS_STATUS = "STATUS";

	/**
	 * Reads the persisted status rather than the volatile field, so it answers correctly from
	 * outside the service.
	 */
	@SuppressWarnings("static-access")
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    @SuppressWarnings("static-access")
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

	/**
	 * Returns UNKNOWN when the key is absent; a stored value that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	@SuppressWarnings({ "static-access" })
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= context.getSharedPreferences(PREFS_FILE, context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status
					= PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
																				PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Callers set the failure status first because it is read here; a null file name or id is
     * simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        sendBroadcast(intent);
    }

	/**
	 * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
	 * status giving the reason. Age runs from the loader's timestamp to the moment just before
	 * loading: with the one-day default, a file stamped 25 hours earlier is STALE, and a future
	 * timestamp gives a negative age that is also STALE unless the limit is zero or less, which
	 * accepts any age. A cancelled loader leaves the status as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING. While the
     * status is SAVING, onDestroy does not cancel the loader stored here, so a save already under
     * way is left to finish.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
            || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {

                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, fileName);
                this.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The status is set before any work, so the static helpers report LOADING, EXPANDING or SAVING
     * while the request runs.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day; callers pass zero or less to accept any
				// age.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
					return;
				}
				else {
					Playlist loadedPlaylist
						= loadPlaylist(fileName, maxAgeMillisecs);

					// Any of the three cancellation signals turns a finished load into
					// CANCELLED_LOADING, and the loaded playlist is then dropped.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = loadedPlaylist;

                                returnIntent.putExtra(EXTRA_FILENAME, fileName);
                                this.sendBroadcast(returnIntent);
                            }
                        }
                        else {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, fileName);

                            this.sendBroadcast(returnIntent);
                        }
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist whose id, title and metadata seed the expander,
                // so a load or expand must already have succeeded in this process.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistID = playlistToExpand.id;

                    // All four ids must be supplied: a missing extra gives 0, and getStringArray
                    // throws Resources.NotFoundException for that id.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string check, so a requested save still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only here, before the resources are read; a cancel that
                    // arrives during expansion is caught afterwards through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID),
                                        titles = resources.getStringArray(titlesResID),
                                        descriptions = resources.getStringArray(descriptionsResID),
                                        trackTypes = resources.getStringArray(trackTypesResID);

                                // Metadata that the expander constructor does not take is copied
                                // across so the rebuilt playlist keeps it.
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;

                                expandedPlaylist
                                        = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes priority over a result: if the expander was cancelled,
                    // any playlist that build returned is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(returnIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing file name ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running loader unless the status is SAVING, and cancels a pending or
	 * running expander in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. The intent is still handed to the superclass afterwards, and
     * onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state
                    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startID);
    }
}
