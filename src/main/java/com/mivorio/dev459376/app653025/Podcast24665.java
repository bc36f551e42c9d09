/*
 * Shows a podcast episode list and lets the user play, stream, download, share and inspect
 * episodes through two bound services: AudioService for playback and AudioCacheService for
 * downloads and saved positions. The playlist is either built directly from resource arrays or,
 * when expandable, loaded, expanded and saved by the Podcast24665_PlaylistManager service. Results
 * from that service come back as broadcasts to PlaylistManagerReceiver, and the playlist object
 * itself is handed over through the manager's static current playlist. onStart binds both services
 * and registers four receivers, and onStop undoes all of it. After each bind and each cache load,
 * CacheSyncTask reconciles cache entries with files on disk and the live playback state. Track
 * info runs through a progress dialog (id 3), while a background task reads tags or stream status,
 * and then an info dialog (id 2) whose text fields survive recreation through the saved-instance
 * bundle.
 */
package com.mivorio.dev459376.app653025;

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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the player buttons and as the adapter's row-click and context-menu
 * callback, so rows and buttons all drive the same playlist and service fields.
 */
public class Podcast24665 extends MivorioActivity
	implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
	/**
	 * These six strings are the text the info dialog (id 2) shows. Tag, stream-status and fallback
	 * paths fill them, and they are saved and restored with the instance state so a recreated
	 * dialog shows the same values.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched while the progress dialog is up. Callbacks compare their
	 * item to this field by identity, so a result for an item that is no longer pending is
	 * dropped.
	 */
	AudioItem pendingItem;
	/**
	 * Background info task currently running. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a stream URL against this value and skips the stream-status fetch when
	 * they match. The value is restored from the saved-instance bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog should be shown. OK or cancel clears it. When the activity is
	 * recreated with it set, onCreate loads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private boolean retainingConfig;
	private int toolbarColor;

	/**
	 * Last status message. It is kept so that onCreate can write it back to the title view after
	 * recreation.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved. onCreate replaces it with the theme color, which then feeds the
	 * share-name fallback.
	 */
	int themeColor = -1;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the spinner once the item is created.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Display rotation read at the end of onCreate. It stays -1 if no display is available.
	 */
	private int rotation = -1;

	private Playlist playlist;
	/**
	 * When true, the next service connection or list update starts track 0 and then clears the
	 * flag.
	 */
	private boolean needsReload;
	/**
	 * True when the playlist comes through the manager service (load, expand, save) instead of
	 * being built directly from the resource arrays. It also gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	private final Handler mainHandler = new Handler();
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * Static, so it is shared by every instance. It gates the download entries of the row context
	 * menu.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * -1 means no pending choice. These hold the set-as request code (1 ringtone, 2 notification,
	 * 3 alarm) and the row position across the write-settings screen and the storage permission
	 * prompt, and they are reset once that flow ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	/**
	 * Binding callback for AudioService. On connect it reconciles which playlist the service
	 * holds, starts a cache sync, honors needsReload and refreshes the options menu.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef, and the result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list, it is adopted only when it is the
				// same playlist; adopting means the local field switches to the service's instance
				// so that both share cursor and state. If the service holds nothing or an empty
				// list, this activity's playlist is handed to it.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A sync runs after every connect, because the service's current item decides
				// which cache entry is marked playing, streaming or paused.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();
				if(needsReload) {
					playTrack(0);
					needsReload = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate whether "go to
			// current track" is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Each receiver is null while unregistered. onStart creates and registers it only when null,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private AudioCacheStore cacheList;
	/**
	 * Binding callback for AudioCacheService. On connect it asks for this screen's cache file,
	 * gives the cache to the adapter and starts a sync. On disconnect it detaches the cache from
	 * the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Loading the cache file completes asynchronously. The LOADED broadcast carrying this
			// same file name triggers another sync and a redraw in AudioCacheServiceReceiver.
			cacheService.requestFile("Podcast24665_cache.dat");
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheList = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	/**
	 * The most recent sync task. onStop cancels only the one this field refers to.
	 */
	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private Toast toast = null;

	private int cachedColor = 0xdfffffff;
	private int cachedColorFallback = 0xdfffffff;

	/**
	 * The pending flag is set when bindService is called and the bound flag when the connection
	 * arrives. onStop unbinds when either is set, so a bind still in flight is released too, and
	 * startAudioService checks both to avoid a second bind.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBindPending = false;
	private boolean cacheBindPending;

	/**
	 * Groups 1 to 3 of the context menu act only when the matching flag is true. Share (group 4)
	 * and share visibility in the options menu follow the last two flags.
	 */
	private boolean groupOneEnabled = false;
	private boolean groupTwoEnabled = false;
	private boolean groupThreeEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = false;

	/**
	 * Each run toggles the current-time view: it applies blinkVisible and then flips it, so
	 * successive runs alternate invisible and visible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Updates the seek bar and time label from the service position. A position of -1 shows
	 * "0:00". The runnable reposts itself every 1000 ms only while the service is playing, so it
	 * stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && seekBar != null) {
				int current = audioService.getPosition();
				// -1 is the service's value for no position, so a time is formatted only for real
				// positions.
				if(current != -1) {
					seekBar.setProgress(current);
					if(currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(TimeFormat.formatTime(current));
					}
				} else {
					seekBar.setProgress(current);
					if(currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text as "title (album, artist, date) uri" wrapped in the listening_to string.
	 * Empty parts are skipped and the parentheses appear only if at least one part exists. For
	 * example, title "T", artist "A", no album or date, uri "u" gives listening_to applied to "T
	 * (A) u". With no title the uri alone is used, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		// An item without a title falls back to its uri, and a null uri becomes the empty string.
		if(item == null || item.title == null || item.title.length() <= 0) {
			nowPlaying = (item == null) ? "" : item.uri;
			if(nowPlaying == null || nowPlaying.length() <= 0) nowPlaying = "";
		} else {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.date;

			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			// The first present part is written without a leading comma and each later one gets ",
			// ". The date is parsed with DateParser and formatted as an abbreviated date.
			if(hasAlbum || hasArtist || hasYear) {
				String desc = title + " (";
				if(hasAlbum) {
					desc += album;
					if(hasArtist) desc += ", " + artist;
					if(hasYear) desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				} else if(hasArtist) {
					desc += artist;
					if(hasYear) desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				} else if(hasYear) {
					desc += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				}
				desc += ")";
				title = desc;
			}
			// The uri always follows, separated by one space whenever the title text is non-empty.
			if(title.length() > 0) title += " ";
			title += item.uri;
			nowPlaying = title;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent-activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static checker shared by all instances of this class.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettings. When the
	 * user returns with the permission granted and a choice still pending, the flow continues to
	 * the storage permission step. Otherwise the pending choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemId != -1) {
					setAsWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop act only when the service is bound, and
	 * they send intents to it instead of calling it directly.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null) {
			int id = view.getId();
			// Play first hands this playlist to the service, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist, and player type 2.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service holds this playlist, it moves to the previous track itself.
				// Otherwise only the local cursor moves and the list is redrawn, and no playback
				// starts.
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Podcast24665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.moveToNext(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Podcast24665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				String shuffleMessage;
				Playlist.ShuffleMode shuffleMode;
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode. The new mode
				// is stored only when a playlist exists, but the toast is shown in either case.
				if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
				}
				if(playlist != null) playlist.shuffleMode = shuffleMode;
				Toast.makeText(Podcast24665.this, shuffleMessage, Toast.LENGTH_SHORT).show();
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// playlist the current mode counts as OFF, so a tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String repeatMessage;
				switch(repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						repeatMessage = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, repeatMessage);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						repeatMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, repeatMessage);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						repeatMessage = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, repeatMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menu entries are added with the action as group id and the row position as item id,
	 * so the group picks the action and the item id names the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so such items go to the base class.
		if(itemId != -1) {
			// Group ids are the ones used when the item's context menu was built
			switch(item.getGroupId()) {
				case 1: {
					if(groupOneEnabled) {
						// Setting a system sound needs the write-settings permission first
						// (checked on API 23 and up), then storage permission inside
						// setAsWithPermission. Both steps carry the group number as request code.
						if(canWriteSettings()) {
							setAsWithPermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					break;
				}
				case 2: {
					if(groupTwoEnabled) {
						if(canWriteSettings()) {
							setAsWithPermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if(groupThreeEnabled) {
						if(canWriteSettings()) {
							setAsWithPermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					break;
				}
				case 4: {
					if(shareEnabled) {
						// Shares the chosen row's text, not the service's current track. A null
						// playlist or a missing item shows an error toast and starts nothing.
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if(nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppHelper.getShareName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(Podcast24665.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast24665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null) startActivity(shareIntent);
					}
					break;
				}
				case 6: {
					// Stores the item and shows the progress dialog. onPrepareDialog for id 3 then
					// starts the matching info fetch.
					AudioItem audioItem = (playlist != null ? playlist.getItem(itemId) : null);
					if(audioItem != null) {
						if(audioItem.type.isLiveStream()) {
							pendingItem = audioItem;
							showDialog(3);
						} else {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Download with autoplay. Through a bound cache it calls the service
							// directly; otherwise a start intent with AUTOPLAY true is sent, and
							// the DOWNLOADED broadcast later starts playback in
							// AudioCacheServiceReceiver. Only remote items that are not live
							// streams qualify.
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 12: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; without one the choice does nothing.
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Stream (14) and play (15) both go through playTrack, which resumes from the
				// cached position.
				case 14: {
					playTrack(itemId);
					break;
				}
				case 15: {
					playTrack(itemId);
					break;
				}
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current item. They also mark the service active with player type 2 before
				// sending the action.
				case 16: {
					boolean playingThisOne = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId));
					if(playingThisOne) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {
					boolean playingThisOne = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId));
					if(playingThisOne) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Rewind. For the row that is current in the service it seeks to 0 and also resets
				// the cached position. For any other row it only resets the cached position, which
				// needs a bound cache. The list is redrawn whenever something was reset.
				case 18: {
					if(audioService != null && playlist != null) {
						boolean reload = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
							reload = true;
						} else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							reload = true;
						}
						if(reload) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, directly through a bound cache or by a DELETE start
				// intent; the DELETED broadcast later shows a toast.
				case 19: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the row menu. Remote items that are not cached get download, cancel, stream and
	 * rewind entries chosen from their cache status. Other items get play, pause, stop, rewind and
	 * delete entries chosen from playback state. Without a bound cache only the header and share
	 * are added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			// True only when the service holds this playlist and this row is its current item.
			boolean activePlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));

			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Example: a remote, uncached row with status STREAMING passes the download check but
			// is not offered download-and-play, gets "download" only, and gets no stream entry.
			if(cacheService != null) {
				if(audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri)) {
					String url = audioItem.uri;
					if(showDownloadOptions) {
						CacheItem.CacheStatus status;
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing.
						boolean downloadable = (cacheService != null &&
										(status = cacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED &&
										status != CacheItem.CacheStatus.DOWNLOADING &&
										status != CacheItem.CacheStatus.DOWNLOADED &&
										status != CacheItem.CacheStatus.PLAYING);
						if(downloadable) {
							// Download-and-play is hidden while the item is streaming.
							if(cacheService.getStatus(url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// A status of DOWNLOADING adds cancel, and the same status excludes both
					// download and stream entries.
					boolean isDownloading = (cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
					if(isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean streamable = (cacheService != null &&
										  (streamStatus = cacheService.getStatus(url)) != CacheItem.CacheStatus.STREAMING &&
										  streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
										  streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
										  streamStatus != CacheItem.CacheStatus.PLAYING);
					if(streamable) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause and stop use the service's live state here, while the branch for
					// cached or local items below uses the playlist's own state field.
					if(activePlaylist && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if(activePlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if(cacheService.getProgress(url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Items that are local, not remote, or already cached get this branch.
					AudioService.PlaybackState playbackState = playlist.state;
					// Play is hidden only when this row is current in the service and the playlist
					// state is Playing.
					if(!activePlaylist || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if(activePlaylist) {
						// Pause is offered while Playing or Preparing, and stop in any state
						// except Stopped.
						if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if(playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if(cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items with a cached copy.
					if(audioItem != null && cacheService.isCached(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is appended last and does not depend on the cache being bound.
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets up the list, restores saved fields, and obtains the playlist either through the manager
	 * service or directly from resources. Services are not bound yet at this point; that happens
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24665_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a color already set, otherwise resolves it from the theme.
		themeColor = (themeColor == -1 ? AppHelper.resolveThemeColor(Podcast24665.this) : themeColor);

		boolean restoredTrackInfo = false;
		// A pending fetch or an open info dialog in the bundle counts as restored track info,
		// which changes the load age below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = (pendingItem != null) || showingTrackInfo;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setStatusText(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsReload = false;

		// If the manager is already loading, the result arrives through PlaylistManagerReceiver,
		// so no new request is made here.
		if(!Podcast24665_PlaylistManager.isLoading(Podcast24665.this))  {
			playlistExpandable = Playlist.isExpandable(Podcast24665.this, R.array.Podcast24665_track_types, R.array.Podcast24665_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The max age passed to the manager is one day (86,400,000 ms), or 0 when track
				// info was showing or restored.
				long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// Here playlist and audioService are both still null, so getEffectiveShuffleMode
				// returns SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast24665/podcast_playlist_653025_459376_24665";
				Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Podcast24665_track_files, R.array.Podcast24665_track_titles, R.array.Podcast24665_track_descriptions, R.array.Podcast24665_track_types);
				loaded.orderMode = Playlist.Ordering.MANUAL;
				// Repeat starts OFF and order is MANUAL, matching the settings expandPlaylist
				// uses.
				loaded.shuffleMode = getEffectiveShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev459376.app653025.Podcast24665_Episode";
				playlist = loaded.build();
				updateList();
			}
		} else {
			// On recreation the expandable flag and refresh flag come from the bundle, so they are
			// recomputed only on a fresh start.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Podcast24665.this, R.array.Podcast24665_track_types, R.array.Podcast24665_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The refresh spinner is shown, or deferred until the menu exists, while an expansion
			// is running.
			if(Podcast24665_PlaylistManager.isExpanding(Podcast24665.this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(Podcast24665.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		// getDefaultDisplay can be null here, in which case rotation stays -1.
		if(display != null) rotation = display.getRotation();
	}

	/**
	 * Builds the two managed dialogs: the info dialog (2) and the indeterminate progress dialog
	 * (3).
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				// Progress dialog shown while track info is fetched.
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and clears the pending item, so a late result
						// is dropped. removeDialog makes the next showDialog(3) build a fresh
						// dialog and run onPrepareDialog again. Nothing happens if no task is
						// pending.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item becomes an always-shown action when shareVisible, and is removed otherwise.
	 * The refresh item is kept only for expandable playlists, and a deferred spinner starts once
	 * it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class overload takes the inflater and a trailing true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels the info task and drops the service reference. onSaveInstanceState runs before this,
	 * so a pending item is already in the bundle.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Handles options menu items. Any id not handled here falls through to the base class via the
	 * return statement.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(Podcast24665.this, PodcastPreferences.class));
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// Prefers the service's now-playing text, ignoring the no_track placeholder, and
				// then appends the current item's uri.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null) {
						if(nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// When nothing could be described, a generic listening_to text built from the
				// share name is used.
				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppHelper.getShareName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
			{
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast24665.this, audioService.getClass()));
				}
				break;
			}
			// Saves the scroll position before the playlist is rebuilt by expansion.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Opens the detail screen only when the service holds this playlist and has a current
			// index. Otherwise a toast is shown.
			case R.id.goto_current_track: {
				boolean goodToGo = false;
				if(playlist != null && audioService != null) {
					boolean currentActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if(currentActive && currentIndex != -1) {
						Intent intent = new Intent(Podcast24665.this, Podcast24665_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						// The detail activity receives the playlist through the manager's static
						// slot, not through the intent.
						Podcast24665_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						goodToGo = true;
					}
				}
				if(!goodToGo) {
					Toast.makeText(Podcast24665.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row, playback state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills the info dialog (2) from the track fields, or starts the fetch for the progress dialog
	 * (3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each section (artist, album, year, stream status, description) is shown only when
			// its text is non-empty. Otherwise its heading, divider line and text all become GONE.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					if(trackTitle != null && trackTitle.length() > 0) {
						titleTextView.setText(trackTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The same show-or-hide pattern repeats for album, year, stream status and
				// description.
				if(trackArtist != null && trackArtist.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(headingView != null) headingView.setVisibility(View.VISIBLE);
					if(lineView != null) lineView.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would have no content height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null) headingView.setVisibility(View.GONE);
					if(lineView != null) lineView.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			// Live streams fetch stream status. Files read their tags, assets through
			// AssetInfoTask and other items through FileInfoTask.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String url = audioItem.uri;
					// A stream URL equal to lastBadHtml (or a null URL) skips the network fetch
					// and shows the dialog with an empty status.
					if (isNewHtml(url)) {
						pendingItem = audioItem;
						ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
							@Override
							public void onStatusReceived(final ShoutcastStatus status) {
								if (audioItem == pendingItem) showTrackInfo(audioItem, status);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { url });
					} else {
						// Result handling moves to showTrackInfo, which posts to the main handler.
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				} else {
					// The pending item is reassigned so the callback's identity check matches this
					// request.
					pendingItem = audioItem;
					FileInfoTask.Callback callback = new FileInfoTask.Callback() {
						@Override
						public void onTagRead(final TrackTags tag) {
							// A result for an item that was cancelled or replaced is ignored.
							// Otherwise the pending state is cleared and the dialog work is posted
							// to the handler created with the activity.
							if (audioItem == pendingItem) {
								pendingTask = null;
								pendingItem = null;
								if(mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// Null tags, or the instance from TrackTags.empty(),
											// only remove the progress dialog and show no info.
											if (tag != null && tag != TrackTags.empty()) {
												String title = tag.title;
												if (title == null || title.length() == 0)
													title = audioItem.title;
												trackTitle = title;
												trackShoutcast = "";
												trackAlbum = tag.album;
												trackArtist = tag.artist;
												trackYear = tag.year;
												trackDescription = audioItem.description;
												trackInfoScrollY = 0;
												pendingItem = null;
												showingTrackInfo = true;
												showDialog(2);
											}
										}
									});
								}
							}
						}
					};
					// Asset paths are prefixed with the playlist folder when one is set; for
					// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (audioItem.isAsset()) {
						pendingTask = new AssetInfoTask(callback);
						try {
							String url = audioItem.uri;
							String basePath = playlist.folder;
							if(basePath != null && !"".equals(basePath)) {
								url = basePath + "/" + url;
							}
							((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if(mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackTitle = audioItem.title;
										trackShoutcast = "";
										trackAlbum = "";
										trackArtist = "";
										trackYear = "";
										trackDescription = audioItem.description;
										trackInfoScrollY = 0;
										pendingItem = null;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						pendingTask = new FileInfoTask(callback);
						((FileInfoTask) pendingTask).execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item (for example, after recreation while the info dialog was
				// open), the progress dialog is removed and the info dialog is shown again from
				// the stored fields.
				if(mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							showingTrackInfo = true;
							removeDialog(3);
							if (showingTrackInfo) showDialog(2);
						}
					});
				}
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and the playlist
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if(menuItem != null) {
			boolean enabled = false;
			if(playlist != null && audioService != null) {
				enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enabled &= (currentIndex != -1);
			}
			menuItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the set-as codes passed by setAsWithPermission and map to ringtone,
	 * notification and alarm. A grant acts on the stored row position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending choice is cleared for every code, including codes handed to the base class.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Only expandable playlists are refreshed on restart, and what happens depends on the
	 * manager's stored status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {

			AdHelper.onActivityRestart();

			// EXPANDED triggers a new expansion, and SAVED reloads with a one-day max age. Other
			// statuses do nothing.
			PlaylistStatus status = Podcast24665_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the fetch, dialog and menu state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is stored, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Every step is guarded, so a repeated
	 * start does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		startAudioService();
		// The cache is bound with its START action and created automatically if not running.
		if(!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// These receivers cover download status, playback state, ringtone results and playlist
		// manager results. All of them are unregistered in onStop.
		if(cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheIntentFilter);
		}
		if(audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev459376.app653025.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, audioIntentFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev459376.app653025.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Saves an expandable playlist, stops the sync, unbinds both services, unregisters receivers
	 * and drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is already saving.
		if(playlistExpandable) {
			if(!Podcast24665_PlaylistManager.isSaving(Podcast24665.this)) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while a bind is still pending also releases the connection request.
		if(serviceBound || serviceBindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		// The adapter loses its cache reference before the cache service is unbound.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCache(null);
		}
		if(cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again lazily, or in onStart, on the next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch, so the previous color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int which) {
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Records the choice, then checks storage permission. If it is missing, it asks with or
	 * without a rationale dialog, and onRequestPermissionsResult finishes the flow. If it is
	 * already granted, the sound is set immediately and the choice is cleared.
	 */
	private void setAsWithPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if(ContextCompat.checkSelfPermission(Podcast24665.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is needed, the request is sent only after the user confirms.
			// Declining or cancelling clears the choice.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Podcast24665.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// pendingRequestCode is read here rather than requestCode, because the
								// dialog answer can come after other state changes. Both hold the
								// same value when the dialog is shown.
								ActivityCompat.requestPermissions(Podcast24665.this, permissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// Without a rationale, the permission is requested at once with the set-as code.
				String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(Podcast24665.this, permissions, requestCode);
			}
		} else {
			// 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code does nothing.
			switch(requestCode) {
				case 1:
					setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Applies a stream-status result on the main thread and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus info) {
		// Clearing the pending state first means a later cancel of the progress dialog does
		// nothing.
		pendingTask = null;
		pendingItem = null;
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only a status that is neither null nor the instance returned by
					// ShoutcastStatus.empty() fills the stream section; otherwise just the item
					// title is used.
					if (info != null && info != ShoutcastStatus.empty()) {
						String separator = System.getProperty("line.separator");
						// A song title is appended under the item title after a blank line, made
						// from two line separators.
						if(info.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + separator + separator + info.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}
						// A non-zero server status reads as online. The listener, peak, maximum
						// and bitrate lines follow, one per line.
						String onlineFormatted = info.serverStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						StringBuilder sb = new StringBuilder();
						sb.append(onlineFormatted);
						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackShoutcast = sb.toString();
					} else {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the message if one is given. Menu calls pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		// commit writes synchronously, so the value is stored before the method returns.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev459376.app653025.SoundBoardActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// One toast is reused, so rapid taps replace the text instead of queuing several
				// toasts.
				if(toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same click listener handles OK and Cancel, and callers tell them apart by the button
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(Podcast24665.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Asks the manager to load the playlist JSON if it is no older than the given age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliSeconds)
	{
		Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.LOAD", null, Podcast24665.this, Podcast24665_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", "Podcast24665_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
		Podcast24665.this.startService(intent);
	}

	/**
	 * A null URL gives false, so such a stream skips the status fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The text is stored so it can be restored after recreation. The view is looked up only when
	 * not cached.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Explains the need for write-settings access, then opens the system screen for this package
	 * with request code 50. Declining or cancelling clears the pending choice.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch(button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev459376.app653025"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Plays one row through the service, resuming from the cached position, and binds the service
	 * if it is not bound yet.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			// The cursor moves even when no service is bound, so the list still reflects the
			// selection.
			playlist.setCurrentIndex(index);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; nothing starts if the adapter or the service is
		// missing.
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		if(selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast24665.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", index);
			// Any position of 0 or more is passed as SEEK_TO, so a stored 0 starts from the
			// beginning explicitly.
			if(cacheService != null) {
				int progress = cacheService.getProgress(selectedItem.uri);
				if(progress >= 0) {
					playIntent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;

			// The play intent doubles as the bind intent when no connection exists.
			if(!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused. A phone
	 * ringtone is refused on devices whose phone type is NONE, but notification and alarm sounds
	 * are still allowed there. The work is done by SetRingtoneService.
	 */
	private void setSystemSound(int itemId, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem currentItem = null;
			if(playlist != null) {
				if(playlist.isValidIndex(itemId)) {
					currentItem = playlist.getItem(itemId);
				}
				if(currentItem != null) {
					if(currentItem.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony service counts as able to set a ringtone.
						boolean canSetPhoneRingtone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if(canSetPhoneRingtone || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_ITEM", currentItem);
							ringtoneIntent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast24665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages.
	 */
	private String getSoundTypeName(int type) {
		String soundType;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
			// Callers pass only the three RingtoneManager types, so this branch throws only for
			// other values.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	/**
	 * Starts a manager expansion from the four resource arrays, saving the result afterwards, and
	 * shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24665_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast24665/podcast_playlist_653025_459376_24665";
		expander.orderMode = Playlist.Ordering.MANUAL;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev459376.app653025.Podcast24665_Episode";
		// The manager receives the configured, unfilled playlist through its static slot before
		// the intent starts.
		Podcast24665_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24665_track_files);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24665_track_titles);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24665_track_descriptions);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24665_track_types);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", "Podcast24665_playlist.json");
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Podcast24665.this.startService(intent);
		// The spinner shows now, or once the refresh menu item exists.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps in the playlist afterwards, then restores
	 * the saved scroll row and handles needsReload.
	 */
	private void updateList() {
		if(recyclerView != null) {
			// A new adapter may receive a null cache. Later calls replace the cache only when one
			// is bound.
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24665));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}

			// Restores the first fully visible row stored by saveListState, defaulting to 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			boolean isPlaying = false;
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// With needsReload, the first track plays only if the service is stopped, or is paused
			// while holding another playlist.
			if(needsReload && playlist != null && audioService != null) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				needsReload = false;
			}
		}
	}

	/**
	 * Uses the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode :
						(audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Stores the scroll row plus the playlist's state name and current index in this activity's
	 * preferences.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), for example an empty list, is stored as 0.
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this is true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu rebuild does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Hands the playlist to the manager's static slot and asks it to write the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.action.SAVE", null, Podcast24665.this, Podcast24665_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.FILENAME", "Podcast24665_playlist.json");
		Podcast24665_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast24665.this.startService(intent);
	}

	/**
	 * Binds AudioService with player type 2, unless a connection exists or is already pending.
	 */
	private void startAudioService() {
		if(!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent bindIntent = new Intent("com.mivorio.dev459376.app653025.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void adoptPlaylist(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new list is given. If the service holds
		// no list, it simply receives the new one.
		if(audioService != null && newPlaylist != null) {
			Playlist activeList = audioService.getPlaylist();
			if(activeList != null) {
				Playlist.checkInitialized();
				// The receivers assign the new list to the playlist field before calling, so this
				// compares the service's list with the new one. A service holding an unrelated
				// playlist is left untouched by the early return.
				if(!activeList.isEqualTo(playlist)) {
					if(!activeList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = activeList.getCurrentIndex();
					// If the service's index is unset or does not match its current item, the
					// current item is found in the new list by item and then by uri. For example,
					// an item missing from the new list leaves newIndex at -1, and the new list's
					// cursor is unchanged.
					if(newIndex == -1 || !AudioItem.areEqual(activeList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							newIndex = newPlaylist.indexOf(current);
							if(newIndex == -1) {
								newIndex = newPlaylist.indexOf(current.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// Only a valid index moves the new list's cursor.
					if(newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied whenever the service holds a list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * True only when the cache is bound, the URL is non-empty, and the cache's file for it exists
	 * on disk.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Opens the episode detail screen for the tapped row, possibly behind an interstitial ad.
	 * Negative positions are ignored. The playlist goes through the manager's static slot.
	 */
	@Override
	public void onItemClick(int position) {
		if(position >= 0) {
			Intent intent = new Intent(Podcast24665.this, Podcast24665_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast24665_PlaylistManager.setCurrentPlaylist(playlist);
			AdHelper.showInterstitial(Podcast24665.this, new ActivityStarter(Podcast24665.this, intent));
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist, so broadcasts
	 * about other playlists leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// State changes redraw the rows, and position changes move the seek bar.
			if(isCurrentPlaylistPlaying()) {
				if("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE");
					intent.getIntExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else if("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar maximum is taken from the service's duration on every position
					// update.
					if(seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", 0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(seekPosition);
						if(currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if(currentTimeView != null) {
							currentTimeView.setText(TimeFormat.formatTime(seekPosition));
						}
					}
				} else if("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.mivorio.dev459376.app653025.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
					if(message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the cache: status changes redraw rows, finished downloads may
	 * autoplay, deletions and errors show toasts, and a loaded cache file triggers a sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					  "com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The URI is matched to a row index. URIs not in this playlist are ignored.
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					int index = playlist != null ? playlist.indexOf(fromUri) : -1;
					if(index != -1) {
						// Autoplay is honored only when the download request set AUTOPLAY. The
						// service is given this playlist before the PLAY intent names the row.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
						if(autoplay) {
							if(audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							Intent intentAudio = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, Podcast24665.this, AudioService.class);
							intentAudio.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", index);
							intentAudio.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
							startService(intentAudio);
							// Binds the service if needed, so the screen receives its updates.
							startAudioService();
						}
					}
				}
			} else if("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast shows only for files belonging to this playlist.
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					int index = playlist != null ? playlist.indexOf(fromUri) : -1;
					if(index != -1) {
						Toast toast = Toast.makeText(Podcast24665.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						if(toast != null) {
							toast.show();
						}
					}
				}
			} else if("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED".equals(action)) {
				// Only this screen's cache file triggers a sync and redraw.
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILENAME");
				if(filename != null && filename.equals("Podcast24665_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					Toast toast = Toast.makeText(Podcast24665.this, message, Toast.LENGTH_LONG);
					if(toast != null) {
						toast.show();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev459376.app653025.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlists produced by the manager: loaded lists are adopted and saved, a failed load
	 * starts an expansion, expanded lists are adopted and end the spinner, and an ERROR_EXPANDING
	 * status also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service held nothing or the old list is decided before the playlist
				// field is replaced. With no service bound it stays false, so the service calls
				// below are skipped.
				boolean playerWasHolding = false;
				if(audioService != null) {
					playerWasHolding = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				}
				// A loaded list keeps the effective shuffle mode but always starts with repeat
				// OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				Playlist pl = Podcast24665_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					adoptPlaylist(playlist);
					updateList();
					// Writes the adopted list back to the JSON file.
					savePlaylist();
					// The service is given the new list again when it held nothing or the old list
					// before replacement.
					if(playerWasHolding) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, without the explicit save.
				boolean playerWasHolding = false;
				if(audioService != null) {
					playerWasHolding = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				Playlist pl = Podcast24665_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					adoptPlaylist(playlist);
					updateList();
					if(playerWasHolding) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even if the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is converted with PlaylistStatus.valueOf, and only
				// ERROR_EXPANDING stops the spinner.
				String status = intent.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with disk and playback in the background. It returns whether any
	 * entry changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// The list as it was at the start; the main thread may replace the field meanwhile.
			final Playlist playlist = Podcast24665.this.playlist;
			// The loops below check isCancelled on each step, so the cancel in onStop ends them
			// early.
			boolean changed = false;
			if(playlist != null && cacheService != null) {
				// If files cannot be read, every downloaded flag is cleared. Queued downloads
				// start only when downloading is allowed.
				boolean keepFiles = StorageUtils.canRead();
				boolean downloadFiles = StorageUtils.canDownload();
				if(audioService != null) {
					boolean currentActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another list, a placeholder from AudioItem.empty() is
					// used so that matches() still receives an argument.
					AudioItem currentItem = currentActive ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for(int index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							String url = audioItem.uri;
							// The current track is the row whose item matches the service's
							// current item.
							boolean currentTrack = audioItem.matches(currentItem);
							if(cacheService.contains(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// A downloaded flag survives only when storage is readable and the
								// file exists. For example, downloaded true with keepFiles false
								// is cleared even if the file is present.
								if(cacheItem.downloaded && !(keepFiles && isCachedFilePresent(url))) {
									cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// A QUEUED status starts a download only for remote items that are
								// not live streams.
								if(downloadFiles && status == CacheItem.CacheStatus.QUEUED) {
									if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false, false);
									}
								} else if((status == CacheItem.CacheStatus.PLAYING ||
										  status == CacheItem.CacheStatus.STREAMING) && (!currentActive || !currentTrack)) {
									cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current row is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused; other service states leave the
							// status as set above.
							if(currentActive && currentTrack) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if(audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only downloaded flags are reconciled.
					int size = playlist.size();
					for(int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							String url = audioItem.uri;
							if(cacheService.contains(url) && cacheService.getItem(url).downloaded
									&& !(keepFiles && isCachedFilePresent(url))) {
								cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled task skips the redraw even if it changed entries.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if(!isCancelled()) {
				if(changed) {
					if(recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
