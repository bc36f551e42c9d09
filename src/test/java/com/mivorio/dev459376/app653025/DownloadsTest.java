/*
 * Drives downloads through the app's cache service and checks what lands on disk against the bytes
 * the local podcast host serves. The host is started before each test and stopped after it. Each
 * test launches a screen through ListsTest.launch, then starts downloads from a row's context menu
 * (select), from the episode screen's menu, or by calling the cache service directly. Results are
 * read back three ways: the file at the service's path for a URL, the status the service reports,
 * and the status text a row or screen shows. Every step that hands work elsewhere is followed by
 * AppHost.settle before anything is asserted.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev459376.app653025.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;

import podcasthost.PodcastHost;

/** Downloads, and the download items of the episode screen, against the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * The URL of row 0 in the Podcast24665 list; the tests compare its download with what the host
	 * serves for it.
	 */
	static final String EPISODE_1 = "http://localhost:18080/episodes/episode-1.mp3";

	@Before
	public void setUp() throws Exception {
		PodcastHost.start();
	}

	@After
	public void tearDown() {
		PodcastHost.stop();
	}

	/**
	 * Looked up on every call rather than kept, because the first test destroys the service
	 * partway through and a new instance answers the later calls.
	 */
	static AudioCacheService cache() {
		return (AudioCacheService) AppHost.service(AudioCacheService.class);
	}

	/** Builds the row's context menu through the screen's handler and picks the entry of the group. */
	static boolean select(Podcast24665 activity, int group, int position) {
		RoboMenu items = new RoboMenu(activity);
		// A proxy implements ContextMenu over the RoboMenu. Calls named add are forwarded to it;
		// add is declared on Menu, which RoboMenu implements, so the reflective call lands there.
		// Every other call returns the proxy, so calls that return the menu for chaining keep
		// working.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getName().equals("add") ? method.invoke(items, args) : proxy);
		activity.onCreateItemContextMenu(menu, position);
		// Only the first item of the wanted group is chosen, and the handler must report it
		// consumed. False means the menu built for this row had no item in that group, so callers
		// assert on the result.
		for(int i = 0; i < items.size(); i++) {
			MenuItem item = items.getItem(i);
			if(item.getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(item));
				return true;
			}
		}
		return false;
	}

	static String rowStatus(Activity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// An exact 480 by 2000 measure and layout binds view holders without a window. A row that
		// falls below that height gets no holder, and the lookup below would then fail.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.status_text)).getText().toString();
	}

	static byte[] served(String url) throws Exception {
		// Reads the whole body the host serves for the URL; the file on disk must equal it byte
		// for byte.
		try(InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadStaysDownloadedAfterRestartUntilDeleted() throws Exception {
		ActivityController<Podcast24665> controller = ListsTest.launch(Podcast24665.class);
		// The group-12 entry on row 0 must be offered and consumed. Once settled, the file at the
		// service's path for episode 1 holds exactly the served bytes.
		assertTrue(select(controller.get(), 12, 0));
		AppHost.settle();
		File file = new File(cache().getFilePath(EPISODE_1));
		assertArrayEquals(served(EPISODE_1), Files.readAllBytes(file.toPath()));
		assertEquals("Downloaded", rowStatus(controller.get(), 0));

		// A new start: the screen goes, the cache service with it (saving its list), then both come back.
		controller.pause().stop().destroy();
		Service service = AppHost.service(AudioCacheService.class);
		// The service is destroyed only if it is still found. The settle lets its shutdown work
		// finish before the saved list file is looked for.
		if(service != null) AppHost.destroy(service);
		AppHost.settle();
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Podcast24665_cache.dat").exists());
		// The relaunched screen has to rebuild the row's state from what was saved, so the row
		// reads Downloaded again.
		controller = ListsTest.launch(Podcast24665.class);
		assertEquals("Downloaded", rowStatus(controller.get(), 0));

		// The group-19 entry on the same row must remove the file and return the URL to READY,
		// which the row shows as empty status text.
		assertTrue(select(controller.get(), 19, 0));
		AppHost.settle();
		assertFalse(file.exists());
		assertEquals(CacheStatus.READY, cache().getStatus(EPISODE_1));
		assertEquals("", rowStatus(controller.get(), 0));
	}

	@Test
	public void downloadAndPlayStartsPlaybackWhenItLands() {
		ActivityController<Podcast24665> controller = ListsTest.launch(Podcast24665.class);
		// Group 11 on row 1. After settling and AppHost.run(500), the audio service must be
		// playing that row's URL, and the cached file for it must exist.
		assertTrue(select(controller.get(), 11, 1));
		AppHost.settle();
		AppHost.run(500);
		AudioService audio = (AudioService) AppHost.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("http://localhost:18080/episodes/episode-2.mp3", audio.getCurrentItem().uri);
		assertTrue(new File(cache().getFilePath(audio.getCurrentItem().uri)).exists());
	}

	@Test
	public void episodeScreenShowsProgressAndCancelsLargeDownload() throws Exception {
		Podcast24665 list = ListsTest.launch(Podcast24665.class).get();
		// Clicking row 3 only records the start of the episode screen. The test builds that screen
		// itself from the recorded intent, so it gets the same extras.
		list.onItemClick(3);
		AppHost.settle();
		Intent started = shadowOf(list).getNextStartedActivity();
		Podcast24665_Episode episode = Robolectric.buildActivity(Podcast24665_Episode.class, started).setup().get();
		AppHost.settle();
		String url = "http://localhost:18080/episodes/large.mp3";
		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		// The download runs on the downloader's thread while the screen follows it here.
		TextView status = episode.findViewById(R.id.status_text);
		// Waits at most 10 seconds of wall-clock time, idling the main looper every 10 ms so the
		// screen can take the progress updates; the loop ends as soon as the status begins with
		// Downloading.
		long end = System.currentTimeMillis() + 10000;
		while(!status.getText().toString().startsWith("Downloading ") && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The text must be Downloading followed by two non-empty parts around "of". The current
		// text serves as the failure message.
		assertTrue(status.getText().toString(), status.getText().toString().matches("Downloading .+ of .+"));
		// A download queued behind it is cancelled before its turn.
		assertTrue(cache().download(EPISODE_1, false, false));
		cache().cancelDownload(EPISODE_1);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
		AppHost.settle();
		assertEquals(CacheStatus.CANCELLED, cache().getStatus(url));
		assertEquals(CacheStatus.CANCELLED, cache().getStatus(EPISODE_1));
		assertFalse(new File(cache().getFilePath(EPISODE_1)).exists());
		assertEquals("Cancelled", status.getText().toString());
		// Neither the final file nor the partial one, named with HttpUtils.TEMP_SUFFIX appended,
		// may remain after the cancel.
		File file = new File(cache().getFilePath(url));
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + HttpUtils.TEMP_SUFFIX).exists());
	}

	@Test
	public void podcast24666EpisodeScreenDeletesItsDownload() {
		ActivityController<Podcast24666> list = ListsTest.launch(Podcast24666.class);
		String url = "http://localhost:18080/episodes/episode-2.mp3";
		// The download is started through the service before the episode screen opens, so the
		// screen finds the URL already cached.
		assertTrue(cache().download(url, false, false));
		AppHost.settle();
		Activity episode = ScreensTest.openSecondRow(list.get(), Podcast24666_Episode.class);
		// The list goes behind the episode screen and comes back: the download is still known.
		list.pause().stop().restart().start().resume();
		AppHost.settle();
		assertTrue(cache().isCached(url));
		// The options menu is built and prepared by hand. With the URL cached, preparation must
		// show delete and hide download, and selecting delete must then remove the file.
		RoboMenu menu = new RoboMenu(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(episode.onOptionsItemSelected(menu.findItem(R.id.delete)));
		AppHost.settle();
		assertFalse(new File(cache().getFilePath(url)).exists());
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() {
		ListsTest.launch(Podcast24665.class);
		// The service must accept the request for this page, then end in ERROR with a toast and no
		// file on disk.
		String url = "http://localhost:18080/page.html";
		assertTrue(cache().download(url, false, false));
		AppHost.settle();
		assertEquals(CacheStatus.ERROR, cache().getStatus(url));
		assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(cache().getFilePath(url)).exists());
	}
}
