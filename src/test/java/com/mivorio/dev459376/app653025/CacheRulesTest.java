/*
 * Covers the download support code without a UI. The first test sends a parcelled AudioCacheMap to
 * AudioCacheSaver, loads it back through AudioCacheLoader, and then checks a file that was never
 * saved and a damaged file. Both services answer by broadcast, which lastBroadcast and load read.
 * The second test talks to the local PodcastHost on port 18080 through HttpUtils and stops it in
 * finally.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/** The rules under the downloads: the cache list's save and load, and HttpUtils' type, error and cancel paths. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	static final String A = "http://localhost:18080/episodes/episode-1.mp3";
	static final String B = "http://localhost:18080/episodes/episode-2.mp3";

	static Intent lastBroadcast(String action) {
		// Broadcasts pile up during a test; the search runs from newest to oldest, so the latest
		// match wins, and null means none was sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for(int i = sent.size() - 1; i >= 0; i--) {
			if(action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		return null;
	}

	static Intent load(Application app, String fileName) {
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName));
		AppHost.settle();
		Intent loaded = lastBroadcast(AudioCacheLoader.BROADCAST_LOADED);
		// An earlier load's LOADED broadcast is still in the list, so the file name has to match
		// as well. Without this check a failed load would return the previous file's result, and
		// the damaged-file assertion depends on it.
		return loaded != null && fileName.equals(loaded.getStringExtra(AudioCacheLoader.EXTRA_FILENAME)) ? loaded : null;
	}

	@Test
	public void cacheListSurvivesSaveAndLoad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioCacheMap map = new AudioCacheMap();
		map.setPath(A, map.getFilePath(A));
		map.setDownloaded(A, true);
		// A progress value of 4200 is given along with the status, and the round trip must keep
		// it.
		map.setItemStatusAt(A, 4200, CacheStatus.DOWNLOADED);
		map.setStatus(B, CacheStatus.ERROR);
		// The map travels to the saver inside an intent, so it is parcelled as the system would.
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap sent = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, sent)
				.putExtra(AudioCacheSaver.EXTRA_FILENAME, "Podcast24665_cache.dat"));
		AppHost.settle();
		// The SAVED broadcast names the file, which shows the save finished before anything is
		// loaded.
		assertEquals("Podcast24665_cache.dat", lastBroadcast(AudioCacheSaver.BROADCAST_SAVED).getStringExtra(AudioCacheSaver.EXTRA_FILENAME));

		AudioCacheMap loaded = load(app, "Podcast24665_cache.dat").getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
		assertTrue(loaded.isCached(A));
		assertEquals(map.getFilePath(A), loaded.getItem(A).path);
		assertEquals(4200, loaded.getProgress(A));
		assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(A));
		assertFalse(loaded.isCached(B));
		assertEquals(CacheStatus.ERROR, loaded.getStatus(B));
		// A URL that was never added must not appear after loading.
		assertFalse(loaded.contains("http://localhost:18080/episodes/episode-3.mp3"));

		// Nothing saved yet loads as an empty list; a damaged file is an error.
		assertEquals(0, ((AudioCacheMap) load(app, "Podcast24666_cache.dat").getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE)).items.size());
		try(FileOutputStream out = app.openFileOutput("broken_cache.dat", 0)) {
			// JSON cut off in the middle of an object, so the loader can only fail.
			out.write("{\"items\":[{\"uri\":".getBytes("UTF-8"));
		}
		// This null comes from load, because the last LOADED broadcast is for a different file.
		assertEquals(null, load(app, "broken_cache.dat"));
		assertEquals("broken_cache.dat", lastBroadcast(AudioCacheLoader.BROADCAST_ERROR).getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
	}

	@Test
	public void httpUtilsRefusesErrorsAndStopsWhenCancelled() throws Exception {
		PodcastHost.start();
		try {
			HttpURLConnection page = HttpUtils.openConnection("http://localhost:18080/page.html", "audio/*", null, 5000, 5000);
			assertTrue(HttpUtils.hasUnacceptableType(page, Arrays.asList("text/html")));
			page.disconnect();
			HttpURLConnection audio = HttpUtils.openConnection(A, "audio/*", null, 5000, 5000);
			assertFalse(HttpUtils.hasUnacceptableType(audio, Arrays.asList("text/html")));
			audio.disconnect();
			try {
				HttpUtils.openConnection("http://localhost:18080/missing.xml", null, null, 5000, 5000);
				fail("404 accepted");
			} catch(IOException expected) {
				// The exception message is also the assertion's failure text, which shows what
				// came back instead.
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("HTTP 404"));
			}

			// Cancelled after the first block: neither the file nor its partial copy stays.
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.mp3");
			// seen[0] holds the last progress value and seen[1] the sum passed to addBytes.
			final long[] seen = new long[2];
			HttpUtils.download(HttpUtils.openConnection("http://localhost:18080/episodes/large.mp3", null, null, 5000, 5000), file,
					new HttpUtils.ProgressCallback() {
						@Override
						public boolean onProgress(long progressBytes) {
							seen[0] = progressBytes;
							// Returning true from onProgress is what cancels the download here, so
							// the first report ends it.
							return true;
						}

						@Override
						public void addBytes(long bytes) {
							seen[1] += bytes;
						}
					});
			// Progress must have been reported and must be smaller than the byte sum.
			assertTrue(seen[0] > 0 && seen[0] < seen[1]);
			assertFalse(file.exists());
			assertFalse(new File(file.getPath() + HttpUtils.TEMP_SUFFIX).exists());
		} finally {
			PodcastHost.stop();
		}
	}
}
