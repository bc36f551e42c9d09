/*
 * Checks the rules the playlist screens rest on, all under Robolectric. The age test saves one
 * expanded list, then for each podcast's manager calls load, which rewrites the saved timestamp,
 * sends a LOAD intent, settles the app and reports the broadcast's suffix with the status the
 * manager stored. The feed test runs the expander against the local podcast host, which the
 * finally block always stops. The date test gives DateParser RFC 822 style, ISO 8601 and partial
 * dates.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import podcasthost.PodcastHost;

/** The rules the lists rest on: the loaders' age and status, the feed expander, the date formats. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Extras use this one prefix for both managers, while actions and broadcasts use the
	 * per-podcast prefix built inside the loop.
	 */
	static final String EXTRA = "com.mivorio.dev459376.app653025.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds, so 24 * HOUR is a day and -25 * HOUR is a day and an hour in the
	 * past.
	 */
	static final long HOUR = 3600000L;
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void managersJudgeASavedListByItsAge() throws Exception {
		// The four arrays given to expand are parallel, one entry per index: uri, title,
		// description and type.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("P/list", "P");
		expander.expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" });
		// Every load call below reads this same file and first rewrites its timestamp, so the
		// file's age is set per call.
		new Playlist.PlaylistLoader(expander.build()).save(app, "list.json");
		// A file whose text is not JSON at all, for the ERROR_LOADING case.
		Files.write(app.getFileStreamPath("bad.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		for(String podcast : new String[] { "Podcast24665", "Podcast24666" }) {
			// The manager class is found by name, so the same checks run unchanged for both
			// podcasts.
			Class<?> manager = Class.forName(app.getPackageName() + "." + podcast + "_PlaylistManager");
			String prefix = "com.mivorio.dev459376.app653025." + podcast + ".PlaylistManager.";
			// Offset -HOUR makes the list one hour old, which is under the 24-hour maximum, so it
			// is FRESH; at -25 hours it is over the maximum and STALE.
			assertEquals(podcast, "PLAYLIST_LOADED FRESH", load(manager, prefix, "list.json", -HOUR, 24 * HOUR));
			assertEquals(podcast, "PLAYLIST_NOT_LOADED STALE", load(manager, prefix, "list.json", -25 * HOUR, 24 * HOUR));
			// A timestamp one hour in the future also counts as STALE, not FRESH.
			assertEquals(podcast, "PLAYLIST_NOT_LOADED STALE", load(manager, prefix, "list.json", HOUR, 24 * HOUR));
			// A max age of 0 turns the check off.
			assertEquals(podcast, "PLAYLIST_LOADED FRESH", load(manager, prefix, "list.json", -25 * HOUR, 0));
			// The offset is ignored here because load only rewrites list.json, and none.json is
			// never written.
			assertEquals(podcast, "PLAYLIST_NOT_LOADED NOT_FOUND", load(manager, prefix, "none.json", 0, 24 * HOUR));
			// A file that is no saved list fails the load.
			assertEquals(podcast, "PLAYLIST_NOT_LOADED ERROR_LOADING", load(manager, prefix, "bad.json", 0, 24 * HOUR));
			// An expand handled after a cancel ends as cancelled, with one error.
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			// The count is taken first so the check can show that exactly one broadcast follows
			// the cancel and the expand.
			int before = broadcasts.size();
			app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
			app.startService(new Intent(prefix + "action.EXPAND", null, app, manager));
			// Settling runs the queued starts in order, so CANCEL is handled before EXPAND.
			AppHost.settle();
			assertEquals(podcast, before + 1, broadcasts.size());
			assertEquals(podcast, "CANCELLED_EXPANDING", broadcasts.get(before).getStringExtra(EXTRA + "STATUS"));
		}
		// The last successful load was the one with max age 0, and the failed loads after it left
		// this list in place.
		Playlist loaded = Podcast24666_PlaylistManager.getCurrentPlaylist();
		assertEquals("P/list", loaded.id);
		assertEquals("A", loaded.getItem(0).title);
		// The type string "asset" gives Type.ASSET.
		assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
	}

	// Moves the saved list's time by the offset, asks the manager to LOAD it, and answers the
	// broadcast with the status the manager stored.
	String load(Class<?> manager, String prefix, String filename, long offset, long maxAge) throws Exception {
		File file = app.getFileStreamPath(filename);
		// Only list.json is rewritten; other names are passed on unchanged, so their offset has no
		// effect.
		if(filename.equals("list.json")) {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// The timestamp becomes now plus the offset, so a negative offset makes the list
			// older.
			json.put("timestamp", System.currentTimeMillis() + offset);
			Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		}
		Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		AppHost.settle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The answer is taken to be the newest broadcast, so this relies on LOAD sending one
		// broadcast that settle delivers.
		Intent answer = broadcasts.get(broadcasts.size() - 1);
		// readStatus is static on each manager class, so the class decides which one to call.
		PlaylistStatus status = manager == Podcast24665_PlaylistManager.class ? Podcast24665_PlaylistManager.readStatus(app) : Podcast24666_PlaylistManager.readStatus(app);
		// Example: an action of prefix + "broadcast.PLAYLIST_LOADED" leaves "PLAYLIST_LOADED", and
		// with a FRESH status this returns "PLAYLIST_LOADED FRESH".
		return answer.getAction().substring(prefix.length() + "broadcast.".length()) + " " + status;
	}

	@Test
	public void expanderReadsTheFeed() throws Exception {
		PodcastHost.start();
		try {
			String base = "http://localhost:" + PodcastHost.DEFAULT_PORT;
			// An asset entry followed by a feed entry; the feed's items follow the asset in the
			// built list.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast24665/list", "Podcast24665");
			expander.expand(new String[] { "welcome.mp3", base + "/podcast24665/feed.xml" }, new String[] { "Welcome", "" },
					new String[] { "Hi", "" }, new String[] { "asset", "feed" });
			Playlist playlist = expander.build();
			// The channel's metadata.
			assertEquals("Podcast24665", playlist.title);
			assertEquals(base + "/page.html", playlist.link);
			assertEquals("Weekly talks.", playlist.description);
			assertEquals("The Podcast Team", playlist.author);
			assertEquals(base + "/podcast24665/cover.png", playlist.imageUrl);
			assertEquals("Podcast24665", playlist.folder);
			// The asset, then each audio enclosure; the text/html one is skipped.
			assertEquals(5, playlist.size());
			assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
			AudioItem first = playlist.getItem(1);
			assertEquals("Episode 1: Hello", first.title);
			assertEquals(base + "/episodes/episode-1.mp3", first.uri);
			assertEquals("Show notes of episode 1 & links.", first.description);
			assertEquals("Mon, 01 Jul 2024 08:00:00 +0000", first.date);
			assertEquals(1, first.duration);
			assertEquals("1", first.season);
			assertEquals("1", first.episodeNumber);
			// Each item's artist and album come from the channel's author and title.
			assertEquals("The Podcast Team", first.artist);
			assertEquals("Podcast24665", first.album);
			assertEquals(AudioItem.Type.REMOTE, first.type);
			assertEquals("A long talk", playlist.getItem(4).title);
			assertEquals(161, playlist.getItem(4).duration);
			// An item with no season has null, not an empty string.
			assertEquals(null, playlist.getItem(4).season);

			Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Podcast24665/list", "Podcast24665");
			missing.expand(new String[] { base + "/missing.xml" }, new String[] { "" }, new String[] { "" }, new String[] { "feed" });
			// A feed that cannot be fetched makes build return null rather than an empty playlist.
			assertNull(missing.build());
			Playlist.PlaylistExpander notFeed = new Playlist.PlaylistExpander("Podcast24665/list", "Podcast24665");
			notFeed.expand(new String[] { base + "/page.html" }, new String[] { "" }, new String[] { "" }, new String[] { "feed" });
			// An HTML page at a feed entry also makes build return null.
			assertNull(notFeed.build());
		} finally {
			PodcastHost.stop();
		}
	}

	@Test
	public void dateParserReadsFeedAndTagDates() {
		assertEquals(1719820800000L, DateParser.parse("Mon, 01 Jul 2024 08:00:00 +0000").getTime());
		// Surrounding spaces and the GMT zone name are accepted.
		assertEquals(1721030400000L, DateParser.parse(" Mon, 15 Jul 2024 08:00:00 GMT ").getTime());
		assertEquals(1719820800000L, DateParser.parse("2024-07-01T08:00:00Z").getTime());
		assertEquals(1719820800000L, DateParser.parse("2024-07-01T10:00:00+02:00").getTime());
		assertEquals(1719820800000L, DateParser.parse("2024-07-01T08:00:00.000+0000").getTime());
		// Date.getYear counts from 1900 and getMonth from 0, so 6 is the seventh month.
		assertEquals(2024, 1900 + DateParser.parse("2024").getYear());
		assertEquals(6, DateParser.parse("2024-07-01").getMonth());
		// Day 32 gives null rather than rolling over into the next month.
		assertNull(DateParser.parse("Mon, 32 Jul 2024 08:00:00 +0000"));
		assertNull(DateParser.parse("soon"));
		assertNull(DateParser.parse(null));
	}
}
