package com.mivorio.dev459376.app653025;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;
import com.mivorio.dev459376.app653025.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * This class handles interaction with an AudioCache object.
 * Audio files will be downloaded by a separate service, but
 * the cache data is managed here.
 * 
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private StatusListener listener;
    /**
     * An empty name means no cache file has been loaded yet. saveCache ignores empty names.
     */
    private String loadedFileName = "";
    /**
     * This is null only after onDestroy. Every delegating method checks for that and returns a
     * default instead: an empty item, an empty string, false, -1 or NONE.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private boolean loading;
    private String loadingFileName;
    private boolean saving;
    private String savingFileName;
    /**
     * This holds the file to load once the save of the current file finishes. An empty string
     * means no switch is waiting.
     */
    private String pendingLoadName = "";

    /**
     * Get the CacheItem for the item at a given URI if it exists, else
     * get an empty CacheItem.
     * 
     * @param uriString  The URI string.
     * @return A CacheItem object, or an empty one if there is no cache.
     */
    @Override
    public final CacheItem getItem(final String uriString) {
    	return cache != null ? cache.getItem(uriString) : CacheItem.empty();
    }
    
    /**
     * Get the directory in which cached files are stored.
     * 
     * @return The path to the cache directory.
     */
    @Override
    public final String getCacheDirectory() {
    	return cache != null ? cache.getCacheDirectory() : "";
    }
    
    /**
     * Set a listener to be notified when the status of a download changes.
     * 
     * @param listener The listener.
     */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Set the download progress for an item.
	 * 
	 * @param uriString  The URI string.
	 * @param progress   The progress value.
	 */
	@Override
	public final void setProgress(final String uriString, final int progress) {
		if (cache != null) {
			cache.setProgress(uriString, progress);
		}
	}
	
	/**
	 * Set a new state for an item.
	 * 
	 * @param uriString  The URI string.
	 * @param flag       The new status flag.
	 * @param status     The new status.
	 */
	@Override
	public final void setItemStatusAt(final String uriString, final int flag,
			final CacheStatus status) {
		if (cache != null) {
			cache.setItemStatusAt(uriString, flag, status);
		}
	}

	/**
	 * Set the status of a download.
	 * 
	 * @param uriString  The URI string.
	 * @param status     The status (one of CacheStatus.NONE, QUEUED,
	 *                   DOWNLOADING, DOWNLOADED, ERROR, CANCELLED or READY).
	 */
	@Override
	public final void setStatus(final String uriString, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uriString, status);
		}
	}
	
	/**
	 * Set the file path for an item.
	 * 
	 * @param uriString  The URI string.
	 * @param path       The file path.
	 */
	@Override
	public final void setPath(final String uriString, final String path) {
		if (cache != null) {
			cache.setPath(uriString, path);
		}
	}
	
	/**
	 * Set whether or not an item has been downloaded.
	 * 
	 * @param uriString      The URI string.
	 * @param isDownloaded   <code>true</code> to mark the item as downloaded,
	 *                       else <code>false</code>.
	 */
	@Override
	public final void setDownloaded(final String uriString,
			final boolean isDownloaded) {
		if (cache != null) {
			cache.setDownloaded(uriString, isDownloaded);
		}
	}
	
	/**
	 * Queue a file to be downloaded.
	 * 
	 * @param uriString  The URI string.
	 * @param overwrite  Whether or not to download the file again if it is
	 * already cached.
	 * @param autoplay   Whether or not to play the file when it has been
	 * downloaded.
	 * @return  <code>true</code> if the file does exist or if the download
	 * was queued, else <code>false</code>.
	 */
	public final boolean download(final String uriString, final boolean overwrite,
			final boolean autoplay) {
		if (cache == null
				|| uriString == null || uriString.length() <= 0) {
			return false;
		} else if (!overwrite && cache.isCached(uriString)) {
			final String filePath = cache.getFilePath(uriString);
			if ((new File(filePath)).exists()) {
				cache.setStatus(uriString, CacheStatus.READY);
				final Intent intent = new Intent(
						"com.mivorio.dev459376.app653025.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", uriString);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.TO_PATH", filePath);
				intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// With no network the method returns false and leaves the item's status unchanged.
		if (NetworkUtil.isAvailable()) {
			cache.setStatus(uriString, CacheStatus.QUEUED);
			final File cacheDir = new File(cache.getCacheDirectory());
			cacheDir.mkdirs();
			// The item's stored path becomes the temporary path while the download runs. The
			// downloader is still given the final file path as TO_PATH.
			final String tempPath = cache.getTempPath(uriString);
			cache.setPath(uriString, tempPath);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", uriString);
			intent.putExtra("com.mivorio.dev459376.app653025.extra.TO_PATH",
					cache.getFilePath(uriString));
			intent.putExtra("com.mivorio.dev459376.app653025.extra.ACCEPT_HEADER",
					"audio/*");
			intent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite. The overwrite argument only decides
			// whether the cache check above is skipped.
			intent.putExtra("com.mivorio.dev459376.app653025.extra.OVERWRITE", false);
			// An HTML response is rejected even though the Accept header asks for audio.
			final ArrayList<String> badTypes = new ArrayList<String>();
			badTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.mivorio.dev459376.app653025.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
			startService(intent);
			return true;
		} else {
			return false;
		}
	}
	
	final void broadcastError() {
		final Intent intent = new Intent(
				"com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This generic error carries an empty FILE extra and no ERROR_MESSAGE.
		intent.putExtra("com.mivorio.dev459376.app653025.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String src, CacheStatus status) {
		Intent intent = new Intent(
				"com.mivorio.dev459376.app653025.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, so renaming a CacheStatus constant
		// changes what receivers of STATUS_CHANGE see.
		intent.putExtra("com.mivorio.dev459376.app653025.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev459376.app653025.extra.FILE", src);
		sendBroadcast(intent);
	}
	
	
	/**
	 * Get whether or not an item is in the cache.
	 * 
	 * @param uriString  The URI string.
	 * @return <code>true</code> if the item exists, else <code>false</code>.
	 */
	@Override
	public final boolean contains(final String uriString) {
		return cache != null ? cache.contains(uriString) : false;
	}
	
	/**
	 * Get whether or not an item is cached.
	 * 
	 * @param uriString  The URI string.
	 * @return <code>true</code> if the item is cached, else
	 * <code>false</code>.
	 */
	@Override
	public final boolean isCached(final String uriString) {
		return cache != null ? cache.isCached(uriString) : false;
	}
	
	
	/**
	 * Get the download progress for an item.
	 * 
	 * @param uriString  The URI string.
	 * @return The current progress value, or -1 if there is no cache.
	 */
	@Override
	public final int getProgress(final String uriString) {
		return cache != null ? cache.getProgress(uriString) : -1;
    }
	
	/**
	 * Get the current status of an item.
	 * 
	 * @param uriString  The URI string.
	 * @return One of CacheStatus.NONE, QUEUED, DOWNLOADING, DOWNLOADED, ERROR,
	 * CANCELLED or READY).
	 */
	@Override
	public final CacheStatus getStatus(final String uriString) {
		return cache != null ? cache.getStatus(uriString)
				: CacheStatus.NONE;
    }
	
	/**
	 * Get the path of the file on the device.
	 * 
	 * @param uriString  The URI string.
	 * @return The path or an empty string if there is no cache.
	 */
	@Override
	public final String getFilePath(final String uriString) {
    	return cache != null ? cache.getFilePath(uriString) : "";
    }
	
	/**
	 * Get the item's file name.
	 * 
	 * @param uriString  The URI string.
	 * @return The file name, or an empty string if there is no cache.
	 */
	@Override
	public final String getFileName(final String uriString) {
    	return cache != null ? cache.getFileName(uriString) : "";
    }
	
	@Override
    public final String getTempPath(final String uriString) {
		return cache != null ? cache.getTempPath(uriString) : "";
    }
	
	final void broadcastCancelled(final String fileName) {
    	final Intent intent = new Intent(
    			"com.mivorio.dev459376.app653025.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", fileName);
		sendBroadcast(intent);
    }

    /**
     * Save the cache.
     * 
     * @param fileName The name of the file under which the data is to be saved.
     */
    final void saveCache(final String fileName) {
    	// A second request for the name currently being saved is ignored until the saver reports
    	// an outcome for it and savingFileName is cleared. An empty name or a null cache does
    	// nothing.
    	if (!TextUtils.isEmpty(fileName) && cache != null
                && !fileName.equals(savingFileName)) {
        	final Intent intent = new Intent(this, AudioCacheSaver.class);
        	// cache is only ever assigned an AudioCacheMap (field initializer,
        	// onCreate, loader receiver), so this cast holds. The map is handed to the saver as a
        	// Parcelable extra.
        	intent.putExtra("com.mivorio.dev459376.app653025.extra.AUDIO_CACHE",
                (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", fileName);
            
            saving = true;
            savingFileName = fileName;
    		startService(intent);
    	}
    }

    /**
     * Load the cache.
     * 
     * @param fileName The name of the file under which the data is saved.
     */
    final void loadCache(final String fileName) {
        // Same guard as saveCache: a repeated request for the name being loaded is dropped until
        // the loader reports LOADED, CANCELLED or ERROR for it.
        if (!TextUtils.isEmpty(fileName) && cache != null
                && !fileName.equals(loadingFileName)) {
        	final Intent intent = new Intent(this, AudioCacheLoader.class);
        	intent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", fileName);

        	loading = true;
        	loadingFileName = fileName;
        	startService(intent);
        	
        	// A load that actually starts satisfies a pending switch to the same name, so
        	// requestFile will not load it a second time.
        	if (fileName.equals(pendingLoadName)) {
        		pendingLoadName = "";
        	}
        }
    }

    /**
     * Switch to the cache stored under the given file name, saving the
     * currently loaded cache first if there is one.
     * 
     * @param fileName  The name of the cache file to be loaded.
     */
    public final void requestFile(final String fileName) {
        // Switching files is a two-step chain: the current cache is saved first, and the saver
        // receiver starts the pending load once the save ends as SAVED, CANCELLED or ERROR. For
        // example, with a.dat loaded, requestFile("b.dat") records b.dat as pending and saves
        // a.dat. The saver's SAVED for a.dat then loads b.dat, and LOADED for b.dat makes b.dat
        // the loaded name. Requesting the name already loaded only drops any pending switch. An
        // empty name does nothing. fileName must not be null.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingLoadName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingLoadName = "";
            }
        }
    }
    
    /**
     * Cancel a file download.
     * 
     * @param fileUri  The URI of the file.
     */
    public final void cancelDownload(final String fileUri) {
    	if (cache == null || fileUri == null || fileUri.length() <= 0) {
    		return;
    	}
    	
    	final CacheStatus status = cache.getStatus(fileUri);
    	if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
    		final Intent intent = new Intent(
    				"com.mivorio.dev459376.app653025.FileDownloader.action.CANCEL", null,
    				AudioCacheService.this.getApplicationContext(),
    				FileDownloader.class);
    		intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", fileUri);
    		startService(intent);
    	}
    }

    /**
     * Delete a cached file.
     * 
     * @param fileUri  The URI of the file.
     * @return <code>true</code> if the item is cached and was handled, else
     * <code>false</code>.
     */
    public final boolean deleteCachedFile(final String fileUri) {
        // This returns false without a network connection, even for a cached file.
        if (cache == null || fileUri == null || fileUri.length() <= 0
                || !NetworkUtil.isAvailable() || !cache.isCached(fileUri)) {
        	return false;
        }
        final String filePath = cache.getFilePath(fileUri);
        // A cached item with no stored path counts as handled, and its state is left as it is.
        if (filePath == null || filePath.length() <= 0) {
        	return true;
        }
        final File file = new File(filePath);
        if (file.exists()) {
            // Delete the file asynchronously and broadcast the result.
            new DeleteFileTask(new DeleteCallback() {
				
				@Override
				public final void onComplete(final boolean fileDeleted) {
	                if (fileDeleted) {
	                	cache.setDownloaded(fileUri, false);
	                    // After deletion the item stays in the cache as READY and not downloaded,
	                    // rather than being removed.
	                    cache.setStatus(fileUri, CacheStatus.READY);
	                    final Intent intent = new Intent(
	                    		"com.mivorio.dev459376.app653025.AudioCache.broadcast.DELETED");
	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
	                    intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", fileUri);
	                    intent.putExtra("com.mivorio.dev459376.app653025.extra.TO_PATH", filePath);
	                    sendBroadcast(intent);
	                } else {
	                	final String errorMessage = getString(R.string.unable_to_delete_file,
	                			filePath);
	                	final Intent intent = new Intent(
	                			"com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
	                	intent.addCategory(Intent.CATEGORY_DEFAULT);
	                	intent.putExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE",
	                			errorMessage);
	                	intent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", fileUri);
	                	sendBroadcast(intent);
	                }
				}
            }).execute(filePath);
        } else {
        	// A file already missing from disk gets the same state change as a deleted one, but no
        	// DELETED broadcast is sent.
        	cache.setDownloaded(fileUri, false);
            cache.setStatus(fileUri, CacheStatus.READY);
        }
        return true;
    }
	
    @Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

    @Override
	public void onCreate() {
        // A fresh map replaces a missing cache or the shared AudioCacheMap.EMPTY instance, so
        // status changes are never written into that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
        	cache = new AudioCacheMap();
        }
        // Every status change is broadcast as STATUS_CHANGE first and then passed to the listener
        // set by setListener, if any.
        cache.setListener(new StatusListener() {
			
			@Override
			public final void onStatusChanged(String uri, CacheStatus status) {
				broadcastStatusChange(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
    	if (downloaderReceiver == null) {
	    	// Listen for broadcasts from FileDownloader.
	    	final IntentFilter downloaderIntentFilter = new IntentFilter(
	    			"com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADED");
	    	downloaderIntentFilter.addAction(
	    			"com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADING");
	    	downloaderIntentFilter.addAction(
	    			"com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED");
	    	downloaderIntentFilter.addAction(
	    			"com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR");
	    	downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
    	}
    	if (saverReceiver == null) {
	    	// Listen for broadcasts from AudioCacheSaver.
	    	final IntentFilter saverIntentFilter = new IntentFilter(
	    			"com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.SAVED");
	    	saverIntentFilter.addAction(
	    			"com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.CANCELLED");
	    	saverIntentFilter.addAction(
	    			"com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.ERROR");
	    	saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	registerAppReceiver(saverReceiver, saverIntentFilter);
	    	// The saving and loading state is reset only when the receiver is newly
	    	// registered. A repeated onCreate with receivers already in place keeps any save
	    	// or load in progress.
	    	saving = false;
	    	savingFileName = "";
    	}
        
    	if (loaderReceiver == null) {
	    	// Listen for broadcasts from AudioCacheLoader.
	    	final IntentFilter loaderIntentFilter = new IntentFilter(
	    			"com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.LOADED");
	    	loaderIntentFilter.addAction(
                    "com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.CANCELLED");
	    	loaderIntentFilter.addAction(
                    "com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.ERROR");
	    	loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	registerAppReceiver(loaderReceiver, loaderIntentFilter);
	    	loading = false;
	    	loadingFileName = "";
    	}
	}

    private void registerAppReceiver(final BroadcastReceiver receiver,
            final IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists from API 33. With it, these receivers do not get
        // broadcasts from other apps; earlier releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
	    	saving = false;
	    	savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
	    	loading = false;
	    	loadingFileName = "";
		}
		
    	// The receivers are unregistered and savingFileName is reset above before this call. That
    	// order lets this final save run even if a save of the same name was in flight, since the
    	// same-name guard in saveCache would otherwise drop it. No SAVED reply is handled after
    	// this point. Nothing is saved when no file was ever loaded, because loadedFileName stays
    	// empty.
    	saveCache(loadedFileName);
    	if (cache != null) {
    		cache.setListener(null);
    	}
    	cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must not be null; both are used without a check.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra(
					"com.mivorio.dev459376.app653025.extra.FILENAME");
            if (TextUtils.isEmpty(fileName)) {
                // Save and load both fall back to the same default file name, so an unnamed save
                // can be read back by an unnamed load.
                fileName = "com.mivorio.dev459376.app653025_cache.dat";
            }
        	saveCache(fileName);
        } else if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.mivorio.dev459376.app653025.extra.FILENAME");
        	if (TextUtils.isEmpty(fileName)) {
        	    fileName = "com.mivorio.dev459376.app653025_cache.dat";
        	}
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.SET_ITEM")) {
        	// Nothing to do.
        } else if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.DOWNLOAD")) {
        	final String fromUri = intent.getStringExtra(
        			"com.mivorio.dev459376.app653025.extra.FROM_URI");
        	final boolean overwrite = intent.getBooleanExtra(
        			"com.mivorio.dev459376.app653025.extra.OVERWRITE", false);
        	final boolean autoplay = intent.getBooleanExtra(
        			"com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
        	download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev459376.app653025.AudioCache.action.DELETE")) {
        	deleteCachedFile(intent.getStringExtra("com.mivorio.dev459376.app653025.extra.FROM_URI"));
        }
		// The service is not restarted by the system after being killed, and no pending commands
		// are redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds go through onRebind.
		return true;
	}

	/**
     * A broadcast receiver that will receive notification of saves.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	/**
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        		final String fileName = intent.getStringExtra(
                        "com.mivorio.dev459376.app653025.extra.FILENAME");
                // Replies for any name other than the one being saved are ignored, so a late reply
                // from an earlier save cannot clear the current state.
                if (fileName != null && fileName.equals(savingFileName)) {
                	final Intent savedIntent = new Intent(
                			"com.mivorio.dev459376.app653025.AudioCache.broadcast.SAVED");
                	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	savedIntent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", fileName);
                	sendBroadcast(savedIntent);
                	saving = false;
                	savingFileName = "";
                	// The pending load runs whatever the save outcome, so a failed or cancelled
                	// save does not block the switch. Pending is cleared even when loadCache
                	// declines to start, for example when that name is already loading.
                	if (pendingLoadName != null && pendingLoadName.length() > 0) {
                	    loadCache(pendingLoadName);
                	    pendingLoadName = "";
                	}
                }
        	} else if ("com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.CANCELLED"
        			.equals(action)) {
        		final String fileName = intent.getStringExtra(
                        "com.mivorio.dev459376.app653025.extra.FILENAME");
        		if (fileName != null && fileName.equals(savingFileName)) {
        			broadcastCancelled(fileName);
                	saving = false;
                	savingFileName = "";
                	if (pendingLoadName != null && pendingLoadName.length() > 0) {
                	    loadCache(pendingLoadName);
                	    pendingLoadName = "";
                	}
        		}
        	} else if ("com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.ERROR"
        			.equals(action)) {
        		final String fileName = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FILENAME");
        		if (fileName != null && fileName.equals(savingFileName)) {
        			broadcastError();
                	saving = false;
                	savingFileName = "";
                	if (pendingLoadName != null && pendingLoadName.length() > 0) {
                	    loadCache(pendingLoadName);
                	    pendingLoadName = "";
                	}
        		}
        	}
        }
    }
	
    /**
     * A broadcast receiver that will receive notification of cache loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	/**
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        		final String fileName = intent.getStringExtra(
                        "com.mivorio.dev459376.app653025.extra.FILENAME");
                // Only the reply for the file currently being loaded is applied; other LOADED
                // replies leave the cache untouched.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // This replaces the whole in-memory cache. Items of the previous cache that
                    // were not saved are no longer reachable through this service.
                    cache = (AudioCacheMap)intent.getParcelableExtra(
                            "com.mivorio.dev459376.app653025.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadName)) {
                    	pendingLoadName = "";
                    }
                    // Listen for further cache status changes.
                    cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String uri, CacheStatus status) {
							broadcastStatusChange(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
		            });
                	final Intent loadedIntent = new Intent(
                			"com.mivorio.dev459376.app653025.AudioCache.broadcast.LOADED");
                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	loadedIntent.putExtra("com.mivorio.dev459376.app653025.extra.FILENAME", fileName);
                	sendBroadcast(loadedIntent);
                	loading = false;
                	loadingFileName = "";
                }
        	} else if ("com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.CANCELLED"
        			.equals(action)) {
        		final String fileName = intent.getStringExtra(
                        "com.mivorio.dev459376.app653025.extra.FILENAME");
        		if (fileName != null && fileName.equals(loadingFileName)) {
        			broadcastCancelled(fileName);
                	loading = false;
                	loadingFileName = "";
        		}
        	} else if ("com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.ERROR"
        			.equals(action)) {
        		final String fileName = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FILENAME");
        		if (fileName != null && fileName.equals(loadingFileName)) {
        			broadcastError();
                	loading = false;
                	loadingFileName = "";
        		}
        	}
        }
    }
    
	/**
     * A broadcast receiver that will receive notification of downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	/**
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		final String srcFile = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FROM_URI");
        		// Replies are applied only to URIs present in the current cache. Downloads started
        		// under a previously loaded cache are ignored after a switch.
        		if (srcFile != null && srcFile.length() > 0
        				&& cache.contains(srcFile)) {
        			final String destFile = intent.getStringExtra(
        					"com.mivorio.dev459376.app653025.extra.TO_PATH");
        			cache.setStatus(srcFile, CacheStatus.DOWNLOADING);
        			final Intent downloadingIntent = new Intent(
        					"com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADING");
        			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			downloadingIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", srcFile);
        			downloadingIntent.putExtra("com.mivorio.dev459376.app653025.extra.TO_PATH", destFile);
        			sendBroadcast(downloadingIntent);
        		}
        	}
        	if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		final String srcFile = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FROM_URI");
        		if (srcFile != null && srcFile.length() > 0
        				&& cache.contains(srcFile)) {
        			final String destFile = intent.getStringExtra(
        					"com.mivorio.dev459376.app653025.extra.TO_PATH");
        			cache.setDownloaded(srcFile, true);
        			cache.setStatus(srcFile, CacheStatus.DOWNLOADED);
        			final boolean autoplay = intent.getBooleanExtra(
        					"com.mivorio.dev459376.app653025.extra.AUTOPLAY", false);
        			final Intent downloadedIntent = new Intent(
        					"com.mivorio.dev459376.app653025.AudioCache.broadcast.DOWNLOADED");
        			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			downloadedIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", srcFile);
        			downloadedIntent.putExtra("com.mivorio.dev459376.app653025.extra.TO_PATH", destFile);
        			downloadedIntent.putExtra("com.mivorio.dev459376.app653025.extra.AUTOPLAY", autoplay);
        			sendBroadcast(downloadedIntent);
        		}
        	} else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.CANCELLED"
        			.equals(action)) {
        		final String fileURI = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FROM_URI");
        		if (fileURI != null && fileURI.length() > 0
        				&& cache.contains(fileURI)) {
        			// A cancelled download gets no dedicated broadcast here, only the status
        			// change.
        			cache.setStatus(fileURI, CacheStatus.CANCELLED);
        		}
        	} else if ("com.mivorio.dev459376.app653025.FileDownloader.broadcast.ERROR"
        			.equals(action)) {
        		final String fileURI = intent.getStringExtra(
        				"com.mivorio.dev459376.app653025.extra.FROM_URI");
        		if (fileURI != null && fileURI.length() > 0
        				&& cache.contains(fileURI)) {
        			cache.setStatus(fileURI, CacheStatus.ERROR);
        			final String errorMessage = intent.getStringExtra(
        					"com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE");
        			if (errorMessage != null && errorMessage.length() > 0) {
        				final Intent errorIntent = new Intent(
        						"com.mivorio.dev459376.app653025.AudioCache.broadcast.ERROR");
        				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Here the FILE extra holds the downloader's error message text, not a
        				// URI. Without a message, the generic error with an empty FILE is sent
        				// instead.
        				errorIntent.putExtra("com.mivorio.dev459376.app653025.extra.FILE", errorMessage);
        				errorIntent.putExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE", errorMessage);
        				errorIntent.putExtra("com.mivorio.dev459376.app653025.extra.FROM_URI", fileURI);
        				sendBroadcast(errorIntent);
        			} else {
        				broadcastError();
        			}
        		}
        	}
        }
    }
}
