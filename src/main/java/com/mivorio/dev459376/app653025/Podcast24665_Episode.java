/*
 * Shows one track of a podcast playlist with playback controls, and keeps that view in step with
 * two bound services: an audio player and an audio cache that downloads files and remembers
 * playback positions. onStart loads the playlist from the playlist manager, renders the track
 * through showTrack, binds both services and registers three broadcast receivers; onStop saves the
 * cache file, unbinds the services and unregisters the receivers. The fields playlist, trackIndex,
 * audioService and cacheService are shared by every method, and getCurrentFile turns them into the
 * uri that incoming broadcasts are matched against. Commands go out as service intents tagged with
 * player type 2, and the buttons, seek bar and status text then follow the state broadcasts that
 * come back.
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

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Podcast Episode
 * This activity displays the information about a single track in a podcast and provides audio playback controls.
 */
public class Podcast24665_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this screen shares one checker; it is only consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Nothing in this class assigns it, so whether download entries can appear in the context and
	 * options menus depends only on the cache service state checks.
	 */
	private static boolean cacheEnabled = true;

	/**
	 * This class listens for intents that indicate the audio service has changed, and updates the UI accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Each broadcast is dispatched on its action string. State changes apply only to the track
		 * this screen shows; position changes are matched by file uri instead of by index.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev459376.app653025.extra.CURRENT_ITEM");

				// The state applies to this screen only when it comes from player type 2, carries
				// an item, and the playlist's current index and item are the shown track. For
				// example, viewing track 3 while the service plays track 5 falls to the else
				// branch, which shows 0:00 and the play button.
				if ((playerType == 2)
						&& (playlist != null) 
						&& (item != null) 
						&& (playlist.getCurrentIndex() == trackIndex) 
						&& item.isSameItem(playlist.getCurrentItem())) {
					// valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						startBlinking();
						// The cache service's status for the file wins; PLAYING is shown only when
						// the cache reports NONE or is not bound.
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// While preparing, the buffering message appears only for a downloadable
						// item that is not yet cached, since a cached file needs no network fetch.
						startBlinking();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) && (currentItem.isDownloadable())) {
								boolean isCached = (cacheService != null) && cacheService.isCached(currentItem.uri);
								if (!isCached) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto item is re-evaluated only on Playing, the state in which the
					// player's current index can have moved.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Some other track or player is active, so this screen shows the idle play
					// state.
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED".equals(action)) {
				// The uri is checked rather than the index, so a position update for any other
				// file is ignored.
				String fileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar has just filled the field, so seekBar is non-null here.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatTime(seekPosition));
					}

					// Storing the position in the cache lets restoreCachedProgress and
					// refreshPlaybackUi resume from it after the player moves on.
					if (cacheService != null) {
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not currently needed
			} else if ("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index extra reads as -1. Re-rendering only when the index differs
				// keeps repeated broadcasts for the shown track from redrawing the screen.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev459376.app653025.broadcast.ERROR".equals(action)
					&& (audioService != null)) {
				// Player errors are shown only while this screen holds a bound audio service.
				setStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * This class responds to cache-related messages from the cache service and updates the UI accordingly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch except LOADED filters on the uri of the shown track, so cache events for
			// other episodes of the same playlist leave this screen untouched.
			String action = intent.getAction();

			if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILENAME");
				// LOADED is handled only for this podcast's cache file, the one requested in
				// cacheConnection and saved in onStop.
				if ((cacheFileName != null) && cacheFileName.equals("Podcast24665_cache.dat")) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0)) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0)) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						// The progress bar is looked up lazily and kept, so the first of these
						// handlers to run fills the field for the others.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();

						// A completed download-and-play request restarts playback of the shown
						// track; a plain download just updates status.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
						if (autoPlay) {
							Intent playIntent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							setStatusText(CacheStatus.PLAYING);

							if ((cacheService != null) && (playlist != null)) {
								// -1 stands for no bound player; the status is then recorded
								// without a position instead of at the player's current one.
								int currentSeekPosition = (audioService != null ? audioService.getPosition() : -1);
								if (currentSeekPosition != -1) {
									cacheService.setItemStatusAt(filename, currentSeekPosition, CacheStatus.PLAYING);
								} else {
									cacheService.setStatus(filename, CacheStatus.PLAYING);
								}
							}
							// The track index and player type extras are the same ones playTrack
							// sends, so the service treats this as a play request from this
							// screen.
							playIntent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
							startAudioIntent(playIntent);
						} else {
							setStatusText(CacheStatus.DOWNLOADED);

							if ((cacheService != null) && (playlist != null)) {
								int currentSeekPosition = (audioService != null ? audioService.getPosition() : -1);
								if (currentSeekPosition != -1) {
									cacheService.setItemStatusAt(filename, currentSeekPosition, CacheStatus.DOWNLOADED);
								} else {
									cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					String currentFile = getCurrentFile();
					if (fileName.equals(currentFile)) {
						// The deleted message stays up for 4500 ms. After that the runnable
						// restores a status from live player state (playing or paused) or, failing
						// that, from the cache, and refreshes the cache menu items because delete
						// and download visibility changed.
						showStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else if (cacheService != null) {
											CacheStatus status = cacheService.getStatus(getCurrentFile());
											setStatusText(status);
										}
									} else if (cacheService != null) {
										CacheStatus status = cacheService.getStatus(getCurrentFile());
										setStatusText(status);
									}
									// This runs after the delay, so it uses whatever services are
									// bound at that moment, not the ones bound when the broadcast
									// arrived.
									updateCacheMenuItems();
								}
							}, 4500);
						}
						// The toast is shown even when the delayed restore cannot be posted.
						Toast.makeText(Podcast24665_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					String currentFile = getCurrentFile();
					if (fileName.equals(currentFile)) {
						// A cancelled download in the cache service resets the status and
						// re-enables the download menu entry.
						setStatusText(CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					String currentFile = getCurrentFile();
					if (fileName.equals(currentFile)) {
						// A non-empty error message is formatted into the error string; otherwise
						// the generic ERROR label from the cache status is shown.
						String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra rather than FROM_URI. valueOf
				// throws if the STATUS extra names no CacheStatus constant.
				String uri = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FILE");
				if ((uri != null) && (uri.length() > 0)) {
					String currentFile = getCurrentFile();
					if (uri.equals(currentFile)) {
						String statusName = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.STATUS");
						if (statusName != null) {
							CacheStatus status = CacheStatus.valueOf(statusName);
							setStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * This class responds to audio download progress messages and updates the progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only progress, cancel and error are handled here; the DOWNLOADED action in this
			// receiver's filter has no branch, and completion is handled by the cache receiver's
			// DOWNLOADED branch.
			if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0)) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						long progress = intent.getLongExtra("com.mivorio.dev459376.app653025.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev459376.app653025.extra.TOTAL_BYTES", 0);
						// With a known total the text reads as bytes done of total and the bar is
						// updated; with total 0 or less only the byte count is shown and the bar
						// keeps its last state.
						if (total > 0) {
							String formattedProgress = TimeFormat.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusMessage(formattedProgress); 

							// ProgressBar takes ints, so both byte counts go through the same
							// toProgressValue conversion. The maximum and the progress must always use
							// the same one.
							int currentProgress = TimeFormat.toProgressValue(progress);
							int totalSize = TimeFormat.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalSize);
								downloadProgress.setProgress(currentProgress);
								// The bar hides itself once the converted progress reaches the
								// converted total, so it vanishes on the final progress broadcast
								// even before DOWNLOADED arrives.
								downloadProgress.setVisibility((currentProgress < totalSize) ? View.VISIBLE : View.GONE);
							}
						} else {
							String formattedProgress = TimeFormat.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							showStatusMessage(formattedProgress);
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0)) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						// Cancelling hides the progress bar and shows the CANCELLED label; the
						// menu refresh brings the download entry back when canDownload allows it.
						setStatusText(CacheStatus.CANCELLED);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0)) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						// As in the cache receiver, a non-empty message is formatted into the
						// text, otherwise the ERROR label is used; the bar is hidden either way.
						String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Set on the pause button in onCreate, and on the buttons container by updatePlayButtons while
	 * the track is playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Uses the playMode field, which onStart reloads from preferences, so a tap follows the user's
	 * default mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
		}
	}

	/**
	 * Lazily finds and caches the seek bar. onStop clears the field and refreshPlaybackUi replaces
	 * it, so after a restart the bar is looked up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Example: cache status DOWNLOADED with default PLAYING gives DOWNLOADED; cache status NONE,
	 * or no bound cache service, gives PLAYING.
	 */
	private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fileName);
		}

		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	private SeekBar seekBar;

	/**
	 * Tint for the playback buttons and text, replaced by applyControlColor once the toolbar
	 * swatch or theme color is known.
	 */
	private int controlColor = 0xDFFFFFFF;

	/**
	 * Filled by onCreateOptionsMenu and null before that; every method that toggles them checks
	 * for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * 0xFFFFFFFF is taken as a request for the toolbar theme's text color; if that theme attribute
     * does not resolve, the previous controlColor is kept. The chosen color tints the play and
     * pause images and colors the five text views.
     */
    private void applyControlColor(int textColor) {
		if (textColor == 0xFFFFFFFF) {
			// Use default text color
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int color = ThemeUtils.getThemeValue(this, resId);
				controlColor = ThemeUtils.toColor(color);
			}
		} else {
			controlColor = textColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(controlColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(controlColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(controlColor);
		}
	}

	/**
	 * The service is started as well as bound, so it keeps playing after onStop unbinds. When it
	 * is already bound, onServiceConnected will not fire again, so the UI is refreshed here
	 * instead.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			// Marking the bind as pending makes onStop unbind it even if the connection has not
			// yet been delivered.
			audioBinding = true;

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Refresh the UI to bring the track and seekbar up to date with the current player state
			refreshPlaybackUi();
		}
	}

	/**
	 * Skips an id that the menu already holds, so an entry cannot be added twice to the same
	 * context menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY clear the text rather than showing a label, leaving the status line blank
	 * for an idle track.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * True from bindService until onStop, so onStart does not issue a second bind while one is
	 * still pending.
	 */
	private boolean audioBinding;
	private boolean cacheBinding;

	/**
	 * Chooses between three ways to start the shown track. Playable or local items play at once;
	 * downloadable items play from the cache when cached, otherwise they stream in STREAM mode or
	 * are queued for download. Items that are unavailable, or neither playable nor downloadable,
	 * do nothing. The playlist and player type are handed to a bound service first so the PLAY
	 * intent indexes the right list.
	 */
	private void playTrack(PlayMode playMode) {
		String currentFile;
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isPlayable() || item.isLocal()) {
					Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as the start offset, so a position the user
					// dragged to before pressing play is honoured; it is also stored in the cache.
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPos);
					}

                    // Update status and start audio intent
                    setStatusText(CacheStatus.PLAYING);
					startAudioIntent(intent);
				} else if (!item.isUnavailable() && item.isDownloadable()) {
                    // Track is available and downloadable
					if (cacheService == null) {
						// Without a bound cache service the cache state of the item cannot be
						// checked, so nothing is started.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					} else {
						// A cached file is played from the cache even when the play mode is
						// STREAM.
						if (cacheService.isCached(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPos);
							cacheService.setProgress(item.uri, seekPos);

                            // Update status and start audio intent
                            if ((audioService != null)
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                // The label stays STREAMING only when the bound player is already
                                // streaming this very file; otherwise PLAYING is shown for the
                                // cached copy.
                                setStatusText(CacheStatus.STREAMING);
                            } else {
                                setStatusText(CacheStatus.PLAYING);
                            }
							startAudioIntent(intent);
						} else {
						    // Streaming mode plays the uncached file directly; any other mode
						    // downloads it first.
						    if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev459376.app653025.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.uri, seekPos);

                                // Update status and start audio intent
                                if ((audioService != null)
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isLocalPlayback()) {
                                    // The inverse of the cached case: PLAYING is shown only if the
                                    // player is already playing this file locally, otherwise
                                    // STREAMING.
                                    setStatusText(CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheStatus.STREAMING);
                                }
                                startAudioIntent(intent);
                            } else if (canDownload(item.uri)) {
                                // File is not cached and the play mode is not streaming, so start download
                                currentFile = item.uri;
                                // An empty uri is not sent for download.
                                if ((currentFile != null) && (currentFile.length() > 0)) {
                                    if (!StorageUtils.isExternalStorageAvailable()) {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    } else {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        // Same arguments as the download-and-play context entry,
                                        // whose fallback intent sets AUTOPLAY true, so playback
                                        // starts from the cache receiver's DOWNLOADED branch. A
                                        // false return means the download could not be queued.
                                        boolean queued = cacheService.download(currentFile, false, true);
                                        if (!queued) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
					}
				}
			}
		}
	}

	private View buttonsView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Nothing in this class sets it, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	/**
	 * STREAM until onStart loads the user's default play mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the activity and used to post the delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Exactly one of play or pause is visible, and the buttons container gets the listener for the
	 * opposite action, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound. Example: status CANCELLED, ERROR or NONE gives true
	 * and allows a retry; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives false so a second tap
	 * does not queue the file again.
	 */
	private boolean canDownload(String uri) {
		boolean allowDownload = false;

		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(uri);
			if ((cacheStatus != CacheStatus.QUEUED)
					&& (cacheStatus != CacheStatus.DOWNLOADING)
					&& (cacheStatus != CacheStatus.DOWNLOADED)
					&& (cacheStatus != CacheStatus.PLAYING)) {
				allowDownload = true;
			}
		}

		return allowDownload;
	}

	/**
	 * Renders the track at index and makes it the shown one; an index with no item leaves
	 * trackIndex and the screen unchanged. Cached progress is restored before the player-state
	 * sync below, so for a track that is playing the live position from refreshPlaybackUi wins.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
		        trackIndex = index;

		        String title = item.title;
		        String description = item.description;
		        String date = "";
		        // A parsable date becomes abbreviated relative text measured against now with
		        // minute resolution; an unparsable one is shown as stored.
		        if ((item.date != null) && (item.date.length() > 0)) {
		        	Date parsedDate = DateParser.parse(item.date);
		        	Date today = new Date();
		        	if (parsedDate != null) {
		        		date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		        	} else {
		        		date = item.date;
		        	}
		        }
		        // artist stays empty here, so the artist heading, divider and text below are
		        // hidden.
		        String artist = "";
			
				// Set title and track index
		        TextView titleText = (TextView) findViewById(R.id.title_text);
		        if (titleText != null) {
		        	titleText.setText(title);
		        }		

		        TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The number shown is one-based: trackIndex 0 of a 12-item playlist passes 1
					// and 12 to the x_of_y string.
					String trackNumberFormat = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumberFormat);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
		        
		        TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null) {
					if (description != null) {
						descText.setText(description);
					} else {
						// A null description shows the placeholder; an empty one is shown as
						// empty.
						descText.setText(getString(R.string.no_description));
					}
				}

				TextView labelText = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (labelText != null) {
						labelText.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelText != null) {
						labelText.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				restoreCachedProgress(item.uri);

				// The item's duration is in seconds while the seek bar works in milliseconds: 1800
				// s gives a maximum of 1,800,000. A duration of 0 leaves the previous maximum and
				// total time in place.
				if (item.duration > 0) {
					String duration = TimeFormat.formatDuration(item.duration);
					setTotalTimeText(duration);
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
								
		        updateCacheMenuItems();

				// Mirrors the state handling in AudioServiceReceiver, so opening a track while the
				// service plays shows the same buttons, blinking and status as a live broadcast
				// would.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						startBlinking();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if ((currentItem != null) && (currentItem.isDownloadable())) {
								boolean isCached = (cacheService != null) && cacheService.isCached(currentItem.uri);
								if (!isCached) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

		        String screenTitle = "Podcast (" + AppHelper.getLabel(this, episodeId) + ")";
			}
		}
	}

	/**
	 * -1 means no track is shown yet; the value is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private Playlist playlist;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Toggled on each blink tick to alternate the current-time text between visible and invisible.
	 */
	private boolean labelVisible;
	private TextView statusText;
	private TextView timeTotalText;
	private TextView timeCurrentText;

	/**
	 * Each run flips the current-time text and the flag; startBlinking and stopBlinking drive the
	 * ticks through the controller. The run does nothing until timeCurrentText has been looked up.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				if (labelVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private boolean audioBound;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Reconciles this screen's playlist with the one the player already holds, so returning to
		// a playing episode reflects live state instead of replacing it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A binder whose service reference is cleared leaves audioService null and audioBound
			// false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				audioBound = true;

				// Refresh the UI to bring the track and seekbar up to date with the current player state
				refreshPlaybackUi();

				// Check if the current playlist is in use
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// An empty player gets this playlist; a matching one is adopted so current
					// index and state come from the player's own instance; a different playlist is
					// replaced only when it is not Preparing, Playing or Paused, so playback
					// started elsewhere is not cut off.
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						// Restore the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (currentPlaylist.isSamePlaylist(playlist)) {
						// Update the reference
						playlist = currentPlaylist;
					} else {
						boolean isActive = ((currentPlaylist.state == AudioService.PlaybackState.Preparing) 
							|| (currentPlaylist.state == AudioService.PlaybackState.Playing)
							|| (currentPlaylist.state == AudioService.PlaybackState.Paused));
						if (!isActive) {
							// Restore the playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// Rebuilds the options menu so the goto and stop items reflect the newly bound
					// player.
					supportInvalidateOptionsMenu();

					// Paused on the shown track: blinking stops so the paused time stays steady.
					boolean trackIsActive = (audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused);
					if (trackIsActive) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameItem(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else {
					// Check for an active episode and display it
					Playlist currentPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the player's playlist when
					// the player type is 2 and the class name equals its class name or contains
					// its fragment, then shows the player's current track.
					if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						String activityClassName = Podcast24665_Episode.this.getClass().getName();
						if (activityClassName.equals(currentPlaylist.className)
								|| activityClassName.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;

							// Display the current track
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the service connection is lost; audioBinding is left as it is so onStop
			// still unbinds.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference is null, so onStart will not rebind until
			// onStop resets it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				// The LOADED broadcast for this file later refreshes the cache menu items in
				// AudioCacheServiceReceiver.
				cacheService.requestFile("Podcast24665_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the bound player already holds this playlist at the shown track,
						// its live position is kept rather than overwritten with the cached one.
						boolean alreadyHandled = (audioService != null) 
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& (audioService.trackIndex == trackIndex);
						if (!alreadyHandled) {
							restoreCachedProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Polls the player once a second while it plays and stops rescheduling on pause or stop. The
	 * position is written only when the player is on the shown track; it is posted through the
	 * seek bar so it runs on that view's thread.
	 */
	private Runnable progressRunner = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null) 
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

				if (isCurrentTrack) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	/**
	 * -1 until onCreate resolves the identifier; showTrack passes it to AppHelper.getLabel.
	 */
	int episodeId = -1;

	/**
	 * True when the player holds this playlist at any track, while isCurrentTrackActive also
	 * requires the player to be on the shown track.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileName) {
		boolean cancelAllowed = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(fileName);
			if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
				cancelAllowed = true;
			}
		}

		return cancelAllowed;
	}

	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * Empty and null names never match, so broadcasts arriving before a track is shown are
	 * ignored.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile());
	}

	/**
	 * Pauses only when the player is on the shown track. PAUSED is recorded in the cache before
	 * the PAUSE action is sent; buttons and blinking change when the resulting STATE_CHANGED
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		boolean isActive = (audioService != null)
				&& (playlist != null) 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& (audioService.trackIndex == trackIndex);
		if (isActive) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void showStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	private String getCurrentFile() {
		// Returns an empty string when no playlist is loaded or no track is shown. isCurrentFile
		// rejects empty names, so broadcasts then never match.
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}

	/**
	 * A stored position of 0 or less leaves the seek bar and time text as they were.
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
			int seekPos = cacheService.getProgress(uri);
			if ((seekPos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormat.formatTime(seekPos));
			}
		}
	}

	/**
	 * Ids 11 to 19 match those added in onCreateContextMenu. 14 forces streaming whatever the
	 * preference, while 15 uses the preferred play mode.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;		

		switch (item.getItemId()) {
		case 14:
			// Streaming play mode was selected
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			// In-app preference context menu item was selected
			playTrack(playMode);
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev459376.app653025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case 18:
			if (isPlaylistActive()) {
				// Rewind acts on the player, so cached progress is reset for the playlist's
				// current item, and the seek bar resets only if that item is the shown track.
				audioService.seekTo(0);

				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
				}

				if ((getSeekBar() != null) && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		// Download-and-play: a bound cache service is called directly; otherwise the service is
		// started with an AUTOPLAY true intent. 12 is the same download with autoplay off.
		case 11:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {
				intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		// Cancel needs the bound service; there is no intent fallback.
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 19:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wires play, pause and the buttons container to click listeners and the context menu (long
	 * press), resolves the episode id, restores the track index, loads the banner and routes
	 * hardware volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setToolbarTitle(R.string.Podcast24665_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		} 
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

		    registerForContextMenu(playButton);
		} 

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		} 
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

		    registerForContextMenu(pauseButton);
		} 

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
		    registerForContextMenu(buttonsView);
		}
		
		if (episodeId == -1) {
			episodeId = AppHelper.getIdentifier(this, "com.mivorio.dev459376.app653025.Podcast24665");
		}

		Intent intent;

		// Restore the current track
		if (savedInstanceState != null) {
			// getInt returns 0 for a missing key; onSaveInstanceState always writes it, so a
			// restored -1 means no track was shown.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		// On a new instance nothing shown has set playlist yet, so these display blocks are
		// skipped and onStart renders the track from the restored index or the intent.
		if ((playlist != null) && (trackIndex == -1)) {
			// Check if we were passed a track index
			intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24665_PlaylistManager.getCurrentPlaylist();

				// Define initial track
				showTrack(trackIndex);
			}
		}

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the audio stream so that the (proper) volume controls will appear when a track is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The sentinel value makes applyControlColor use the toolbar theme color until
		// onToolbarSwatchReady supplies one.
		applyControlColor(0xFFFFFFFF);
	}

	/**
	 * Configure the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // Entries are added only with a bound cache service and a playlist; otherwise the menu has
	    // just its header. Uncached downloadable tracks get download, cancel, stream, pause and
	    // stop entries; others get play, pause and stop. In the last branch audioService is null,
	    // so isCurrentTrackActive returns false and play is added without dereferencing the
	    // service.
	    super.onCreateContextMenu(menu, v, menuInfo);        
	    if (menu != null) {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        
	        if ((cacheService != null) && (playlist != null)) {
	        	AudioItem item = playlist.getItem(trackIndex);
	        	if ((item != null) && item.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
			        // Track is not cached, so show download options
    	        	if (cacheEnabled && canDownload(getCurrentFile())) {
    	        		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
    	        		addMenuItem(menu, 12, R.string.audio_context_menu_download);
    	        	}

    	        	if (isQueuedOrDownloading(getCurrentFile())) {
    	    	        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
    	        	}

    	        	String currentFile = getCurrentFile();
    	        	CacheStatus status;
    	        	// status is assigned inside the condition; short-circuit evaluation guarantees
    	        	// it is set before the later comparisons read it.
    	        	boolean canStream = (cacheService != null)
    	        			&& ((status = cacheService.getStatus(currentFile)) != CacheStatus.STREAMING)
    	        			&& (status != CacheStatus.DOWNLOADING)
    	        			&& (status != CacheStatus.DOWNLOADED)
    	        			&& (status != CacheStatus.PLAYING)
    	        			&& (status != CacheStatus.PAUSED);
        			if (canStream) {
	    	        	// Track is not cached and is not being downloaded or played, so show streaming option
        				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        			}

        			// isCurrentTrackActive is checked first so audioService is never dereferenced
        			// while null.
        			if (isCurrentTrackActive() && audioService.isPlaying()) {
        				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			}

        			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		    	        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        			}
	        	} else if (audioService != null) {
	        		// Show playback options
        			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
        				addMenuItem(menu, 15, R.string.audio_context_menu_play);
        			}

    				if (isCurrentTrackActive() && audioService.isPlaying()) {
    					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    				}

    				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
	    		        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    				}
	        	} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	        		// Player is not active, so show play menu
	        		addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        	}

        		// Rewind appears only once the seek bar has moved past 0.
        		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
	    	        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        		}

	        	if (cacheService.isCached(getCurrentFile())) {
	    	        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	        	}
	        }
	    }
	}

	/**
	 * Keeps references to the cache and goto items so updateCacheMenuItems and updateGotoTrackItem
	 * can toggle them without the menu being rebuilt.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
		} else {
			menu.removeItem(R.id.share);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Reuses this instance for a new request: the playlist manager's playlist replaces the current
	 * one only when non-null, and a TRACK_INDEX extra, when present, selects the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast24665_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.share: {
	    	// Builds "title (artist, album, date) uri" with missing parts skipped: title T, artist
	    	// A, no album and a parsed date D give "T (A, D) uri". Without a playlist the activity
	    	// title alone is shared.
	    	String shareText = "";
	    	String title = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					title = currentItem.title;				
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;
					
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasDate = (date != null) && (date.length() > 0);
					
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) { 
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
					        	Date parsedDate = DateParser.parse(date);
					        	if (parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					        	}
							}
						} else if (hasAlbum) {
							// Has album but not artist
							title += album;
							if (hasDate) {
					        	Date parsedDate = DateParser.parse(date);
					        	if (parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					        	}
							}
						} else if (hasDate) {
							// Has date but not artist or album
				        	Date parsedDate = DateParser.parse(date);
				        	if (parsedDate != null) {
								title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				        	}
						}
						title += ")";
					}
					
					title += " ";
					title += currentItem.uri;
					shareText = title;
				}
			} else {
				shareText = title;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String text = getString(R.string.listening_to, shareText);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

	        return true;
	    }
	    case R.id.stop:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev459376.app653025.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
	        return true;
	    case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
				startService(intent);
			}
	        return true;
	    case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
	        return true;
	    // Jumps to the player's current index in this playlist; -1 shows a toast instead.
	    case R.id.goto_current_track:
		    if (playlist != null) {
			    int trackIndex = playlist.getCurrentIndex();
			    if (trackIndex != -1) {
			    	showTrack(trackIndex);
			    } else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    }
		    } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
	        return true;
    	case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}					
				}				

				if ((getSeekBar() != null) && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
    		return true;
	    case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
	        return true;
		case R.id.preferences:
			// App preferences were selected
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/**
	 * Goto shows only when the player holds this playlist at a different track with a valid index.
	 * Cancel here appears for QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide no-longer-valid options
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean canGoto = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(canGoto && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
				
		if (cacheEnabled && (cacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean isDownloadable = (item != null) && item.isDownloadable() && !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the track index is saved; the playlist is reloaded from the playlist manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Displays the track before binding, so the services are usually still null here; the
	 * connection callbacks later refresh cache status, progress and buttons. Binding and receiver
	 * registration are each guarded so repeated starts do not duplicate them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24665_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Use the current track, if it is valid
			if (trackIndex != -1) {
				// A track already chosen wins over the intent's TRACK_INDEX.
				showTrack(trackIndex);
			} else {
				// Otherwise, use the track passed in the intent
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		Intent intent;

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// A bind is issued only when neither connected nor pending; onStop clears both flags so
		// the next start binds again.
		if (!audioBound && !audioBinding) {
			audioBinding = true;

			// bindService does not deliver this intent to the service's start command;
			// BIND_AUTO_CREATE creates the service for the binding, and startAudioIntent starts it
			// when playback begins.
			intent = new Intent("com.mivorio.dev459376.app653025.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
			
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set back to null by onStop, keeping
		// register and unregister calls paired.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev459376.app653025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev459376.app653025.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev459376.app653025.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev459376.app653025.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, filter);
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

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * The cache file is saved before unbinding, while the service reference still exists; with no
	 * bound service a SAVE_CACHE intent is used instead. Clearing statusText and seekBar forces
	 * fresh lookups after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast24665_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev459376.app653025.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", "Podcast24665_cache.dat");
			startService(intent);
		}

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		
		seekBar = null;
	}

	private int controlBackColor;

	/**
	 * A white background is ignored so the layout's own backgrounds remain; the text color is
	 * always passed on, with white meaning the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != 0xFFFFFFFF) {
			controlBackColor = bgColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlBackColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(controlBackColor);
			}
		}
		applyControlColor(textColor);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	
	private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }		
	}

	// Show the "go to current track" item only when another track of this playlist is the active one
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive()
					&& !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
			// The menu is invalidated only when visibility actually changes, so frequent Playing
			// broadcasts do not rebuild it each time.
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Collects visibility changes and invalidates the menu once at the end, only if some item
	 * changed. Unlike onPrepareOptionsMenu, cancel shows here only while the status is
	 * DOWNLOADING.
	 */
	private void updateCacheMenuItems() {
		boolean isDirty = false;
		if ((cacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && item.isDownloadable() && !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				boolean visible = isDownloadable && canDownload(currentFile); 
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					isDirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = isDownloadable && (cacheService != null)
						&& (cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING); 
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					isDirty = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = (item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFile()); 
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					isDirty = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isDirty = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isDirty = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isDirty = true;
			}
		}
		if (isDirty) {	
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }		
	}

	/**
	 * Resets the bar to 0 and the time text to 0:00 but leaves the maximum and total time as set.
	 */
	private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
	}
	
	/**
	 * Always looks the seek bar up again, since onStop clears it. A prepared player on the shown
	 * track supplies maximum, position and duration in milliseconds and starts polling while
	 * playing; otherwise the bar shows cached progress. Does nothing without a bound audio
	 * service.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
			boolean sameList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = sameList && (audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormat.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			} else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((cacheService != null) && (item != null)) {
					int seekPos = cacheService.getProgress(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without cache data the bar goes to 0 while the time text keeps its previous
					// value.
					seekBar.setProgress(0);
				}
			}

			// A fresh listener is set on each refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only user drags act. The player seeks only when it is on the shown track, but
				// the position is always stored in the cache, so the next play starts there
				// through getSeekPosition.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean sameList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = sameList && (audioService.trackIndex == trackIndex);

						if (sameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormat.formatTime(progress));

						if (cacheService != null) {
							// NOTE: We just set the progress, even if the track is not active
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});

			// Pause is shown only when the player is playing the shown track; otherwise the play
			// button is shown.
			boolean showPlayButtons = !(audioService.isPlaying() && sameTrack);
			updatePlayButtons(!showPlayButtons);
        }
	}
	
    /**
     * Stopping does not reset visibility, so the current time keeps whichever state the last tick
     * left.
     */
    private void stopBlinking() {
        if (blinkRunner != null) {
        	blinkRunner.stop();
        }
    }

    /**
     * Needs timeCurrentText, which setCurrentTimeText looks up; before that first call blinking
     * does not start. The text is made visible at start so the first state is on.
     */
    private void startBlinking() {
        if ((blinkRunner != null) && (timeCurrentText != null)) {
        	blinkRunner.start();
        	timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
}
