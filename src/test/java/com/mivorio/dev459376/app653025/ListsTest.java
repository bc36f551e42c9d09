/*
 * Checks how the podcast list screens fill their lists through their playlist managers. The
 * manager expands the feed from the host, saves the result, and loads it back while it is fresh.
 * It expands again when the saved list is stale or the user asks for a refresh, fails on a 404,
 * and can be cancelled mid-expand. Results come from the laid-out RecyclerView rows, from the
 * status the manager class reports, and from the broadcasts Robolectric records for the
 * application. Those broadcasts pile up over a whole test, so every count is cumulative. launch
 * and titles are shared with the other test classes. hostAnswering404 takes over the host's port
 * in place of PodcastHost, and tearDown stops whichever of the two is running.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import podcasthost.PodcastHost;

/** The podcast screens list their episodes through the playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Prefix of the manager's broadcast and action names; each use appends the rest, for example
	 * MANAGER + "broadcast.PLAYLIST_EXPANDED".
	 */
	static final String MANAGER = "com.mivorio.dev459376.app653025.Podcast24665.PlaylistManager.";
	/**
	 * The titles the Podcast24665 list must show, in row order, whether expanded from the feed or
	 * loaded from the saved file.
	 */
	static final List<String> EPISODES = Arrays.asList("Episode 1: Hello", "Episode 2: On the road", "Episode 3: Questions", "A long talk");
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the tests that take over the host's port; otherwise null, hence the check in
	 * tearDown.
	 */
	HttpServer answering404;

	@After
	public void tearDown() {
		PodcastHost.stop();
		if(answering404 != null) answering404.stop(0);
	}

	@Test
	public void feedIsExpandedSavedThenLoadedWithinADayAndExpandedWhenStale() throws Exception {
		PodcastHost.start();
		ActivityController<Podcast24665> first = launch(Podcast24665.class);
		assertEquals(EPISODES, titles(first.get()));
		File saved = app.getFileStreamPath("Podcast24665_playlist.json");
		assertTrue(saved.exists());
		// The first start has no saved file to load, so this is the only expansion so far.
		assertEquals(1, count(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
		first.pause().stop().destroy();
		AppHost.settle();

		// Second start, offline, within a day: the saved list comes back (FRESH).
		PodcastHost.stop();
		ActivityController<Podcast24665> second = launch(Podcast24665.class);
		assertEquals(EPISODES, titles(second.get()));
		// With the host stopped, the list can only have come from the saved file: one load, and
		// the expansion count unchanged at 1.
		assertEquals(1, count(MANAGER + "broadcast.PLAYLIST_LOADED"));
		assertEquals(1, count(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
		second.pause().stop().destroy();
		AppHost.settle();

		// Saved two days ago: STALE, so it is expanded again.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// 2 × 86,400,000 ms moves the saved time 48 hours back, past the one-day limit, while
		// leaving the rest of the saved JSON untouched.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		PodcastHost.start();
		assertEquals(EPISODES, titles(launch(Podcast24665.class).get()));
		// The manager reports why the saved list was not used through the status extra, and a
		// second expansion follows.
		Intent notLoaded = last(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS"));
		assertEquals(2, count(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
	}

	@Test
	public void refreshExpandsAgain() throws Exception {
		PodcastHost.start();
		Podcast24665 activity = launch(Podcast24665.class).get();
		// The launch already expanded once, so the refresh brings the count to 2. The list is then
		// saved again, which readStatus reports as SAVED.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertEquals(2, count(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
		assertEquals(EPISODES, titles(activity));
		assertEquals(PlaylistStatus.SAVED, Podcast24665_PlaylistManager.readStatus(activity));
	}

	@Test
	public void feedAnswering404EndsWithoutProgress() throws Exception {
		// Both latches are already at zero, so the replacement host answers 404 at once.
		answering404 = hostAnswering404(new CountDownLatch(0), new CountDownLatch(0));
		Podcast24665 activity = launch(Podcast24665.class).get();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast24665_PlaylistManager.readStatus(activity));
		// The refresh item has no action view once expansion has ended in error. The screen stays
		// open with an empty list.
		assertNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
		assertTrue(titles(activity).isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		// asked opens once the host has received the feed request; answer holds back the 404 until
		// the test releases it.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		answering404 = hostAnswering404(asked, answer);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Podcast24665.class);
		// Built directly rather than through launch, which would settle the app after setup.
		Podcast24665 activity = Robolectric.buildActivity(Podcast24665.class, intent).setup().get();
		// LOAD finds no file, the screen asks for EXPAND, and the expander waits for the feed.
		// Only the main looper runs here: the manager's worker is busy until the host answers.
		for(int i = 0; i < 500 && asked.getCount() > 0; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			asked.await(10, TimeUnit.MILLISECONDS);
		}
		// While the request is held, the manager reports an expansion in progress and the refresh
		// item carries an action view.
		assertTrue(Podcast24665_PlaylistManager.isExpanding(app));
		assertNotNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
		// The cancel goes out while the request is still held. Only then is the 404 released, and
		// the final status must be the cancel, not an expansion error.
		app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Podcast24665_PlaylistManager.class));
		shadowOf(Looper.getMainLooper()).idle();
		answer.countDown();
		AppHost.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast24665_PlaylistManager.readStatus(app));
		assertEquals("CANCELLED_EXPANDING", last(MANAGER + "broadcast.ERROR").getStringExtra("com.mivorio.dev459376.app653025.PlaylistManager.extra.STATUS"));
	}

	@Test
	public void listWithoutFeedIsBuiltAtOnce() {
		// Podcast24666 builds its three rows without any expansion: no manager service is running
		// and its status stays UNKNOWN.
		Podcast24666 activity = launch(Podcast24666.class).get();
		assertEquals(Arrays.asList("Welcome", "Episode 2: On the road", "Live"), titles(activity));
		assertNull(AppHost.service(Podcast24666_PlaylistManager.class));
		assertEquals(PlaylistStatus.UNKNOWN, Podcast24666_PlaylistManager.readStatus(activity));
	}

	/** Starts the screen from its launcher entry and lets the app settle. */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), screen);
		// setup takes the activity through create, start, resume and visible, and then the app
		// settles.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		AppHost.settle();
		return controller;
	}

	// The rows' titles as the list shows them.
	static List<String> titles(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// A 4000-pixel height lays out every row. Only laid-out children are read, so any row
		// beyond that height would be missing from the result.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < list.getChildCount(); ++i) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		return titles;
	}

	int count(String action) {
		int n = 0;
		// Tallies one action over every broadcast the application sent during the test.
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			if(action.equals(intent.getAction())) ++n;
		}
		return n;
	}

	Intent last(String action) {
		Intent found = null;
		// Each later match overwrites found, so the latest one wins. When none was sent, the
		// assertion fails with the action as its message.
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			if(action.equals(intent.getAction())) found = intent;
		}
		assertNotNull(action, found);
		return found;
	}

	// The podcast host's port, answering 404 to every path once the test lets it.
	static HttpServer hostAnswering404(CountDownLatch asked, CountDownLatch answer) throws Exception {
		// Binds the host's default port, so it cannot run while PodcastHost is started. A backlog
		// of 0 leaves the queue length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PodcastHost.DEFAULT_PORT), 0);
		server.createContext("/", exchange -> {
			// Every request first opens asked, then waits up to ten seconds for answer. If the
			// wait times out, the 404 is sent anyway.
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				// An interrupt ends the wait early; the flag is set again and the 404 still goes
				// out.
				Thread.currentThread().interrupt();
			}
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
