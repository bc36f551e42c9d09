/*
 * Drives playback from the list screens, the episode screen and SoundboardService, and checks the
 * player service that results. Every click or action is followed by a short AppHost.run. State is
 * then read from the service, from the latest matching broadcast the application sent, and from
 * the seek bar and time text. EPISODES lists the Podcast24665 rows in order, so assertPlaying
 * checks state, URI and track index together from one row number. The helpers other tests reuse
 * are static, and the host runs for each test.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

import podcasthost.PodcastHost;

/** Playback: the control bar, context menu, repeat, the episode screen and SoundboardService drive the player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Shared URL prefix; each episode's number and extension are appended to it.
	 */
	static final String EPISODE = "http://localhost:18080/episodes/episode-";
	/**
	 * Index i is row i of the Podcast24665 list; the fourth row is the large episode.
	 */
	static final String[] EPISODES = { EPISODE + "1.mp3", EPISODE + "2.mp3", EPISODE + "3.mp3", "http://localhost:18080/episodes/large.mp3" };
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PodcastHost.start();
	}

	@After
	public void tearDown() {
		PodcastHost.stop();
	}

	@Test
	public void contextMenuPlaysSecondEpisodeAndControlBarPausesResumesAndMoves() {
		Podcast24665 list = launch();
		contextItem(list, 1, "Stream");
		AudioService service = player();
		assertPlaying(service, 1);
		// The state broadcast must name the playing state and carry the playing item.
		Intent state = lastBroadcast("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra("com.mivorio.dev459376.app653025.extra.STATE"));
		assertEquals(EPISODE + "2.mp3", ((AudioItem) state.getParcelableExtra("com.mivorio.dev459376.app653025.extra.CURRENT_ITEM")).uri);
		int start = service.getPosition();
		AppHost.run(1500);
		int played = service.getPosition();
		// After 1500 ms on the app clock, at least 1000 ms must have been played. The broadcast
		// position may lag the service's by up to a second, and the bar must show the broadcast
		// one.
		assertTrue(start + " then " + played, played >= start + 1000);
		int position = lastBroadcast("POSITION_CHANGED").getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", -1);
		assertEquals(played, position, 1000);
		assertBarShows(list, position);

		click(list, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(list, R.id.play);
		assertPlaying(service, 1);
		// Play after pause resumes rather than restarting, so the position is at least what had
		// been played before.
		assertTrue("resumed at " + service.getPosition(), service.getPosition() >= played);

		// next and prev move one row each way, and prev from row 1 reaches row 0.
		click(list, R.id.next);
		assertPlaying(service, 2);
		click(list, R.id.prev);
		assertPlaying(service, 1);
		click(list, R.id.prev);
		assertPlaying(service, 0);
	}

	@Test
	public void trackEndFollowsTheRepeatModeChosenInTheMenu() {
		Podcast24665 list = launch();
		// assertIndicatorsCycle leaves repeat one on, so the end of row 3 restarts it: the index
		// stays the same and the position is back under 5 s.
		assertIndicatorsCycle(list);
		contextItem(list, 3, "Stream");
		AudioService service = player();
		endTrack(service);
		assertPlaying(service, 3);
		assertTrue(service.getPosition() < 5000);

		// Under repeat all, the end of the last row wraps to row 0, and prev from row 0 wraps back
		// to row 3.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		endTrack(service);
		assertPlaying(service, 0);

		click(list, R.id.prev);
		assertPlaying(service, 3);
		// Repeat off is stored as OFF in the screen's preferences, and the end of the last row
		// then stops the player.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", list.getSharedPreferences("com.mivorio.dev459376.app653025.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		endTrack(service);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void podcast24666IndicatorsCycleAndTheBarFollowsPlayback() {
		Podcast24666 list = TrackInfoTest.launch(Podcast24666.class);
		assertIndicatorsCycle(list);
		click(list, R.id.play);
		AppHost.run(1500);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertBarShows(list, lastBroadcast("POSITION_CHANGED").getIntExtra("com.mivorio.dev459376.app653025.extra.SEEK_POSITION", -1));
	}

	/** The repeat indicator goes round off, one, all; the shuffle indicator turns shuffle on and off. Repeat one is left on. */
	static void assertIndicatorsCycle(Activity list) {
		// Four clicks give one, all, off and one again, each stored at once under REPEAT_MODE.
		for(String mode : new String[] { "ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK" }) {
			click(list, R.id.indicator_repeat);
			assertEquals(mode, list.getSharedPreferences("com.mivorio.dev459376.app653025.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		}
		click(list, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(list, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	static void assertBarShows(Activity list, int position) {
		SeekBar seekBar = list.findViewById(R.id.seekbar);
		// Requires at least a second of play; the bar's maximum, its progress and the current-time
		// text must then all match the position.
		assertTrue("bar at " + position, position >= 1000);
		assertEquals(AppHost.MEDIA_DURATION, seekBar.getMax());
		assertEquals(position, seekBar.getProgress());
		assertEquals(TimeFormat.formatTime(position), ScreensTest.text(list, R.id.time_current));
	}

	@Test
	public void episodeScreenPlaysPausesAndSeeksItsEpisode() {
		Activity episode = ScreensTest.openSecondRow(launch(), Podcast24665_Episode.class);
		click(episode, R.id.play);
		AudioService service = player();
		assertPlaying(service, 1);
		AppHost.run(2500);
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(AppHost.MEDIA_DURATION, seekBar.getMax());
		assertTrue("bar at " + seekBar.getProgress(), seekBar.getProgress() >= 1000);
		assertEquals(TimeFormat.formatTime(seekBar.getProgress()), ScreensTest.text(episode, R.id.time_current));

		// Calls the bar's listener as a user drag to 60000 ms. The service must land within 500 ms
		// of that point and the text must read 1:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		AppHost.settle();
		assertEquals(60000, service.getPosition(), 500);
		assertEquals("1:00", ScreensTest.text(episode, R.id.time_current));
		click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(episode, R.id.play);
		assertPlaying(service, 1);
		// Resuming keeps the position that was sought to.
		assertTrue(service.getPosition() >= 60000);
	}

	@Test
	public void soundboardActionsDriveThePlayer() {
		String url = EPISODE + "1.mp3";
		soundboard("PLAY", url);
		SoundboardService board = (SoundboardService) AppHost.service(SoundboardService.class);
		assertTrue(board.isPlaying() && board.isStreaming());
		// The state broadcast carries player type 1 for this service.
		assertEquals(1, lastBroadcast("STATE_CHANGED").getIntExtra("com.mivorio.dev459376.app653025.extra.PLAYER_TYPE", -1));
		AppHost.run(2000);
		assertTrue(board.getPosition() >= 1500);
		// A second PLAY of the same URL starts it again from the beginning rather than continuing.
		soundboard("PLAY", url);
		assertTrue("restarted at " + board.getPosition(), board.isPlaying() && board.getPosition() < 500);

		AppHost.run(1000);
		soundboard("PAUSE_IF_PLAYING", null);
		assertTrue(board.isPaused());
		soundboard("PLAY_IF_PAUSED", url);
		// PLAY_IF_PAUSED resumes from the paused position, about a second in, while REWIND goes
		// back to near zero.
		assertTrue(board.isPlaying() && board.getPosition() >= 900);
		soundboard("REWIND", null);
		assertTrue(board.getPosition() < 500);
		soundboard("PAUSE", null);
		assertTrue(board.isPaused());
		soundboard("STOP", null);
		assertTrue(board.isStopped());
		// URL plays the given address at once, and the track title then reads as that URL.
		soundboard("URL", EPISODE + "3.mp3");
		assertEquals(EPISODE + "3.mp3", board.getTrackTitle());
		assertTrue(board.isPlaying());

		// SKIP goes on through a playlist the service holds.
		board.setPlaylist(new Playlist.PlaylistExpander("Podcast24666/Podcast24666", "list").loadResources(app, R.array.Podcast24666_track_files, R.array.Podcast24666_track_titles, R.array.Podcast24666_track_descriptions, R.array.Podcast24666_track_types).build());
		// The play action with TRACK_INDEX 1 starts row 1 of the held playlist. SKIP then moves to
		// row 2, a live stream.
		board.startService(new Intent(board.getPlayAction(), null, app, SoundboardService.class).putExtra("com.mivorio.dev459376.app653025.extra.TRACK_INDEX", 1));
		AppHost.run(250);
		assertEquals(1, board.trackIndex);
		soundboard("SKIP", null);
		assertTrue(board.isPlaying() && board.trackIndex == 2 && board.getCurrentItem().type.isLiveStream());

		// A medium that cannot be opened is reported and stops the player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE + "9.mp3"), new IOException("no medium"));
		soundboard("URL", EPISODE + "9.mp3");
		assertEquals("no medium", lastBroadcast("ERROR").getStringExtra("com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE"));
		assertTrue(board.isStopped());
	}

	Podcast24665 launch() {
		return ListsTest.launch(Podcast24665.class).get();
	}

	static void contextItem(Activity list, int row, String title) {
		// Every item whose title matches is selected, then the clock runs 250 ms.
		List<MenuItem> items = ScreensTest.longPress(list, row);
		for(MenuItem item : items) {
			if(item.getTitle().toString().equals(title)) list.onContextItemSelected(item);
		}
		AppHost.run(250);
	}

	static void click(Activity screen, int id) {
		// Clicks the view, then gives the app 250 ms so the player can react before anything is
		// checked.
		screen.findViewById(id).performClick();
		AppHost.run(250);
	}

	static AudioService player() {
		return (AudioService) AppHost.service(AudioService.class);
	}

	static void assertPlaying(AudioService service, int index) {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(EPISODES[index], service.getCurrentItem().uri);
		assertEquals(index, service.trackIndex);
	}

	/** Seeks to just before the end and lets the clock run past it. */
	static void endTrack(AudioService service) {
		// Seeks to 500 ms before the end; the 1000 ms run then carries playback past it.
		service.seekTo(AppHost.MEDIA_DURATION - 500);
		AppHost.run(1000);
	}

	void soundboard(String action, String url) {
		// The action name is the prefix plus the given action, and a null url sends the intent
		// without data.
		app.startService(new Intent("com.mivorio.dev459376.app653025.soundboard.action." + action, url == null ? null : Uri.parse(url), app, SoundboardService.class));
		AppHost.run(250);
	}

	Intent lastBroadcast(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks back from the newest broadcast so the latest of that name is returned. When none
		// was sent, the test fails.
		for(int i = sent.size() - 1; i >= 0; i--) {
			if(("com.mivorio.dev459376.app653025.broadcast." + name).equals(sent.get(i).getAction())) return sent.get(i);
		}
		throw new AssertionError("no " + name);
	}
}
