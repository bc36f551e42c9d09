/*
 * Handles one intent at a time on the IntentService worker thread. It reads the whole file into
 * memory, parses the items array of JSON objects into CacheItems keyed by uri, and broadcasts the
 * result with the file name so that receivers can match it to their request.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the named file and answers LOADED with
 * it, or CANCELLED or ERROR, with the file name. A file that does not exist yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev459376.app653025.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev459376.app653025.extra.FILENAME";
	/**
	 * Set by onDestroy and read by the worker thread between items, hence volatile; once set it
	 * stays set for this instance.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Without a name there is nothing to open, so ERROR is sent with the null or empty name as
		// given.
		if(fileName == null || fileName.length() == 0) {
			broadcast(BROADCAST_ERROR, fileName, null);
			return;
		}
		AudioCacheMap cache = new AudioCacheMap();
		try {
			InputStream in = openFileInput(fileName);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					data.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// The file is decoded as UTF-8, the charset AudioCacheSaver writes with, and must hold
			// an object whose items key is an array.
			JSONArray items = new JSONObject(data.toString("UTF-8")).getJSONArray("items");
			for(int i = 0; i < items.length(); i++) {
				if(cancelled) {
					broadcast(BROADCAST_CANCELLED, fileName, null);
					return;
				}
				JSONObject json = items.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = json.optString("path");
				item.downloaded = json.optBoolean("downloaded");
				// uri and status are required, and a missing one throws JSONException; path,
				// downloaded and progress fall back to opt defaults. A status that names no
				// CacheStatus constant throws IllegalArgumentException, and either exception fails
				// the whole load with ERROR.
				item.status = CacheStatus.valueOf(json.getString("status"));
				item.progress = json.optInt("progress");
				// When a uri is repeated, the last item read for it is kept.
				cache.items.put(json.getString("uri"), item);
			}
		} catch(FileNotFoundException exc) {
			// Nothing saved yet.
		} catch(IOException | JSONException | IllegalArgumentException exc) {
			exc.printStackTrace();
			broadcast(BROADCAST_ERROR, fileName, null);
			return;
		}
		// Also reached when the file does not exist, so the receiver gets an empty map rather than
		// ERROR.
		broadcast(BROADCAST_LOADED, fileName, cache);
	}

	private void broadcast(String action, String fileName, AudioCacheMap cache) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		if(cache != null) intent.putExtra(EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
