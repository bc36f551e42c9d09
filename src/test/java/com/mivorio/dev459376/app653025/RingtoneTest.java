/*
 * Calls the episode screen's private setAsRingtone by reflection and checks what
 * SetRingtoneService leaves behind. On success the audio is copied byte for byte into the external
 * notifications folder, a media entry with the item's title points at the copy, that entry becomes
 * the default notification sound, and the last broadcast is RINGTONE_SET. When the source can't be
 * read, only the error broadcast is sent, and the default sound, folder and media store stay
 * unchanged.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/**
 * Ringtones: the screen's setAsRingtone starts SetRingtoneService (groups 1 to 3 are off in the menus,
 * so the screen's method is called directly).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	static void setAsNotification(Podcast24666 activity, AudioItem item) throws Exception {
		// The method is private, so it is looked up and opened by reflection; its first argument
		// is the row index.
		Method setAsRingtone = Podcast24666.class.getDeclaredMethod("setAsRingtone", int.class, int.class);
		setAsRingtone.setAccessible(true);
		setAsRingtone.invoke(activity, TrackInfoTest.index(activity, item), RingtoneManager.TYPE_NOTIFICATION);
		// Settling lets the service finish its work and its broadcast before the test checks
		// anything.
		AppHost.settle();
	}

	static String lastBroadcast(Application app) {
		// Only the newest broadcast is read, so it has to be the service's.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void episodeBecomesTheNotificationSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Podcast24666 activity = TrackInfoTest.launch(Podcast24666.class);
		setAsNotification(activity, TrackInfoTest.item(activity, "welcome.mp3"));

		Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The chosen sound is read back through its own uri, asking for the title and the file
		// path columns.
		Cursor entry = app.getContentResolver().query(chosen, new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(entry.moveToFirst());
		assertEquals("Welcome", entry.getString(0));
		File file = new File(entry.getString(1));
		entry.close();
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
		byte[] expected = TagParsingTest.read(app.getAssets().open("Podcast24666/welcome.mp3"));
		// The copy must match the bundled asset byte for byte.
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast(app));
	}

	@Test
	public void unreadableFileSendsErrorAndKeepsTheDefault() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Podcast24666 activity = TrackInfoTest.launch(Podcast24666.class);
		AudioItem item = TrackInfoTest.item(activity, "welcome.mp3");
		// Pointing the uri at a file that does not exist makes the copy fail.
		item.uri = "missing.mp3";
		setAsNotification(activity, item);

		assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast(app));
		// A fresh test starts with no notification sound set, and a failed copy keeps it that way.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertFalse(new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), "missing.mp3").exists());
		Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// No media entry was added for the failed copy.
		assertEquals(0, entries.getCount());
		entries.close();
	}
}
