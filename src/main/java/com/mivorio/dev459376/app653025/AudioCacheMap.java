/*
 * Keeps the download state of remote audio per URI in a ConcurrentHashMap. Setters create an item
 * on first use through obtain, and getters fall back to CacheItem.empty() for unknown URIs. File
 * locations are derived from the URI under one public podcasts folder. As a Parcelable, each entry
 * is written as uri, path, downloaded flag, status name and progress, and the Parcel constructor
 * reads them back in that same order.
 */
package com.mivorio.dev459376.app653025;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each URI to its CacheItem. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * A single shared instance, so anything put into it is seen by every user of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so that AudioCacheLoader and AudioCacheSaver can fill and walk it directly;
	 * ConcurrentHashMap accepts no null keys or values.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	protected AudioCacheMap(Parcel in) {
		int count = in.readInt();
		for(int i = 0; i < count; i++) {
			String uri = in.readString();
			CacheItem item = new CacheItem();
			item.path = in.readString();
			item.downloaded = in.readInt() != 0;
			item.status = CacheStatus.valueOf(in.readString());
			item.progress = in.readInt();
			items.put(uri, item);
		}
	}

	/**
	 * Any setter given a URI it has not seen adds an item for it, and a null URI throws from the
	 * map.
	 */
	private CacheItem obtain(String uriString) {
		CacheItem item = items.get(uriString);
		if(item == null) {
			item = new CacheItem();
			items.put(uriString, item);
		}
		return item;
	}

	@Override
	public boolean contains(String uriString) {
		return uriString != null && items.containsKey(uriString);
	}

	@Override
	public boolean isCached(String uriString) {
		return contains(uriString) && items.get(uriString).downloaded;
	}

	@Override
	public CacheItem getItem(String uriString) {
		CacheItem item = uriString != null ? items.get(uriString) : null;
		// Unknown and null URIs get CacheItem.empty(), which is not put in the map, so changes to
		// it are not stored.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
				"com.mivorio.dev459376.app653025").getAbsolutePath();
	}

	@Override
	public String getFileName(String uriString) {
		// The name is guessed from the URI by URLUtil, so URIs whose guessed names are equal share
		// one file path.
		return URLUtil.guessFileName(uriString, null, null);
	}

	@Override
	public String getFilePath(String uriString) {
		return new File(getCacheDirectory(), getFileName(uriString)).getAbsolutePath();
	}

	/**
	 * HttpUtils.download writes to this file until the download is complete.
	 */
	@Override
	public String getTempPath(String uriString) {
		return getFilePath(uriString) + HttpUtils.TEMP_SUFFIX;
	}

	@Override
	public int getProgress(String uriString) {
		return getItem(uriString).progress;
	}

	@Override
	public CacheStatus getStatus(String uriString) {
		return getItem(uriString).status;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uriString, int progress) {
		obtain(uriString).progress = progress;
	}

	@Override
	public void setItemStatusAt(String uriString, int progress, CacheStatus status) {
		// Progress is set first, so a listener told of the new status already sees the new
		// progress.
		setProgress(uriString, progress);
		setStatus(uriString, status);
	}

	@Override
	public void setStatus(String uriString, CacheStatus status) {
		CacheItem item = obtain(uriString);
		// The listener hears only real changes, and setting the same status again is silent.
		if(item.status != status) {
			item.status = status;
			if(listener != null) listener.onStatusChanged(uriString, status);
		}
	}

	@Override
	public void setPath(String uriString, String path) {
		obtain(uriString).path = path;
	}

	@Override
	public void setDownloaded(String uriString, boolean isDownloaded) {
		obtain(uriString).downloaded = isDownloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing from a snapshot keeps the count in agreement with the entries that follow while
		// other threads change the map.
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
		dest.writeInt(copy.size());
		for(Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.downloaded ? 1 : 0);
			// status must not be null here; the Parcel constructor reads it back with
			// CacheStatus.valueOf.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
