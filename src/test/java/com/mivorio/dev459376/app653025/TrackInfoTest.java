/*
 * Opens the track info dialogs by passing a group 6 menu item, whose item id is the row index,
 * straight to the screen's onContextItemSelected, then reads the dialog shown last. The podcast
 * host runs for every test, so live streams get a status page and remote episodes have a tag to
 * read. item finds a row by a substring of its uri and index by identity, and some tests rewrite
 * an item's uri in place to send the lookup to another server.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

import podcasthost.PodcastHost;

/**
 * Track info: the group-6 context handler opens dialog 3, which looks the track up, then dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Before
	public void setUp() throws Exception {
		PodcastHost.start();
	}

	@After
	public void tearDown() {
		PodcastHost.stop();
	}

	static <T extends Activity> T launch(Class<T> screen) {
		return ListsTest.launch(screen).get();
	}

	static AudioItem item(Activity activity, String uriPart) {
		// Rows are read through the list's adapter, not from its views, so no layout is needed.
		PodcastListAdapter adapter = (PodcastListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// The first row whose uri contains the given part wins, so the part must pick out a single
		// row.
		for(int i = 0; i < adapter.getItemCount(); i++) {
			if(adapter.getItem(i).uri.contains(uriPart)) {
				return adapter.getItem(i);
			}
		}
		throw new AssertionError("no item " + uriPart);
	}

	static int index(Activity activity, AudioItem item) {
		PodcastListAdapter adapter = (PodcastListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		for(int i = 0; i < adapter.getItemCount(); i++) {
			// Rows are compared by identity, so the same object from item is needed; -1 means not
			// found.
			if(adapter.getItem(i) == item) return i;
		}
		return -1;
	}

	// Presses group 6 for the row and returns dialog 2 once the lookup is done.
	static Dialog trackInfo(Activity activity, AudioItem item) {
		// The menu item's id is the row index that the handler uses to find the track.
		RoboMenuItem menuItem = new RoboMenuItem(index(activity, item));
		menuItem.setGroupId(6);
		activity.onContextItemSelected(menuItem);
		// Settling lets the lookup finish, so the latest dialog is the info dialog.
		AppHost.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view reads as an empty string, so a test can check that a line is absent by
		// comparing it with "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void liveStreamShowsStatusPage() {
		Podcast24666 activity = launch(Podcast24666.class);
		Dialog dialog = trackInfo(activity, item(activity, "/stream/live"));
		assertTrue(text(dialog, R.id.title_text).startsWith("Live"));
		// The title line begins with the item's title and ends with the song from the status page.
		assertTrue(text(dialog, R.id.title_text).endsWith("The Morning Show - Live"));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Server is online"));
		assertTrue(status, status.contains("Listeners: 3 (7 unique)"));
		assertTrue(status, status.contains("Peak listeners: 12"));
		assertTrue(status, status.contains("Maximum listeners: 100"));
		assertTrue(status, status.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void garbageStatusPageShowsNoStatusLines() {
		Podcast24666 activity = launch(Podcast24666.class);
		AudioItem stream = item(activity, "/stream/live");
		// The second port serves a page that is not a status page.
		stream.uri = "http://localhost:18081/stream/other";
		Dialog dialog = trackInfo(activity, stream);
		assertEquals("Live", text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void remoteEpisodeShowsItsTag() {
		Podcast24665 activity = launch(Podcast24665.class);
		Dialog dialog = trackInfo(activity, item(activity, "episode-2.mp3"));
		assertEquals("Episode 2: On the road", text(dialog, R.id.title_text));
		assertEquals("The Podcast Team", text(dialog, R.id.artist_text));
		assertEquals("Podcast24665", text(dialog, R.id.album_text));
		// The year comes from the episode's tag.
		assertEquals("2024", text(dialog, R.id.year_text));
	}

	@Test
	public void assetEpisodeShowsTitleAndDescription() {
		Podcast24666 activity = launch(Podcast24666.class);
		Dialog dialog = trackInfo(activity, item(activity, "welcome.mp3"));
		assertEquals("Welcome", text(dialog, R.id.title_text));
		assertEquals("A short welcome that comes with the app.", text(dialog, R.id.description_text));
		// The asset has no artist, so that line is hidden.
		assertEquals("", text(dialog, R.id.artist_text));
	}

	@Test
	public void cancellingDialog3CancelsTheTask() throws Exception {
		Podcast24666 activity = launch(Podcast24666.class);
		// A server that takes the connection and never answers keeps the lookup pending.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		AudioItem stream = item(activity, "/stream/live");
		stream.uri = "http://localhost:" + silent.getLocalPort() + "/stream";
		RoboMenuItem menuItem = new RoboMenuItem(index(activity, stream));
		menuItem.setGroupId(6);
		activity.onContextItemSelected(menuItem);
		// Read straight after the selection, before any settling, while the lookup is still
		// pending.
		TrackInfoTask task = activity.pendingTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// Idling the main looper runs the cancel handling before the socket closes.
		ShadowLooper.idleMainLooper();
		silent.close();
		AppHost.settle();
		assertTrue(task.isCancelled());
		// Cancelling clears the screen's pending task.
		assertNull(activity.pendingTask);
		assertFalse(progress.isShowing());
		// No new dialog appeared after the cancel, so the info dialog never opened.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}
}
