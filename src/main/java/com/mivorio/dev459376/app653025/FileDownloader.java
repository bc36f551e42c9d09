/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * as a broadcast that carries the source URI: downloading, progress, downloaded, cancelled or
 * error. onHandleIntent reads the extras, skips URIs whose cancel arrived while they were queued,
 * and calls downloadFile. downloadFile picks the target path, holds a Wi-Fi lock, opens the
 * connection through HttpUtils, rejects listed content types and streams the body with a fresh
 * DownloadProgressListener. Cancelling sets both the service flag and the listener flag, and the
 * listener hands its flag back to HttpUtils on every progress call.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads run one intent at a time on the IntentService worker thread, while cancel requests
 * arrive through onStartCommand on the main thread. That is why fromUri and cancelled are
 * volatile. A download cancelled while still queued is kept in queuedCancels and skipped.
 */
public class FileDownloader extends IntentService {
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev459376.app653025.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app653025.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app653025.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app653025.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app653025.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app653025.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app653025.extra.TOTAL_BYTES";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app653025.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app653025.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE";
	private static final String ACTION_CANCEL = "com.mivorio.dev459376.app653025.FileDownloader.action.CANCEL";
	/**
	 * URI of the intent the worker is handling now; onStartCommand compares a cancel's URI with it
	 * to choose between stopping the running download and queuing the cancel.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	/**
	 * Synchronized because add runs on the main thread and remove runs on the worker; repeated
	 * cancels for one URI collapse into a single entry, so only one later intent for that URI is
	 * skipped.
	 */
	private final Set<String> queuedCancels = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Replaced for each download and read by the cancel paths, which set its flag directly.
	 */
	DownloadProgressListener progressListener;
	
	/**
	 * Counts expected bytes through addBytes and broadcasts progress against that total until
	 * cancelled, returning the current cancel flag to the caller each time.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if(!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			// Once cancelled, no further progress broadcasts go out, but the flag is still
			// returned.
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			// Totals add up, so addBytes(1000) then addBytes(500) makes every later progress
			// broadcast report 1500 total bytes.
			totalBytes += bytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns null for missing parameters or after an IOException, which has already been
	 * broadcast as an error; an existing file with overwrite false is returned without
	 * downloading; the IllegalArgumentException for an unknown filename is not caught here.
	 */
	private File downloadFile(String fromUri, String saveDir, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if(fromUri == null || saveDir == null) return null;
		File file = new File(saveDir);
		// A directory gets a name guessed from the URL, so "/sdcard/Music" with ".../song.mp3"
		// becomes "/sdcard/Music/song.mp3"; any other saveDir is used as the full file path.
		if(file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// When this is skipped the file is still returned, so the caller reports it as downloaded.
		if(overwrite || !file.exists()) {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if(wl != null) {
					// Not reference counted, so the single release in finally frees the lock
					// however many times it was acquired.
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch(UnsupportedOperationException exc) {
						exc.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, file.getAbsolutePath());
				// A new listener starts uncancelled with a zero total, so flags and byte counts
				// from the previous download don't leak into this one.
				progressListener = new DownloadProgressListener(fromUri);
				HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if(conn != null) {
					if(unacceptableMimeTypes != null && HttpUtils.hasUnacceptableType(conn, unacceptableMimeTypes)) {
						conn.disconnect();
						// FileNotFoundException is an IOException, so the catch below broadcasts
						// this message as an error and returns null.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.download(conn, file, progressListener);
				}
			} catch(IOException exc) {
				exc.printStackTrace();
				broadcastError(fromUri, exc.getMessage());
				return null;
			} finally {
				// Runs on every exit, including the error return and unchecked exceptions.
				if(wl != null && wl.isHeld()) wl.release();
			}
		}
		return file;
	}
	
	/**
	 * Like the other broadcast helpers, sends an implicit intent with the default category and
	 * EXTRA_FROM_URI so receivers can tell downloads apart.
	 */
	private void broadcastProgress(String url, long progress, long maxProgress) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, maxProgress);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Setting both flags lets a running download see the cancel on its next progress callback.
		cancelled = true;
		if(progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		// Reset for each intent so a cancel of the previous download doesn't mark this one
		// cancelled.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String saveDir = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(fromUri == null || saveDir == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		// A queued download that was cancelled has been reported as cancelled already.
		if(queuedCancels.remove(fromUri)) return;
		File downloadedFile = downloadFile(fromUri, saveDir, acceptHeader, unacceptable, overwrite);
		// Checked before the result, so a cancelled download that still returned a file is
		// reported as cancelled; a null result without cancel was already broadcast as an error.
		if(cancelled) {
			broadcastCancelled(fromUri);
		} else if(downloadedFile != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), autoplay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String uri = intent.getStringExtra(EXTRA_FROM_URI);
					// A null URI cancels whatever is running; a URI matching the current download
					// cancels it and stops the service; any other non-empty URI is queued; an
					// empty string does nothing.
					if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;
						broadcastCancelled(fromUri);
						stopSelf();
					} else if (uri.length() > 0) {
						queuedCancels.add(uri);
						broadcastCancelled(uri);
					}
				}
			}
		}
		// Every intent, cancels included, is still passed to super and queued, which is why
		// onHandleIntent drops cancel actions first.
		return super.onStartCommand(intent,flags,startId);
	}
}
