/*
 * Checks Playlist's next and previous moves under each repeat and shuffle mode, and TimeFormat's
 * time and size texts, without any service or screen. All moves run on one three-track list from
 * threeTracks. Each expected index follows from the step before, so the order of the assertions
 * matters. setCurrentIndex puts the position back where a check needs a known start.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules playback rests on: which track comes next for each repeat and shuffle mode, and time texts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	@Test
	public void nextTrackFollowsRepeatAndShuffleModes() {
		// Starting at index 0, AUTO goes to 1 and MANUAL to 2. At the last track both return false
		// and leave the index at 2.
		Playlist list = threeTracks();
		// Repeat off: next moves on, and past the last nothing is chosen.
		assertTrue(list.moveToNext(Playlist.Advance.AUTO));
		assertTrue(list.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.moveToNext(Playlist.Advance.AUTO));
		assertFalse(list.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		// Repeat one: a track that ends plays again; next still moves on, but not past the last.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK an AUTO move reports true but keeps index 2, while MANUAL at the last
		// track still fails. From index 0, MANUAL goes to 1.
		assertTrue(list.moveToNext(Playlist.Advance.AUTO));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.moveToNext(Playlist.Advance.MANUAL));
		list.setCurrentIndex(0);
		assertTrue(list.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		// Repeat all: both ends wrap.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// Under ALL_TRACKS, AUTO from 2 wraps to 0 and previous from 0 wraps back to 2. With
		// repeat off again, previous at 0 returns false.
		assertTrue(list.moveToNext(Playlist.Advance.AUTO));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		assertFalse(list.moveToPrevious());

		// Shuffle: always another track than the current one, never ending, reaching every track.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> seen = new HashSet<>();
		// Sixty shuffled moves must each land on a valid index other than the one before. With
		// three tracks, all three must turn up.
		for(int i = 0; i < 60; i++) {
			int before = list.getCurrentIndex();
			assertTrue(list.moveToNext(Playlist.Advance.AUTO));
			assertNotEquals(before, list.getCurrentIndex());
			assertTrue(list.isValidIndex(list.getCurrentIndex()));
			seen.add(list.getCurrentIndex());
		}
		assertEquals(3, seen.size());
		// ...but repeat one still replays a track that ended.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		int current = list.getCurrentIndex();
		assertTrue(list.moveToNext(Playlist.Advance.AUTO));
		assertEquals(current, list.getCurrentIndex());

		// A new, empty Playlist has nothing to move to.
		assertFalse(new Playlist().moveToNext(Playlist.Advance.MANUAL));
	}

	@Test
	public void timesAndSizesFormat() {
		// formatTime takes milliseconds and drops the remainder: 999 gives 0:00, and 95000 is 95
		// s, shown as 1:35. An hour or more adds a field, so 3723000 is 1:02:03. Negative input
		// shows 0:00.
		assertEquals("0:00", TimeFormat.formatTime(0));
		assertEquals("0:00", TimeFormat.formatTime(999));
		assertEquals("1:35", TimeFormat.formatTime(95000));
		assertEquals("59:59", TimeFormat.formatTime(3599000));
		assertEquals("1:02:03", TimeFormat.formatTime(3723000));
		assertEquals("0:00", TimeFormat.formatTime(-5000));
		// formatDuration takes whole seconds: 161 is 2:41 and 36000 is 10:00:00.
		assertEquals("2:41", TimeFormat.formatDuration(161));
		assertEquals("10:00:00", TimeFormat.formatDuration(36000));
		// Byte counts go to kilobytes so that files over 2 GB fit a ProgressBar's int.
		assertEquals(6, TimeFormat.toProgressValue(6 * 1024 + 1023));
		assertEquals(5 * 1024 * 1024, TimeFormat.toProgressValue(5L * 1024 * 1024 * 1024));
	}

	static Playlist threeTracks() {
		String[] files = { "http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3" };
		String[] types = { "remote", "remote", "remote" };
		// The same three URLs fill the first three arrays, and all three are typed remote, giving
		// tracks at indices 0 to 2.
		return new Playlist.PlaylistExpander("Test/list", "list").expand(files, files, files, types).build();
	}
}
