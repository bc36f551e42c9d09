/*
 * On the IntentService worker thread, each map entry becomes a JSON object with uri, path,
 * downloaded, status and progress. The objects are wrapped in an object under items and written as
 * UTF-8 in one go, the layout AudioCacheLoader reads back.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes an AudioCacheMap as JSON to the named file in the app's files directory and answers
 * SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev459376.app653025.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev459376.app653025.extra.FILENAME";
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// A missing name or map is answered with ERROR before anything is written.
		if(fileName == null || fileName.length() == 0 || cache == null) {
			broadcast(BROADCAST_ERROR, fileName);
			return;
		}
		try {
			JSONArray items = new JSONArray();
			for(Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
				// The file is opened only after every item is built, so cancelling here leaves the
				// existing file as it was.
				if(cancelled) {
					broadcast(BROADCAST_CANCELLED, fileName);
					return;
				}
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject();
				json.put("uri", entry.getKey());
				json.put("path", item.path);
				json.put("downloaded", item.downloaded);
				// status must not be null on any item.
				json.put("status", item.status.name());
				json.put("progress", item.progress);
				items.put(json);
			}
			// MODE_PRIVATE replaces the whole file, so each save is a full snapshot, not an
			// append.
			OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			broadcast(BROADCAST_SAVED, fileName);
		} catch(IOException | JSONException exc) {
			exc.printStackTrace();
			broadcast(BROADCAST_ERROR, fileName);
		}
	}

	private void broadcast(String action, String fileName) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
