/*
 * Drives the list screens, episode screens, menus and preferences as Robolectric activities,
 * usually with the local podcast host running. Row helpers force a layout on the RecyclerView so
 * view holders exist. openSecondRow clicks a row and builds the episode screen from the intent
 * that click started. longPress fills a ContextMenuBuilder from a row, and its items are passed to
 * onContextItemSelected. UpShadow, set in @Config, records the up intent and closes the screen so
 * the tests can check where up leads.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/** The screens: rows, the episode screen, context menu, share, preferences, up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.UpShadow.class)
public class ScreensTest {
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test, so a failed assert does not leave the host running for the next
		// test.
		PodcastHost.stop();
	}

	@Test
	public void podcast24665RowsOpenTheirEpisodeAndUpReturns() throws Exception {
		PodcastHost.start();
		Podcast24665 list = launch(Podcast24665.class);
		assertEquals("Episode 2: On the road", rowText(list, 1, R.id.title_text));
		assertEquals("Jul 8, 2024", rowText(list, 1, R.id.date_text));
		Activity episode = openSecondRow(list, Podcast24665_Episode.class);
		assertEquals("Episode 2: On the road", text(episode, R.id.title_text));
		assertEquals("Jul 8, 2024", text(episode, R.id.date_text));
		assertEquals("Show notes of episode 2 & links.", text(episode, R.id.description_text));
		assertEquals("0:02", text(episode, R.id.time_total));
		assertUpGoesTo(episode, Podcast24665.class);
		// Opened with no track, the screen shows none.
		Robolectric.buildActivity(Podcast24665_Episode.class, new Intent(app, Podcast24665_Episode.class)).setup();
		AppHost.settle();
	}

	@Test
	public void podcast24666RowsOpenTheirEpisodeAndUpReturns() throws Exception {
		Podcast24666 list = launch(Podcast24666.class);
		assertEquals("Welcome", rowText(list, 0, R.id.title_text));
		// Row 2 of this list is the live stream.
		assertEquals("Live", rowText(list, 2, R.id.title_text));
		Activity episode = openSecondRow(list, Podcast24666_Episode.class);
		assertEquals("Episode 2: On the road", text(episode, R.id.title_text));
		assertEquals("The second episode, played from the podcast host.", text(episode, R.id.description_text));
		assertUpGoesTo(episode, Podcast24666.class);
		Robolectric.buildActivity(Podcast24666_Episode.class, new Intent(app, Podcast24666_Episode.class)).setup();
		AppHost.settle();
	}

	@Test
	public void remoteRowsContextMenuOffersStreamDownloadAndShareNamingTheEpisode() throws Exception {
		PodcastHost.start();
		// Both list screens are checked on the same row, so the long press must name episode 2 in
		// each.
		for(Activity list : new Activity[] { launch(Podcast24665.class), launch(Podcast24666.class) }) {
			List<MenuItem> items = longPress(list, 1);
			List<String> titles = titles(items);
			assertTrue(titles.toString(), titles.contains("Stream") && titles.contains("Download") && titles.contains("Share"));
			// The item is chosen by its title, so the order of the menu does not matter.
			list.onContextItemSelected(items.get(titles.indexOf("Share")));
			Intent share = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2: On the road"));
		}
	}

	@Test
	public void optionsMenuSharesGoesToCurrentTrackRepeatsAndStops() throws Exception {
		PodcastHost.start();
		Podcast24666 list = launch(Podcast24666.class);
		List<MenuItem> items = longPress(list, 1);
		list.onContextItemSelected(items.get(titles(items).indexOf("Stream")));
		// Gives the stream time to start in AudioService before isPlaying is checked.
		AppHost.run(1000);
		AudioService service = (AudioService) AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());

		shadowOf(list).clickMenuItem(R.id.share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2: On the road"));
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast24666_Episode.class.getName(), current.getComponent().getClassName());
		// The current track is the row that was streamed, so the index is 1.
		assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// The repeat mode is kept in the SoundBoardActivity preferences file as well as in the
		// playlist.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev459376.app653025.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.stop);
		// The stop is handled only after settling, so the state is checked after that.
		AppHost.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void preferencesShowThePlayModeAndTheChoiceReachesTheEpisodeScreen() throws Exception {
		PodcastHost.start();
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		AppHost.settle();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// With nothing chosen yet, the summary shows the default, Stream.
		assertEquals("Stream", playMode.getSummary().toString());
		playMode.performClick();
		AppHost.settle();
		// The list dialog is found by the tag the support preference library gives its dialog
		// fragment.
		DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
		// Position 1 is the second entry, "Download first".
		choices.performItemClick(null, 1, 1);
		AppHost.settle();
		assertEquals("Download first", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

		// The episode screen reads it on start: play on a remote episode downloads it first.
		Podcast24666 list = launch(Podcast24666.class);
		Activity episode = openSecondRow(list, Podcast24666_Episode.class);
		// With DOWNLOAD as the default, play on a remote episode fills the cache instead of
		// streaming.
		episode.findViewById(R.id.play).performClick();
		AppHost.settle();
		AudioCacheService cache = (AudioCacheService) AppHost.service(AudioCacheService.class);
		assertTrue(cache.isCached("http://localhost:18080/episodes/episode-2.mp3"));
	}

	<T extends Activity> T launch(Class<T> screen) {
		return ListsTest.launch(screen).get();
	}

	static View row(Activity list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		// Without a measure and layout, RecyclerView binds no rows and
		// findViewHolderForAdapterPosition returns null; the height of 2000 leaves room for the
		// rows the tests use.
		recycler.layout(0, 0, 480, 2000);
		// A position that was not laid out has no holder, and this line then throws a
		// NullPointerException.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	static String rowText(Activity list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A tap on the second row: the interstitial stand-in runs the pending start of the episode screen. */
	static Activity openSecondRow(Activity list, Class<? extends Activity> episodeScreen) {
		row(list, 1).performClick();
		// The episode screen's start is only recorded once the app settles.
		AppHost.settle();
		// getNextStartedActivity removes the intent it returns, so each started screen is checked
		// once.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), intent.getComponent().getClassName());
		// Building the screen from the same intent keeps extras such as the track index.
		Activity episode = Robolectric.buildActivity(episodeScreen, intent).setup().get();
		AppHost.settle();
		return episode;
	}

	static void assertUpGoesTo(Activity episode, Class<? extends Activity> listScreen) {
		// Masking with DISPLAY_HOME_AS_UP checks only that bit of the action bar's display
		// options.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, ((AppCompatActivity) episode).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Reset first, so a value left by an earlier call cannot make this check pass.
		UpShadow.up = null;
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertEquals(listScreen.getName(), UpShadow.up.getComponent().getClassName());
		// The shadow's navigateUpTo finished the screen.
		assertTrue(episode.isFinishing());
	}

	/** The system's part of up, which Robolectric leaves out: back to the parent screen, this one closes. */
	@Implements(Activity.class)
	public static class UpShadow extends ShadowActivity {
		/**
		 * Static, so the test can read it after the click; assertUpGoesTo resets it before each
		 * use.
		 */
		static Intent up;
		@RealObject
		Activity activity;

		@Implementation
		protected boolean navigateUpTo(Intent upIntent) {
			up = upIntent;
			activity.finish();
			// Returns true to tell the caller that navigation succeeded.
			return true;
		}
	}

	/** The row's long press builds its context menu through the adapter into the screen's handler. */
	static List<MenuItem> longPress(Activity list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// createContextMenu calls the row's listener, which adds this screen's items to the
		// builder.
		row(list, position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for(int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
		return items;
	}

	static List<String> titles(List<MenuItem> items) {
		List<String> titles = new ArrayList<>();
		// Titles as plain strings, so items can be found by name with indexOf.
		for(MenuItem item : items) titles.add(item.getTitle().toString());
		return titles;
	}
}
